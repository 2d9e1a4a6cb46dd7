/*
 * Checks what each widget kind draws from snapshots written straight into the widget preferences,
 * with no network. It also checks how the layouts change when the launcher resizes a widget and
 * which app URIs taps open. For the week list it checks row order and button states, and that
 * malformed row URIs are ignored. publish writes owner and snapshot together, because the widgets
 * render a snapshot only alongside an owner. After placement, refreshAll redraws every widget from
 * the preferences as they stand.
 */
package cz.zalvinex.goalielab.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("goalielab_widgets", Context.MODE_PRIVATE)
  private val now = System.currentTimeMillis()

  @Before
  fun start() = startWorkManager(app)

  private fun publish(snapshot: String?) = prefs.edit().putString("owner", "coach-a").putString("snapshot", snapshot).commit()

  // Resizing on the launcher: Android stores the options and tells the provider.
  private fun resize(widget: Int, width: Int, height: Int) {
    // Only the minimum width and maximum height are supplied, which is all these tests change.
    val options = Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
    }
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, options)
    val provider = shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(widget)
    // The options are delivered straight to the provider instance, so it redraws as it would on a
    // real launcher.
    provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
  }

  private fun tap(widget: Int, view: Int): Uri? {
    widgetView(app, widget).findViewById<View>(view)!!.performClick()
    // Null when the tap starts no activity.
    return shadowOf(app).nextStartedActivity?.data
  }

  private fun textSize(widget: Int, view: Int) = widgetView(app, widget).findViewById<TextView>(view)!!.textSize

  @Test
  fun nextWidgetShowsNextSessionAndOpensIt() {
    // The sessions are out of order and session 1 has ended, so the next one is session 2, an hour
    // away, whose kind is "dryland".
    publish(snapshot(session(3, now + 5 * HOUR), session(2, now + HOUR, kind = "dryland"), session(1, now - 2 * HOUR, now - HOUR)))
    val widget = place(app, NextCoachWidget::class.java)
    val view = widgetView(app, widget)
    assertEquals("SUCHÁ", view.text(R.id.gl_next_kind))
    assertEquals("Brankář 2 + Partner", view.text(R.id.gl_next_goalies))
    assertEquals("Hala 2", view.text(R.id.gl_next_location))
    assertEquals(Uri.parse("cz.zalvinex.givemikour://coach-widget/next?session=${uuid(2)}"), tap(widget, R.id.gl_root))
  }

  @Test
  fun nextWidgetCompactSignedOutStaleAndEmpty() {
    publish(snapshot())
    val widget = place(app, NextCoachWidget::class.java)
    assertEquals("Žádný další trénink", widgetView(app, widget).text(R.id.gl_next_date))
    // The full-size layout uses 39 for the time. A 120 by 200 resize switches to the compact
    // layout, with 28 and no title.
    assertEquals(39f, textSize(widget, R.id.gl_next_time))
    resize(widget, 120, 200)
    assertEquals(28f, textSize(widget, R.id.gl_next_time))
    assertNull(widgetView(app, widget).text(R.id.gl_next_title))
    // An already expired snapshot shows "Obnov údaje" only in daytime, matching the background
    // refresh's daytime window.
    publish(snapshot(expiresAt = now - 1))
    CoachWidgetProvider.refreshAll(app)
    val stale = CoachWidgetRemote.daytime(System.currentTimeMillis())
    assertEquals(if (stale) "Obnov údaje" else "Otevřít rezervace", widgetView(app, widget).text(R.id.gl_next_goalies))
    prefs.edit().remove("owner").commit()
    CoachWidgetProvider.refreshAll(app)
    assertEquals("Přihlas se jako trenér", widgetView(app, widget).text(R.id.gl_next_goalies))
  }

  @Test
  fun todayWidgetShowsRowsByHeightAndOpensThem() {
    // Four sessions all starting now. Only three rows fit, and the fourth is counted in "+ 1
    // další".
    publish(snapshot(*Array(4) { session(it + 1, now) }))
    val widget = place(app, TodayCoachWidget::class.java)
    val view = widgetView(app, widget)
    assertEquals("4 tréninky", view.text(R.id.gl_today_count))
    assertEquals(listOf("Brankář 1", "Brankář 2", "Brankář 3"), listOf(R.id.gl_event_goalie1, R.id.gl_event_goalie2, R.id.gl_event_goalie3).map { view.text(it) })
    assertEquals("+ Partner · dvojice", view.text(R.id.gl_event_partner1))
    assertEquals("+ 1 další", view.text(R.id.gl_more))
    // At 340 by 250 only one row fits, so the remaining three move into the "+ 3 další" count.
    resize(widget, 340, 250)
    assertNull(widgetView(app, widget).text(R.id.gl_event_goalie2))
    assertEquals("+ 3 další", widgetView(app, widget).text(R.id.gl_more))
    assertEquals(Uri.parse("cz.zalvinex.givemikour://coach-widget/next?session=${uuid(1)}"), tap(widget, R.id.gl_event1))
  }

  @Test
  fun todayWidgetCountLabelsAndEmptyDays() {
    val widget = place(app, TodayCoachWidget::class.java)
    // The label's word form differs for a count of 1 and a count of 5.
    for ((count, label) in listOf(1 to "1 trénink", 5 to "5 tréninků")) {
      publish(snapshot(*Array(count) { session(it, now) }))
      CoachWidgetProvider.refreshAll(app)
      assertEquals(label, widgetView(app, widget).text(R.id.gl_today_count))
    }
    // An ended session earlier today gives a different empty title from a day with no sessions at
    // all.
    publish(snapshot(session(1, now - 2, now - 1), session(2, now + 48 * HOUR)))
    CoachWidgetProvider.refreshAll(app)
    assertEquals("Volný den", widgetView(app, widget).text(R.id.gl_today_count))
    assertEquals("Dnes už máš hotovo", widgetView(app, widget).text(R.id.gl_empty_title))
    publish(snapshot(session(2, now + 48 * HOUR)))
    CoachWidgetProvider.refreshAll(app)
    assertEquals("Dnes máš volno", widgetView(app, widget).text(R.id.gl_empty_title))
  }

  @Test
  fun summaryWidgetCountsTabsAndCompactLayout() {
    // Session 1 has ended, session 2 is confirmed and starts now, and session 3 is unconfirmed.
    // Together they give the tile counts 2, 2 and 1.
    publish(snapshot(session(1, now - 2, now - 1), session(2, now), session(3, now, confirmed = false)))
    val widget = place(app, SummaryCoachWidget::class.java)
    val view = widgetView(app, widget)
    assertEquals(listOf("2", "2", "1"), listOf(R.id.gl_count1, R.id.gl_count2, R.id.gl_count3).map { view.text(it) })
    assertEquals(Uri.parse("cz.zalvinex.givemikour://coach-widget/requests"), tap(widget, R.id.gl_count_tile2))
    // At 340 by 120 the numbers shrink to 24 and the updated line is hidden.
    resize(widget, 340, 120)
    assertEquals(24f, textSize(widget, R.id.gl_count1))
    assertNull(widgetView(app, widget).text(R.id.gl_updated))
  }

  @Test
  fun weekListShowsSevenDaysInOrderWithButtonStates() {
    // Session 3 lies nine days ahead and falls outside the seven-day list. The rest are ordered by
    // start: 7, 6, 5 and 2 (all past), then 4 (in 24 hours) and 1 (in 48 hours).
    publish(snapshot(
      session(1, now + 48 * HOUR), session(2, now - 2, now - 1), session(3, now + 9 * 24 * HOUR),
      session(4, now + 24 * HOUR, confirmed = false), session(5, now - 3, now - 2).put("completed", true),
      session(6, now - 4, now - 3), session(7, now - 5, now - 4)
    ))
    // The completion keys give 7 "error" and 6 "pending". Session 5 is completed in the snapshot
    // and 2 is ended but not completed, which yields the first four button texts. The two future
    // rows show no button.
    prefs.edit().putString("completion:${uuid(6)}", "pending").putString("completion:${uuid(7)}", "error").commit()
    place(app, CoachWeekWidget::class.java)
    val rows = weekRows(app)
    assertEquals(listOf(7, 6, 5, 2, 4, 1).map { "Brankář $it + Partner" }, rows.map { it.text(R.id.gl_week_who) })
    assertEquals(listOf("Zkusit znovu", "Ověřuji…", "Proběhlo ✓", "Proběhlo", null, null), rows.map { it.text(R.id.gl_week_complete) })
    assertEquals("Čeká na potvrzení · Led", rows[4].text(R.id.gl_week_state))
  }

  @Test
  fun weekRowTapOpensOnlyWellFormedSessions() {
    val widget = CoachWeekWidget()
    fun row(path: String) = widget.onReceive(app, Intent("cz.zalvinex.goalielab.widgets.ROW").setData(Uri.parse("goalielab-widget://row/$path")))
    row("open/${uuid(1)}")
    assertEquals(Uri.parse("cz.zalvinex.givemikour://coach-widget/next?session=${uuid(1)}"), shadowOf(app).nextStartedActivity.data)
    // A non-session id, and a session id with a trailing character, are both rejected. No activity
    // starts, and no completion key is written.
    row("open/not-a-session")
    row("complete/${uuid(1)}x")
    assertNull(shadowOf(app).nextStartedActivity)
    // The test never publishes, so an empty key set also shows that the rejected complete tap
    // wrote nothing.
    assertEquals(emptySet<String>(), prefs.all.keys)
  }
}
