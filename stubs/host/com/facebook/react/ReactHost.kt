// Stand-in for React Native's ReactHost. There is no JavaScript engine on the JVM: starting the
// host records the main component and creates the packages' Expo modules with the application
// context, and call() invokes a module's function by name, as the JavaScript side does.
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var mainComponentName: String? = null
    private set
  private var modules = emptyMap<String, ModuleDefinitionData>()

  fun start(componentName: String) {
    mainComponentName = componentName
    modules = packages.flatMap { it.createModules() }.associate { module ->
      module.appContext = AppContext(context)
      module.definition().let { it.name to it }
    }
  }

  fun call(module: String, function: String, vararg args: Any?): Any? =
    modules.getValue(module).functions.getValue(function)(args.toList())
}
