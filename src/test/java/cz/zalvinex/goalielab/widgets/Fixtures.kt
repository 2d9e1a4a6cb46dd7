package cz.zalvinex.goalielab.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val HOUR = 3_600_000L

// What WorkManager's start-up does on a phone, with work run at once on the calling thread.
fun startWorkManager(context: Context) =
  WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

fun uuid(n: Int) = "00000000-0000-0000-0000-%012d".format(n)

fun session(n: Int, startsAt: Long, endsAt: Long = startsAt + HOUR, kind: String = "ice", confirmed: Boolean = true): JSONObject =
  JSONObject().put("id", uuid(n)).put("startsAt", startsAt).put("endsAt", endsAt).put("kind", kind)
    .put("goalies", "Brankář $n + Partner").put("location", "Hala $n").put("confirmed", confirmed).put("completed", false)

fun snapshot(vararg sessions: JSONObject, expiresAt: Long = System.currentTimeMillis() + HOUR): String =
  JSONObject().put("updatedAt", System.currentTimeMillis()).put("expiresAt", expiresAt)
    .put("pendingCoach", 2).put("pendingClient", 1).put("sessions", JSONArray(sessions.toList())).toString()

// Places a widget as the launcher does: the provider registered in the manifest, with the initial
// layout of its provider XML; Robolectric's shadow then calls the provider's onUpdate.
fun place(context: Context, provider: Class<out AppWidgetProvider>): Int {
  val receiver = context.packageManager.queryBroadcastReceivers(
    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName), PackageManager.GET_META_DATA
  ).single { it.activityInfo.name == provider.name }.activityInfo
  val info = context.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
  while (info.name != "appwidget-provider") info.next()
  val layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
  return shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, layout)
}

fun widgetView(context: Context, widget: Int): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget)

// The week list's rows as the launcher gets them from CoachWeekListService.
fun weekRows(context: Context): List<View> {
  val service = context.packageManager.getServiceInfo(ComponentName(context, CoachWeekListService::class.java), 0)
  check(service.permission == "android.permission.BIND_REMOTEVIEWS")
  val factory = Robolectric.setupService(CoachWeekListService::class.java).onGetViewFactory(Intent())
  factory.onDataSetChanged()
  return (0 until factory.count).map { factory.getViewAt(it)!!.apply(context, FrameLayout(context)) }
}

// The text a view shows, or null when it or a view around it is missing or hidden.
fun View.text(id: Int): String? = findViewById<TextView>(id)
  ?.takeIf { view -> generateSequence<View>(view) { it.parent as? View }.all { it.visibility == View.VISIBLE } }?.text?.toString()
