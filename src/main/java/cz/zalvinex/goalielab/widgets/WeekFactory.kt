/*
 * Builds the week widget's list rows from a JSON snapshot kept in shared preferences.
 * onDataSetChanged reloads the snapshot, keeps sessions starting within seven days of midnight
 * today in Prague time, and sorts them. getViewAt turns one cached session into a row with a state
 * label, a rail image and fill-in intents, which the widget's template turns into open and
 * complete broadcasts.
 */
package cz.zalvinex.goalielab.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private class WeekFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {
  private val zone = TimeZone.getTimeZone("Europe/Prague")
  private var sessions: List<JSONObject> = emptyList()

  override fun onCreate() = Unit
  override fun onDestroy() { sessions = emptyList() }

  override fun onDataSetChanged() {
    val prefs = context.getSharedPreferences("goalielab_widgets", Context.MODE_PRIVATE)
    // A missing or unparsable snapshot becomes null, which leaves the list empty instead of
    // failing the update.
    val snapshot = try { prefs.getString("snapshot", null)?.let { JSONObject(it) } } catch (_: Exception) { null }
    val now = System.currentTimeMillis()

    val today = Calendar.getInstance(zone).apply {
      timeInMillis = now
      set(Calendar.HOUR_OF_DAY, 0)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
    val start = today.timeInMillis
    // Adding seven calendar days keeps whole local days across DST shifts; at 15:00 on a Monday
    // the window runs from Monday 00:00 up to the next Monday 00:00.
    val end = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 7) }.timeInMillis
    val owner = prefs.getString("owner", "").orEmpty()

    // The snapshot is used only when an owner is stored and either expiresAt is still ahead or
    // CoachWidgetRemote.daytime is false for now; otherwise no rows are shown.
    val current = if (owner.isNotEmpty() && snapshot != null && (snapshot.optLong("expiresAt") > now || !CoachWidgetRemote.daytime(now))) {
      snapshot.optJSONArray("sessions")
    } else {
      null
    }

    val all = (0 until (current?.length() ?: 0)).mapNotNull { index -> current?.optJSONObject(index) }
    sessions = all
      .filter { it.optLong("startsAt") >= start && it.optLong("startsAt") < end }
      .sortedBy { it.optLong("startsAt") }
  }

  override fun getCount() = sessions.size
  override fun getViewAt(position: Int): RemoteViews? {
    val session = sessions.getOrNull(position) ?: return null
    val row = RemoteViews(context.packageName, R.layout.gl_coach_widget_week_row)
    val kind = session.optString("kind")
    row.setTextViewText(R.id.gl_week_when, date(session.optLong("startsAt")))
    row.setTextViewText(R.id.gl_week_who, session.optString("goalies"))
    val prefs = context.getSharedPreferences("goalielab_widgets", Context.MODE_PRIVATE)
    val sessionId = session.optString("id")
    // Local completion state keyed by session id: completed marks the row done even if the
    // snapshot does not, while pending and error only change the button label.
    val completion = prefs.getString("completion:$sessionId", "")
    val done = session.optBoolean("completed") || completion == "completed"
    val canComplete = session.optBoolean("confirmed") && session.optLong("endsAt") <= System.currentTimeMillis()
    val kindLabel = if (kind == "dryland") "Suchá" else if (kind == "combined") "Led + suchá" else "Led"
    row.setTextViewText(R.id.gl_week_state, "${if (done) "Proběhlo" else if (session.optBoolean("confirmed")) "Potvrzeno" else "Čeká na potvrzení"} · $kindLabel")
    row.setImageViewResource(R.id.gl_week_rail, if (kind == "dryland") R.drawable.gl_rail_dry else if (kind == "combined") R.drawable.gl_rail_combined else R.drawable.gl_rail_ice)
    row.setOnClickFillInIntent(R.id.gl_week_row, Intent().setData(Uri.parse("goalielab-widget://row/open/${Uri.encode(sessionId)}")))
    val label = if (done) "Proběhlo ✓" else if (completion == "pending") "Ověřuji…" else if (completion == "error") "Zkusit znovu" else if (canComplete) "Proběhlo" else "Zatím nelze"
    row.setTextViewText(R.id.gl_week_complete, label)
    row.setViewVisibility(R.id.gl_week_complete, if (done || canComplete) View.VISIBLE else View.GONE)

    // The complete fill-in is attached only for an unfinished, confirmed, already-ended session
    // not awaiting a result, so an error label still allows another tap.
    if (!done && canComplete && completion != "pending") {
      row.setOnClickFillInIntent(R.id.gl_week_complete, Intent().setData(Uri.parse("goalielab-widget://row/complete/${Uri.encode(sessionId)}")))
    }
    return row
  }

  private fun date(ms: Long) = SimpleDateFormat("EEE d. M. · HH:mm", Locale("cs", "CZ")).apply { timeZone = zone }.format(Date(ms))
  override fun getLoadingView(): RemoteViews? = null
  override fun getViewTypeCount() = 1
  /**
   * Ids come from the session id's hash, so a row keeps its id when sorting moves it; the position
   * is used only when the index has no session.
   */
  override fun getItemId(position: Int) = sessions.getOrNull(position)?.optString("id")?.hashCode()?.toLong() ?: position.toLong()
  override fun hasStableIds() = true
}

// The list service that hands each week widget its WeekFactory.
class CoachWeekListService : RemoteViewsService() {
  override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = WeekFactory(applicationContext)
}
