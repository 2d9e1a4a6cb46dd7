// The list that React Native's autolinking writes in a Gradle build: the packages whose modules
// the app hands to its ReactHost.
package com.facebook.react

import android.app.Application
import cz.zalvinex.goalielab.widgets.GoalieLabWidgetsModule

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ReactPackage { listOf(GoalieLabWidgetsModule()) })
}
