// Stand-in for Expo's ApplicationLifecycleDispatcher: no module of this app listens to the
// application's lifecycle, so it only records what it was told.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
    private set

  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
