// Stand-in for React Native's entry point: there are no native libraries to load on the JVM, so
// it only records that the application loaded React Native.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
