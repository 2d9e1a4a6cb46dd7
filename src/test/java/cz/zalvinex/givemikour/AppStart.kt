/*
 * Runs the whole app once under Robolectric and prints each step instead of asserting. It starts
 * WorkManager, launches the launcher activity, and starts a local CoachServer over a temporary
 * snapshot file. It then drives the "GoalieLabWidgets" JavaScript module through reactHost.call,
 * places the four widget kinds, taps the refresh button and then a week row's complete action.
 * Widget texts are printed before and after each tap. The order matters: the owner is set before
 * the remote is configured, and the server is stopped at the end.
 */
package cz.zalvinex.givemikour

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import coachserver.CoachServer
import cz.zalvinex.goalielab.widgets.CoachWeekWidget
import cz.zalvinex.goalielab.widgets.HOUR
import cz.zalvinex.goalielab.widgets.NextCoachWidget
import cz.zalvinex.goalielab.widgets.SummaryCoachWidget
import cz.zalvinex.goalielab.widgets.TodayCoachWidget
import cz.zalvinex.goalielab.widgets.place
import cz.zalvinex.goalielab.widgets.session
import cz.zalvinex.goalielab.widgets.snapshot
import cz.zalvinex.goalielab.widgets.startWorkManager
import cz.zalvinex.goalielab.widgets.uuid
import cz.zalvinex.goalielab.widgets.weekRows
import cz.zalvinex.goalielab.widgets.widgetView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import cz.zalvinex.goalielab.widgets.R as WidgetR

/**
 * The README's start: runs the app under Robolectric, its host here, as a phone would, with the
 * coaching server stand-in. Not part of the test run (Surefire runs only *Test classes).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  /**
   * The cast fails at once if the manifest names another application class.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val widgets = app.getSharedPreferences("goalielab_widgets", Context.MODE_PRIVATE)

  /**
   * Prints every call with its arguments and its answer, so the output reads as a trace of the
   * JavaScript side.
   */
  private fun js(function: String, vararg args: Any?) =
    app.reactHost.call("GoalieLabWidgets", function, *args).also { println("JS $function(${args.joinToString()}) -> $it") }

  /**
   * Walks the view tree depth-first. A hidden view drops its whole subtree even if its children
   * are visible, and empty TextViews are skipped.
   */
  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
    else -> emptyList()
  }

  private fun show(placed: Map<String, Int>) {
    placed.forEach { (name, id) -> println("  $name: ${texts(widgetView(app, id)).joinToString(" | ")}") }
    weekRows(app).forEach { println("  week row: ${texts(it).joinToString(" | ")}") }
  }

  @Test
  fun start() {
    // Must run before any JavaScript call, since configuring the remote enqueues periodic work.
    startWorkManager(app)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
    println("Started ${app.javaClass.simpleName} and ${activity.javaClass.simpleName} showing \"${app.reactHost.mainComponentName}\"")

    val now = System.currentTimeMillis()
    val file = File.createTempFile("coach-snapshot", ".json").apply { deleteOnExit() }
    // Session 1 has already ended (now-2 to now-1), session 2 starts in one hour and session 3 in
    // 26 hours. After the refresh these replace the single published session 4.
    file.writeText(snapshot(session(1, now - 2, now - 1), session(2, now + HOUR, kind = "dryland"), session(3, now + 26 * HOUR, kind = "combined")))
    val server = CoachServer(0, "house-1", "secret-1", file)
    println("Coaching server stand-in at ${server.endpoint}")

    // The owner is set first, because CoachWidgetRemote.configure copies whichever owner is stored
    // when it runs.
    js("setOwner", "coach-a")
    js("configureRemote", server.endpoint, "secret-1", "house-1")
    js("configureAction", "complete", "coach-complete", "Proběhlo", 2.0)
    // Published by the same owner, so it is stored and is what the widgets show before the
    // refresh.
    js("publish", "coach-a", snapshot(session(4, now + 2 * HOUR)))
    js("getRemoteOwner")
    js("hasAction", "complete")
    println("Stored snapshot: ${widgets.getString("snapshot", null)}")

    val placed = mapOf(
      "next" to place(app, NextCoachWidget::class.java),
      "today" to place(app, TodayCoachWidget::class.java),
      "summary" to place(app, SummaryCoachWidget::class.java),
    )
    // The week widget's rows come from its list service, as the launcher gets them.
    place(app, CoachWeekWidget::class.java)
    println("Widgets before the refresh:")
    show(placed)

    widgetView(app, placed.getValue("next")).findViewById<View>(WidgetR.id.gl_refresh)!!.performClick()
    // Drains the main looper so work posted by the click, including redraws, finishes before the
    // texts are printed.
    ShadowLooper.idleMainLooper()
    println("Refresh button tapped; stored snapshot: ${widgets.getString("snapshot", null)}")
    println("Widgets after the refresh:")
    show(placed)

    // Sends the same broadcast a tap on the week row's complete button would, addressed to the
    // provider with a "row/complete/<id>" URI.
    app.sendBroadcast(
      Intent(app, CoachWeekWidget::class.java).setAction("cz.zalvinex.goalielab.widgets.ROW")
        .setData(Uri.parse("goalielab-widget://row/complete/${uuid(1)}"))
    )
    ShadowLooper.idleMainLooper()
    println("\"Proběhlo\" tapped on ${uuid(1)}: completion ${widgets.getString("completion:${uuid(1)}", null)}")
    // An empty map prints only the week rows, where the completion state shows.
    show(mapOf())
    server.stop()
  }
}
