/*
 * Exposes an Expo module through which the JavaScript side stores the widget owner and snapshot in
 * the "goalielab_widgets" preferences and configures CoachWidgetRemote. Each function acts only
 * when a React context exists; otherwise it does nothing or returns an empty string or false.
 * setOwner must run before publish, because publish ignores any uid that differs from the stored
 * owner. Both writers commit synchronously before calling refreshAll.
 */
package cz.zalvinex.goalielab.widgets

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GoalieLabWidgetsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GoalieLabWidgets")

    Function("setOwner") { owner: String ->
      appContext.reactContext?.let { context ->
        val prefs = context.getSharedPreferences(
          "goalielab_widgets",
          Context.MODE_PRIVATE
        )
        // A missing owner reads as an empty string, so the first non-empty owner counts as a
        // switch.
        val currentOwner = prefs.getString("owner", "")

        val editor = prefs.edit()

        // Logging out (empty owner) or switching to a different owner drops the
        // remote action state and the saved snapshot of the previous owner.
        if (owner.isEmpty() || currentOwner != owner) {
          CoachWidgetRemote.clear(context)
          editor.remove("snapshot")
        }

        // An empty owner is still stored, and publish then rejects every uid until setOwner is
        // called again.
        editor.putString("owner", owner)
          .commit()

        CoachWidgetProvider.refreshAll(context)
      }
    }

    // Owner known to the remote action store, or an empty string.
    Function("getRemoteOwner") {
      appContext.reactContext?.let { CoachWidgetRemote.owner(it) } ?: ""
    }

    Function("hasAction") { action: String ->
      appContext.reactContext?.let { CoachWidgetRemote.hasAction(it, action) } ?: false
    }

    Function("configureAction") {
      action: String,
      internalID: String,
      label: String,
      role: Double ->
      appContext.reactContext?.let {
        // JavaScript numbers arrive as Double, and toLong truncates toward zero, so 2.9 becomes 2.
        CoachWidgetRemote.configureAction(it, action, internalID, label, role.toLong())
      }
    }

    Function("configureRemote") { endpoint: String, actionSecret: String, householdID: String ->
      appContext.reactContext?.let {
        CoachWidgetRemote.configure(it, endpoint, actionSecret, householdID)
      }
    }

    Function("publish") { ownerUid: String, snapshot: String ->
      appContext.reactContext?.let { context ->
        val prefs = context.getSharedPreferences(
          "goalielab_widgets",
          Context.MODE_PRIVATE
        )
        val currentOwner = prefs.getString("owner", "")

        // A snapshot is only stored for the owner that is currently set.
        if (ownerUid.isNotEmpty() && currentOwner == ownerUid) {
          prefs.edit()
            .putString("snapshot", snapshot)
            .commit()

          CoachWidgetProvider.refreshAll(context)
        }
      }
    }
  }
}
