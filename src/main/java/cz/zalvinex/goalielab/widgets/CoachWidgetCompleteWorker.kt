package cz.zalvinex.goalielab.widgets

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

// Marks a session as completed in the background for the given owner.
class CoachWidgetCompleteWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {
  /**
   * Fails without retry when either input is missing. Otherwise it reports success once
   * completeNow returns.
   */
  override fun doWork(): Result {
    val session = inputData.getString("session") ?: return Result.failure()
    val owner = inputData.getString("owner") ?: return Result.failure()
    CoachWidgetRemote.completeNow(applicationContext, session, owner)
    return Result.success()
  }
}
