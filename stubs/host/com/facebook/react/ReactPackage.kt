// Stand-in for React Native's ReactPackage: here it only names the Expo modules it brings.
package com.facebook.react

import expo.modules.kotlin.modules.Module

fun interface ReactPackage {
  fun createModules(): List<Module>
}
