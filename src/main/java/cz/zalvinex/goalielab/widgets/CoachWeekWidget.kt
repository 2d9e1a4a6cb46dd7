package cz.zalvinex.goalielab.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

// Coaching dashboard: a scrollable week list backed by [CoachWeekListService],
// with a manual refresh button.
class CoachWeekWidget : AppWidgetProvider() {
  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(context, intent)
    if (intent.action == REFRESH) {
      CoachWidgetRemote.manual(context)
    }

    // PendingIntent templates use MUTABLE, so accept only the two row actions
    // this widget emits from its own RemoteViews factory. Exported widget
    // receivers must validate every attacker-controlled extra.
    if (intent.action == ROW_ACTION) {
      val uri = intent.data

      if (uri != null && uri.scheme == "goalielab-widget" && uri.host == "row") {
        val parts = uri.pathSegments

        if (parts.size == 2) {
          val id = parts[1]

          // The id must be exactly 36 characters of hex digits and hyphens, the length of a
          // hyphenated UUID; where the hyphens sit is not checked.
          if (id.matches(Regex("[0-9a-fA-F-]{36}"))) {
            if (parts[0] == "complete") {
              CoachWidgetRemote.complete(context, id)
            }

            if (parts[0] == "open") {
              val main = context.packageManager.getLaunchIntentForPackage(context.packageName)

              if (main != null) {
                main.action = Intent.ACTION_VIEW
                // The id is encoded again before it goes into the app's deep link, which carries
                // it as the session query parameter.
                main.data = Uri.parse("cz.zalvinex.givemikour://coach-widget/next?session=${Uri.encode(id)}")
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(main)
              }
            }
          }
        }
      }

    }
  }

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    for (id in ids) {
      val views = RemoteViews(context.packageName, R.layout.gl_coach_widget_week)
      // A per-id data URI keeps each service intent distinct under Intent.filterEquals, which
      // ignores extras, so each widget instance gets its own list adapter.
      val serviceIntent = Intent(context, CoachWeekListService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).setData(Uri.parse("goalielab-widget://week/$id"))
      views.setRemoteAdapter(R.id.gl_week_list, serviceIntent)
      views.setEmptyView(R.id.gl_week_list, R.id.gl_week_empty)

      val rowTemplate =
        Intent(context, CoachWeekWidget::class.java).setAction(ROW_ACTION)
      // The widget id is the request code, so each instance gets its own PendingIntent;
      // FLAG_MUTABLE lets row fill-in intents add their data URI.
      val rowPending = PendingIntent.getBroadcast(
        context,
        id,
        rowTemplate,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
      )
      views.setPendingIntentTemplate(R.id.gl_week_list, rowPending)
      val refresh = Intent(context, CoachWeekWidget::class.java).setAction(REFRESH)
      views.setOnClickPendingIntent(R.id.gl_refresh, PendingIntent.getBroadcast(context, id, refresh, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
      manager.updateAppWidget(id, views)
      manager.notifyAppWidgetViewDataChanged(id, R.id.gl_week_list)
    }
  }

  companion object {
    private const val ROW_ACTION = "cz.zalvinex.goalielab.widgets.ROW"
    private const val REFRESH = "cz.zalvinex.goalielab.widgets.REFRESH"

    fun refresh(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, CoachWeekWidget::class.java))
      if (ids.isNotEmpty()) CoachWeekWidget().onUpdate(context, manager, ids)
    }
  }
}
