/*
 * Boots the React Native runtime for the process and forwards application lifecycle events to Expo
 * modules. The host is built lazily on first use of reactHost. onCreate sets the release level
 * before calling loadReactNative, and only then notifies Expo listeners.
 */
package cz.zalvinex.givemikour

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here.
            },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Set release level, falling back to stable for unknown names
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // The name is a fixed literal, so valueOf resolves it to STABLE; the catch only applies to a
      // name with no matching enum constant.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
