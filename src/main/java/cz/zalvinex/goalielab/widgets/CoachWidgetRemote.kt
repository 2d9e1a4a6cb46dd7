/*
 * Talks to the coaching server for the widgets: fetches the household's snapshot into the
 * "goalielab_widgets" preferences, completes sessions, and schedules the background refresh. Its
 * own settings (endpoint, secret, household, remote owner and actions) live in a preferences file
 * of its own.
 */
package cz.zalvinex.goalielab.widgets

import android.content.Context
import android.net.Uri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Unique work name for the periodic refresh. configure enqueues work under it and clear cancels
 * it, so the two must use the same name.
 */
object CoachWidgetRemote {
  private const val BACKGROUND_REFRESH = "goalielab-coach-widget-refresh"

  /**
   * Holds this object's own settings: endpoint, secret, household, the owner copied at configure
   * time, and "action:" entries. clear wipes all of them at once.
   */
  private fun remote(context: Context) = context.getSharedPreferences("goalielab_widget_remote", Context.MODE_PRIVATE)

  /**
   * The preferences that the widgets draw from. Only "snapshot", "lastError" and "completion:"
   * keys are written here, and "owner" is read.
   */
  private fun widgets(context: Context) = context.getSharedPreferences("goalielab_widgets", Context.MODE_PRIVATE)

  /**
   * The remote owner is the widget owner at the moment this runs. For example, if the widget owner
   * is "coach-a" when this is called, refresh and completeNow act only while the owner is still
   * "coach-a". A later owner change makes them do nothing until this is called again.
   */
  fun configure(context: Context, endpoint: String, actionSecret: String, householdID: String) {
    remote(context).edit()
      .putString("endpoint", endpoint)
      .putString("secret", actionSecret)
      .putString("household", householdID)
      .putString("owner", widgets(context).getString("owner", ""))
      .commit()
    // Uses WorkManager's minimum period. With KEEP, calling configure again, for example with a
    // new secret, leaves an existing schedule in place instead of restarting it.
    val work = PeriodicWorkRequestBuilder<CoachWidgetWorker>(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(BACKGROUND_REFRESH, ExistingPeriodicWorkPolicy.KEEP, work)
  }

  /**
   * The JSON written here is later posted as-is as the request body when a session is completed.
   */
  fun configureAction(context: Context, action: String, internalID: String, label: String, role: Long) {
    val body = JSONObject().put("internalID", internalID).put("label", label).put("role", role)
    remote(context).edit().putString("action:$action", body.toString()).commit()
  }

  fun hasAction(context: Context, action: String) = remote(context).contains("action:$action")

  /**
   * Gives "" when configure has never run or clear has wiped the settings.
   */
  fun owner(context: Context): String = remote(context).getString("owner", "").orEmpty()

  /**
   * Only the remote settings, "lastError" and every "completion:" key go. "snapshot" and "owner"
   * stay in the widget preferences. All removals are collected in one editor and committed
   * together.
   */
  fun clear(context: Context) {
    remote(context).edit().clear().commit()
    val prefs = widgets(context)
    val editor = prefs.edit().remove("lastError")
    prefs.all.keys.filter { it.startsWith("completion:") }.forEach { editor.remove(it) }
    editor.commit()
    WorkManager.getInstance(context).cancelUniqueWork(BACKGROUND_REFRESH)
  }

  // From 06:00 to 21:59 Prague time. At night the background refresh skips.
  fun daytime(now: Long): Boolean =
    Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague")).apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY) in 6..21

  /**
   * Queued without the daytime check; the "manual" input flag marks it as user-requested.
   */
  fun manual(context: Context) {
    val work = OneTimeWorkRequestBuilder<CoachWidgetWorker>().setInputData(workDataOf("manual" to true)).build()
    WorkManager.getInstance(context).enqueue(work)
  }

  fun refresh(context: Context, manual: Boolean) {
    // With no endpoint configured, there is nothing to fetch and no error is recorded.
    if (remote(context).getString("endpoint", null) == null) return
    if (!manual && !daytime(System.currentTimeMillis())) return
    val prefs = widgets(context)
    // Any failure keeps the old snapshot and leaves a short reason in "lastError".
    val error = try {
      val (status, body) = request(context, "snapshot", null)
      if (status != 200) "HTTP $status" else {
        // Parsing the body only to validate it means a malformed 200 answer throws.
        // "JSONException" then becomes the error, and the old snapshot stays.
        JSONObject(body)
        val editor = prefs.edit().remove("lastError")
        // The snapshot is stored only while the widget owner still equals the remote owner.
        // "lastError" is cleared either way.
        if (prefs.getString("owner", "") == owner(context)) editor.putString("snapshot", body)
        editor.commit()
        null
      }
    } catch (e: Exception) {
      // Only the exception's class name is kept, for example "ConnectException" when nothing is
      // listening.
      e.javaClass.simpleName
    }
    error?.let { prefs.edit().putString("lastError", it).commit() }
  }

  fun complete(context: Context, session: String) {
    // "pending" is written and the week widget is redrawn before any network work, so the row
    // shows its in-progress state at once.
    widgets(context).edit().putString("completion:$session", "pending").commit()
    CoachWeekWidget.refresh(context)
    // The owner is captured at tap time, so completeNow can drop the result if the owner switched
    // before the work ran.
    val work = OneTimeWorkRequestBuilder<CoachWidgetCompleteWorker>()
      .setInputData(workDataOf("session" to session, "owner" to owner(context)))
      .build()
    WorkManager.getInstance(context).enqueue(work)
  }

  fun completeNow(context: Context, session: String, owner: String) {
    // A mismatched owner returns before anything is written, so no "completion:" key appears.
    if (owner != owner(context)) return
    val action = remote(context).getString("action:complete", null)
    // No configured "complete" action means "error" without a request. Any exception, or any
    // status other than 200, also ends as "error".
    val completed = action != null && try {
      request(context, "sessions/${Uri.encode(session)}/complete", action).first == 200
    } catch (_: Exception) {
      false
    }
    widgets(context).edit().putString("completion:$session", if (completed) "completed" else "error").commit()
    CoachWeekWidget.refresh(context)
  }

  // GET without a body, POST with one; answers the status and, for 200, the body.
  private fun request(context: Context, path: String, body: String?): Pair<Int, String> {
    val remote = remote(context)
    // The household is percent-encoded before it goes into the path, for example "house 1" becomes
    // "house%201". The endpoint is concatenated unencoded.
    val household = Uri.encode(remote.getString("household", ""))
    val connection = URL("${remote.getString("endpoint", "")}/households/$household/$path").openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = 15_000
      connection.readTimeout = 15_000
      connection.setRequestProperty("Authorization", "Bearer ${remote.getString("secret", "")}")
      if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
      }
      val status = connection.responseCode
      // The body is read only on 200, so any other status returns an empty string.
      return status to if (status == 200) connection.inputStream.bufferedReader().use { it.readText() } else ""
    } finally {
      // Runs on success and on exception alike, so each call releases its connection.
      connection.disconnect()
    }
  }
}
