/*
 * Background job that checks whether any of the four coaching widget types is placed and, only if
 * so, refreshes remote data and redraws every widget.
 */
package cz.zalvinex.goalielab.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

// Refreshes widget data only while at least one coaching widget is placed.
class CoachWidgetWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {
  override fun doWork(): Result {
    val manager = AppWidgetManager.getInstance(applicationContext)
    val present =
      listOf(NextCoachWidget::class.java, TodayCoachWidget::class.java, SummaryCoachWidget::class.java, CoachWeekWidget::class.java)
        .any { manager.getAppWidgetIds(ComponentName(applicationContext, it)).isNotEmpty() }

    if (present) {
      // The manual flag defaults to false when the work was enqueued without it.
      CoachWidgetRemote.refresh(applicationContext, inputData.getBoolean("manual", false))
      CoachWidgetProvider.refreshAll(applicationContext)
    }

    return Result.success()
  }

}
