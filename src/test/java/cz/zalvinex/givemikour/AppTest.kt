/*
 * Checks the application shell and the JavaScript bridge. It verifies that the launch intent
 * resolves to MainActivity and that React Native starts with the "main" component. It checks that
 * back finishes the root activity depending on the SDK level. It also checks three widget-facing
 * effects: a published snapshot is kept only for the current owner, an owner switch or sign-out
 * clears stored and remote state, and remote settings are set from JavaScript. Each test starts
 * from a freshly initialised WorkManager.
 */
package cz.zalvinex.givemikour

import android.content.Context
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import cz.zalvinex.goalielab.widgets.CoachWidgetWorker
import cz.zalvinex.goalielab.widgets.HOUR
import cz.zalvinex.goalielab.widgets.NextCoachWidget
import cz.zalvinex.goalielab.widgets.place
import cz.zalvinex.goalielab.widgets.session
import cz.zalvinex.goalielab.widgets.snapshot
import cz.zalvinex.goalielab.widgets.startWorkManager
import cz.zalvinex.goalielab.widgets.text
import cz.zalvinex.goalielab.widgets.widgetView
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import cz.zalvinex.goalielab.widgets.R as WidgetR

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val widgets = app.getSharedPreferences("goalielab_widgets", Context.MODE_PRIVATE)

  @Before
  fun startWorkManager() = startWorkManager(app)

  private fun launch(): MainActivity {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Fails if the manifest's launcher entry points anywhere other than MainActivity.
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
  }

  private fun js(function: String, vararg args: Any?) = app.reactHost.call("GoalieLabWidgets", function, *args)

  @Test
  fun appStartsReactNativeAndShowsMain() {
    val activity = launch()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertEquals(app, ApplicationLifecycleDispatcher.createdApplication)
    assertEquals("main", app.reactHost.mainComponentName)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
  }

  @Test
  fun backOnRootActivity() {
    // At the default SDK, back on the root activity finishes it.
    assertTrue(launch().apply { onBackPressed() }.isFinishing)
    val sdk = Build.VERSION.SDK_INT
    // With SDK_INT forced to R, the same back press leaves the activity running. The real value is
    // restored in finally, so later tests see the true SDK.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      assertFalse(launch().apply { onBackPressed() }.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun publishedSnapshotRedrawsWidgets() {
    // The widget is placed before publishing, so this checks that publish itself redraws a widget
    // that already exists.
    val widget = place(app, NextCoachWidget::class.java)
    launch()
    js("setOwner", "coach-a")
    val snapshot = snapshot(session(1, System.currentTimeMillis() + HOUR))
    js("publish", "coach-a", snapshot)
    assertEquals(snapshot, widgets.getString("snapshot", null))
    assertEquals("Brankář 1 + Partner", widgetView(app, widget).text(WidgetR.id.gl_next_goalies))
    // "coach-b" is not the current owner, so this empty snapshot must leave the earlier one in
    // place.
    js("publish", "coach-b", snapshot())
    assertEquals(snapshot, widgets.getString("snapshot", null))
  }

  @Test
  fun ownerSwitchOrSignOutDropsSnapshotAndRemoteState() {
    launch()
    // One pass switches to another coach and one signs out with "". Each pass rebuilds the full
    // state first, so both paths are checked from the same starting point.
    for (next in listOf("coach-b", "")) {
      js("setOwner", "coach-a")
      js("publish", "coach-a", snapshot())
      js("configureRemote", "http://localhost:1", "secret", "house")
      js("configureAction", "complete", "int-1", "Hotovo", 2.0)
      // Stale completion and error keys are seeded directly to check that the owner change also
      // removes them.
      widgets.edit().putString("completion:x", "error").putString("lastError", "HTTP 500").commit()
      js("setOwner", next)
      assertNull(widgets.getString("snapshot", null))
      assertEquals("", js("getRemoteOwner"))
      assertEquals(false, js("hasAction", "complete"))
      // Only "owner" may survive. This covers the snapshot, every "completion:" key and
      // "lastError".
      assertEquals(setOf("owner"), widgets.all.keys)
      // WorkManager tags work with the worker's class name. Note that `all` is also true for an
      // empty list.
      val work = WorkManager.getInstance(app).getWorkInfosByTag(CoachWidgetWorker::class.java.name).get()
      assertTrue(work.all { it.state == WorkInfo.State.CANCELLED })
    }
  }

  @Test
  fun remoteSetUpFromJavaScript() {
    launch()
    js("setOwner", "coach-a")
    js("configureRemote", "http://localhost:1", "secret", "house")
    js("configureAction", "complete", "int-1", "Hotovo", 2.9)
    assertEquals("coach-a", js("getRemoteOwner"))
    assertEquals(true, js("hasAction", "complete"))
    // Only "complete" was configured, so any other action name answers false.
    assertEquals(false, js("hasAction", "cancel"))
  }
}
