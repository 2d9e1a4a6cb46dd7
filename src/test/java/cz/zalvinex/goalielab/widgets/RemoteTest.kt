/*
 * Exercises CoachWidgetRemote against a local CoachServer. Its snapshot file holds one ended
 * session and one starting in an hour. Before each test the widget owner is written first and the
 * remote is configured afterwards, so both owners are "coach-a" and fetched snapshots are stored.
 * The tests cover completion through a week-row broadcast, the owner and action guards, the
 * refresh button, keeping the old snapshot on failure, the periodic work, and the daytime bounds.
 * Work runs synchronously, so results can be read right after each call.
 */
package cz.zalvinex.goalielab.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import coachserver.CoachServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("goalielab_widgets", Context.MODE_PRIVATE)
  private val now = System.currentTimeMillis()
  /**
   * Each test instance gets its own file and server, so state on the server does not carry over
   * between tests.
   */
  private val snapshotFile = File.createTempFile("snapshot", ".json").apply {
    deleteOnExit()
    writeText(snapshot(session(1, now - 2, now - 1), session(2, now + HOUR)))
  }
  private val server = CoachServer(0, "house-1", "secret-1", snapshotFile)

  @Before
  fun start() {
    startWorkManager(app)
    // If configure ran first, the remote owner would be "" while the widget owner is "coach-a",
    // and refresh would never store a snapshot.
    prefs.edit().putString("owner", "coach-a").commit()
    CoachWidgetRemote.configure(app, server.endpoint, "secret-1", "house-1")
    CoachWidgetRemote.configureAction(app, "complete", "int-1", "Hotovo", 2)
  }

  @After
  fun stop() = server.stop()

  /**
   * Delivered through the week widget's receiver, exactly as a row tap would arrive.
   */
  private fun completeFromRow(id: String) = CoachWeekWidget().onReceive(
    app, Intent("cz.zalvinex.goalielab.widgets.ROW").setData(Uri.parse("goalielab-widget://row/complete/$id"))
  )

  /**
   * The "{}" default gives a null array when no snapshot is stored yet.
   */
  private fun sessions() = JSONObject(prefs.getString("snapshot", "{}")!!).optJSONArray("sessions")

  @Test
  fun completeButtonCompletesSessionOnServer() {
    place(app, CoachWeekWidget::class.java)
    CoachWidgetRemote.refresh(app, true)
    // Row 0 is session 1, which has ended and is not yet completed, so it offers the complete
    // button.
    assertEquals("Proběhlo", weekRows(app)[0].text(R.id.gl_week_complete))
    completeFromRow(uuid(1))
    assertEquals("completed", prefs.getString("completion:${uuid(1)}", null))
    assertEquals("Proběhlo ✓", weekRows(app)[0].text(R.id.gl_week_complete))
    // Fetching again shows that the server itself now marks session 1 completed, not just the
    // local key.
    CoachWidgetRemote.refresh(app, true)
    assertTrue(sessions().getJSONObject(0).getBoolean("completed"))
  }

  @Test
  fun completionRefusedWithoutActionOrAfterOwnerSwitch() {
    // Session 2 has not started. Its request does not come back with 200 here, so the stored
    // result is "error".
    completeFromRow(uuid(2))
    assertEquals("error", prefs.getString("completion:${uuid(2)}", null))
    // The owner "coach-b" differs from the remote owner, so completeNow returns before writing any
    // key.
    CoachWidgetRemote.completeNow(app, uuid(1), "coach-b")
    assertNull(prefs.getString("completion:${uuid(1)}", null))
    // clear drops the "complete" action, and configure does not restore it, so the next completion
    // fails without a request.
    CoachWidgetRemote.clear(app)
    CoachWidgetRemote.configure(app, server.endpoint, "secret-1", "house-1")
    completeFromRow(uuid(1))
    assertEquals("error", prefs.getString("completion:${uuid(1)}", null))
  }

  @Test
  fun refreshButtonFetchesSnapshotAndRedraws() {
    val widget = place(app, NextCoachWidget::class.java)
    // This is the text shown before any snapshot has been fetched.
    assertEquals("Přihlas se jako trenér", widgetView(app, widget).text(R.id.gl_next_goalies))
    widgetView(app, widget).findViewById<View>(R.id.gl_refresh)!!.performClick()
    ShadowLooper.idleMainLooper()
    assertEquals(2, sessions().length())
    // Session 1 has already ended, so the next session shown is session 2.
    assertEquals("Brankář 2 + Partner", widgetView(app, widget).text(R.id.gl_next_goalies))
  }

  @Test
  fun failedRefreshKeepsSnapshotAndShowsOffline() {
    val widget = place(app, SummaryCoachWidget::class.java)
    // A successful fetch first, so there is a snapshot that the failures below must preserve.
    CoachWidgetRemote.refresh(app, true)
    val snapshot = prefs.getString("snapshot", null)
    // Reconfiguring changes only the secret. KEEP leaves the periodic schedule as it was.
    CoachWidgetRemote.configure(app, server.endpoint, "wrong", "house-1")
    CoachWidgetRemote.manual(app)
    assertEquals("HTTP 401", prefs.getString("lastError", null))
    // With the server stopped, the connection is refused and only the exception's class name is
    // recorded.
    server.stop()
    CoachWidgetRemote.configure(app, server.endpoint, "secret-1", "house-1")
    CoachWidgetRemote.manual(app)
    assertEquals("ConnectException", prefs.getString("lastError", null))
    assertEquals(snapshot, prefs.getString("snapshot", null))
    // The summary widget reports the recorded error with an "Offline · " prefix.
    assertTrue(widgetView(app, widget).text(R.id.gl_updated)!!.startsWith("Offline · "))
  }

  @Test
  fun backgroundRefreshRunsWhileWidgetPlacedInDaytime() {
    val work = WorkManager.getInstance(app).getWorkInfosByTag(CoachWidgetWorker::class.java.name).get().single()
    assertTrue(work.periodicityInfo != null)
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    // A period that elapses while no widget is placed leaves no snapshot behind.
    driver.setPeriodDelayMet(work.id)
    assertNull(prefs.getString("snapshot", null))
    place(app, TodayCoachWidget::class.java)
    driver.setPeriodDelayMet(work.id)
    // After a widget is placed, a snapshot appears only if the current time is daytime, so the
    // assertion holds whenever the test runs.
    assertEquals(CoachWidgetRemote.daytime(System.currentTimeMillis()), prefs.getString("snapshot", null) != null)
  }

  @Test
  fun daytimeIsSixToTenInPrague() {
    // Fixed Prague wall-clock times are converted to epoch millis, so the result does not depend
    // on the machine's zone.
    fun at(hour: Int, minute: Int) = ZonedDateTime.of(2026, 7, 1, hour, minute, 0, 0, ZoneId.of("Europe/Prague")).toInstant().toEpochMilli()
    assertFalse(CoachWidgetRemote.daytime(at(5, 59)))
    assertTrue(CoachWidgetRemote.daytime(at(6, 0)))
    assertTrue(CoachWidgetRemote.daytime(at(21, 59)))
    // 22:00 is hour 22, just past the accepted range of 6 to 21.
    assertFalse(CoachWidgetRemote.daytime(at(22, 0)))
  }
}
