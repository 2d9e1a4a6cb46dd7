/*
 * Builds the coach home-screen widgets from a JSON snapshot kept in shared preferences, in three
 * kinds: the next session, today's schedule and summary counts. The provider callbacks (update,
 * resize and a custom refresh broadcast) and refreshAll all lead to the one static render method,
 * called with a kind string. render picks a layout from the kind and the measured size, then sets
 * text sizes and visibility. It wires tap targets to deep-link intents into the app, then fills in
 * either session content or a signed-out or stale message and pushes the result through
 * AppWidgetManager. All dates are formatted and compared in the Prague time zone with a Czech
 * locale.
 */
package cz.zalvinex.goalielab.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Base provider whose callbacks hand every widget id to render with this instance's kind.
 */
open class CoachWidgetProvider : AppWidgetProvider() {
  /**
   * Subclasses override this to choose the variant the inherited callbacks render; render treats
   * any value other than "today" or "summary" like "next".
   */
  open val kind: String = "next"

  companion object {
    /**
     * Parallel id lists, one entry per row of the today layout: index i in every list addresses
     * the same row, so render can fill row i's time, end, goalie, location, partner, badge and
     * color rail by position.
     */
    private val eventIds = listOf(R.id.gl_event1, R.id.gl_event2, R.id.gl_event3)
    private val timeIds = listOf(R.id.gl_event_time1, R.id.gl_event_time2, R.id.gl_event_time3)
    private val endIds = listOf(R.id.gl_event_end1, R.id.gl_event_end2, R.id.gl_event_end3)
    private val goalieIds = listOf(R.id.gl_event_goalie1, R.id.gl_event_goalie2, R.id.gl_event_goalie3)
    private val locationIds = listOf(R.id.gl_event_location1, R.id.gl_event_location2, R.id.gl_event_location3)
    private val partnerIds = listOf(R.id.gl_event_partner1, R.id.gl_event_partner2, R.id.gl_event_partner3)
    private val kindIds = listOf(R.id.gl_event_kind1, R.id.gl_event_kind2, R.id.gl_event_kind3)
    private val railIds = listOf(R.id.gl_event_rail1, R.id.gl_event_rail2, R.id.gl_event_rail3)

    /**
     * Creates a new formatter on each call, pinned to the Czech locale and Prague zone, so output
     * does not follow the device's locale or zone; value is epoch milliseconds.
     */
    private fun format(value: Long, pattern: String): String = SimpleDateFormat(pattern, Locale("cs", "CZ")).apply {
      timeZone = TimeZone.getTimeZone("Europe/Prague")
    }.format(Date(value))

    /**
     * Compares Prague calendar dates, so 23:30 and 00:10 on the following Prague day count as
     * different days despite being 40 minutes apart.
     */
    private fun sameDay(first: Long, second: Long): Boolean =
      format(first, "yyyy-MM-dd") == format(second, "yyyy-MM-dd")

    private fun text(views: RemoteViews, id: Int, value: String) {
      views.setTextViewText(id, value)
    }

    private fun show(views: RemoteViews, id: Int, value: Boolean) {
      views.setViewVisibility(id, if (value) View.VISIBLE else View.GONE)
    }

    private fun sp(views: RemoteViews, id: Int, size: Float) {
      views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, size)
    }

    /**
     * Turns the app's launch intent into a VIEW intent carrying a custom-scheme URI with
     * destination as its path and an optional session query, then sets it as the click action of
     * id. If the package has no launch intent, it returns and the view gets no click handler.
     * Every call uses request code 0 with FLAG_UPDATE_CURRENT. PendingIntent matching compares
     * intent data, so different URIs get separate PendingIntents, while an identical URI reuses
     * and updates one.
     */
    private fun link(context: Context, views: RemoteViews, id: Int, destination: String, session: String? = null) {
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
      val uri = Uri.Builder()
        .scheme("cz.zalvinex.givemikour")
        .authority("coach-widget")
        .appendPath(destination)
      session?.let { uri.appendQueryParameter("session", it) }
      launch.action = Intent.ACTION_VIEW
      launch.data = uri.build()
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      views.setOnClickPendingIntent(
        id,
        PendingIntent.getActivity(
          context,
          0,
          launch,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      )
    }

    /**
     * Unknown or empty kinds fall back to the ice label; typeColor, badge and the rail drawables
     * use the same three-way split, so a new kind must be added to each.
     */
    private fun typeLabel(value: String): String = when (value) {
      "dryland" -> "SUCHÁ"
      "combined" -> "LED + SUCHÁ"
      else -> "LED"
    }

    private fun typeColor(value: String): Int = Color.parseColor(
      when (value) {
        "dryland" -> "#8DE0B9"
        "combined" -> "#C5A5FA"
        else -> "#8CC7FF"
      }
    )

    /**
     * Only the next widget's badge gets a leading icon; the today row badges get label, color and
     * background only.
     */
    private fun badge(views: RemoteViews, id: Int, value: String) {
      text(views, id, typeLabel(value))
      if (id == R.id.gl_next_kind) {
        views.setTextViewCompoundDrawables(
          id,
          when (value) {
            "dryland" -> R.drawable.gl_icon_dry
            "combined" -> R.drawable.gl_icon_combined
            else -> R.drawable.gl_icon_ice
          },
          0,
          0,
          0
        )
      }
      views.setTextColor(id, typeColor(value))
      views.setInt(
        id,
        "setBackgroundResource",
        when (value) {
          "dryland" -> R.drawable.gl_badge_dry
          "combined" -> R.drawable.gl_badge_combined
          else -> R.drawable.gl_badge_ice
        }
      )
    }

    /**
     * The week widget is refreshed by its own call; then every placed instance of the three
     * providers is re-rendered with the kind paired to its class here.
     */
    fun refreshAll(context: Context) {
      CoachWeekWidget.refresh(context)
      val manager = AppWidgetManager.getInstance(context)
      listOf(
        NextCoachWidget::class.java to "next",
        TodayCoachWidget::class.java to "today",
        SummaryCoachWidget::class.java to "summary"
      ).forEach { (providerClass, kind) ->
        manager.getAppWidgetIds(ComponentName(context, providerClass)).forEach { id ->
          render(context, manager, id, kind)
        }
      }
    }

    fun render(context: Context, manager: AppWidgetManager, id: Int, kind: String) {
      val layout = when (kind) {
        "today" -> R.layout.gl_coach_widget_today
        "summary" -> R.layout.gl_coach_widget_summary
        else -> R.layout.gl_coach_widget_next
      }
      // When the options bundle lacks a key, width falls back to 170 for next and 340 otherwise,
      // and height to 340 for today and 180 otherwise.
      val options = manager.getAppWidgetOptions(id)
      // Landscape reports the usable size as max width and min height, otherwise min width and max height
      val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
      val width = options.getInt(if (landscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, if (kind == "next") 170 else 340)
      val height = options.getInt(if (landscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, if (kind == "today") 340 else 180)
      // Dividing by a font scale of at least 1 shrinks the measured size as text grows, so compact
      // layouts kick in earlier; scales below 1 count as 1. Example: height 180 at scale 1.3 gives
      // 138.5, under 180, so next turns compact.
      val scale = context.resources.configuration.fontScale.coerceAtLeast(1f)
      val effectiveHeight = height / scale
      val effectiveWidth = width / scale
      // Next is compact below 180 high or 145 wide; the other kinds below 170 high or 280 wide.
      // veryCompact uses one height limit for every kind.
      val compact = effectiveHeight < (if (kind == "next") 180f else 170f) || effectiveWidth < (if (kind == "next") 145f else 280f)
      val veryCompact = effectiveHeight < 125f
      // Only next and summary have compact layouts; today keeps its layout and adapts through
      // visibleCount instead.
      val actualLayout = when {
        kind == "next" && compact -> R.layout.gl_coach_widget_next_compact
        kind == "summary" && effectiveHeight < 135f -> R.layout.gl_coach_widget_summary_compact
        else -> layout
      }
      val views = RemoteViews(context.packageName, actualLayout)
      views.setContentDescription(R.id.gl_root, "Goalie Lab · Trenér")
      // Converts 10 or 14 dp to pixels, truncating; at density 2.75 that gives 27 or 38 px.
      val padding = ((if (compact) 10 else 14) * context.resources.displayMetrics.density).toInt()
      views.setViewPadding(R.id.gl_root, padding, padding, padding, padding)
      // Visibility, sizes and max lines are set explicitly here because the signed-out and stale
      // branch below changes the same views.
      if (kind == "next") {
        show(views, R.id.gl_next_time, true)
        views.setInt(R.id.gl_next_goalies, "setMaxLines", 1)
        show(views, R.id.gl_next_title, !compact)
        sp(views, R.id.gl_next_time, if (compact) 28f else 39f)
        sp(views, R.id.gl_next_goalies, if (compact) 11f else 13f)
        // INVISIBLE rather than GONE keeps the brand's space in the layout.
        views.setViewVisibility(R.id.gl_brand, if (effectiveWidth >= 130f) View.VISIBLE else View.INVISIBLE)
        show(views, R.id.gl_next_goalies, effectiveHeight >= 125f)
        show(views, R.id.gl_next_location, !compact)
      } else if (kind == "summary") {
        show(views, R.id.gl_counts, true)
        show(views, R.id.gl_summary_message, false)
        show(views, R.id.gl_summary_heading, !compact)
        sp(views, R.id.gl_count1, if (veryCompact) 24f else if (compact) 26f else 31f)
        sp(views, R.id.gl_count2, if (veryCompact) 24f else if (compact) 26f else 31f)
        sp(views, R.id.gl_count3, if (veryCompact) 24f else if (compact) 26f else 31f)
        show(views, R.id.gl_updated, effectiveHeight >= 135f)
      }
      // The refresh button's broadcast targets NextCoachWidget whatever the kind; its inherited
      // onReceive handles the action.
      val intent = Intent(context, NextCoachWidget::class.java).setAction("cz.zalvinex.goalielab.widgets.REFRESH")
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      views.setOnClickPendingIntent(R.id.gl_refresh, PendingIntent.getBroadcast(context, 0, intent, flags))
      // Background tap opens the screen matching the kind, with summary mapped to confirmed; for
      // next, a session-specific link later replaces this when a session exists.
      link(context, views, R.id.gl_root, if (kind == "summary") "confirmed" else kind)
      val preferences = context.getSharedPreferences("goalielab_widgets", Context.MODE_PRIVATE)
      // A missing or unparseable snapshot becomes null, which the next lines treat as signed out.
      val snapshot = try {
        preferences.getString("snapshot", null)?.let(::JSONObject)
      } catch (_: Exception) {
        null
      }
      val now = System.currentTimeMillis()
      val signedOut = preferences.getString("owner", "").isNullOrEmpty() || snapshot == null
      // The !! cannot fail because !signedOut implies a snapshot. A missing expiresAt reads as 0
      // and so counts as expired, but stale also needs CoachWidgetRemote.daytime(now) to return
      // true.
      val stale = !signedOut && (snapshot!!.optLong("expiresAt") <= now && CoachWidgetRemote.daytime(now))
      val hasError = !preferences.getString("lastError", null).isNullOrEmpty()
      // Reads 0 when absent.
      val updatedAt = snapshot?.optLong("updatedAt") ?: 0L
      // Priority runs signed out, then stale, then error, then normal. The time shows HH:mm when
      // updatedAt falls on the current Prague day, otherwise day, month and time.
      val label = when {
        signedOut -> "Otevřít Goalie Lab"
        stale -> "Údaje již nejsou aktuální"
        hasError -> "Offline · ${format(updatedAt, if (sameDay(updatedAt, now)) "HH:mm" else "d. M. HH:mm")}"
        else -> "Aktualizováno ${format(updatedAt, if (sameDay(updatedAt, now)) "HH:mm" else "d. M. HH:mm")}"
      }
      views.setContentDescription(R.id.gl_refresh, "Obnovit widget. $label")
      // The next layout has no updated text, so there the label reaches only the content
      // descriptions.
      if (kind != "next") text(views, R.id.gl_updated, label)
      if (kind == "today") {
        show(views, R.id.gl_today_count, true)
        text(views, R.id.gl_more, "Otevřít kalendář")
        text(views, R.id.gl_today_date, format(now, "EEEE d. MMMM").replaceFirstChar { it.titlecase(Locale("cs", "CZ")) })
        link(context, views, R.id.gl_more, "today")
      }
      // Both states replace the content with a message and return before any session parsing.
      if (signedOut || stale) {
        val title = if (signedOut) "Přihlas se jako trenér" else "Obnov údaje"
        val subtitle = if (signedOut) "Otevři Goalie Lab" else "Otevři aplikaci pro aktualizaci"
        if (kind == "summary") {
          show(views, R.id.gl_counts, false)
          show(views, R.id.gl_summary_message, true)
          text(views, R.id.gl_summary_message, "$title\n$subtitle")
        } else if (kind == "today") {
          show(views, R.id.gl_schedule, false)
          show(views, R.id.gl_empty, true)
          show(views, R.id.gl_today_count, false)
          text(views, R.id.gl_empty_title, title)
          text(views, R.id.gl_empty_subtitle, subtitle)
          show(views, R.id.gl_empty_next, false)
        } else {
          text(views, R.id.gl_next_time, "—")
          // Compact next layouts hide the dash so the message has room.
          show(views, R.id.gl_next_time, !compact)
          text(views, R.id.gl_next_goalies, title)
          show(views, R.id.gl_next_goalies, true)
          views.setInt(R.id.gl_next_goalies, "setMaxLines", 2)
          text(views, R.id.gl_next_date, subtitle)
          show(views, R.id.gl_next_kind, false)
          show(views, R.id.gl_next_location, false)
        }
        manager.updateAppWidget(id, views)
        return
      }
      // A missing array gives an empty list, and entries that are not objects are skipped.
      val sessions = snapshot!!.optJSONArray("sessions")
      val parsed = (0 until (sessions?.length() ?: 0)).mapNotNull { index -> sessions?.optJSONObject(index) }
      // Only confirmed sessions, ordered by start; a missing startsAt reads as 0 and sorts first.
      val confirmed = parsed.filter { it.optBoolean("confirmed") }.sortedBy { it.optLong("startsAt") }
      // Sessions in progress stay, since only the end has to be after now.
      val upcoming = confirmed.filter { it.optLong("endsAt") > now }
      // Today's list starts on the current Prague day and has not yet ended, so today's finished
      // sessions drop out.
      val today = upcoming.filter { sameDay(it.optLong("startsAt"), now) }
      if (kind == "summary") {
        // Counts every confirmed session starting today, including ended ones, so it can exceed
        // the today list.
        val confirmedToday = confirmed.count {
          sameDay(it.optLong("startsAt"), now)
        }
        text(views, R.id.gl_count1, confirmedToday.toString())
        text(views, R.id.gl_count2, snapshot.optInt("pendingCoach").toString())
        text(views, R.id.gl_count3, snapshot.optInt("pendingClient").toString())
        views.setContentDescription(R.id.gl_count_tile3, "${snapshot.optInt("pendingClient")} rezervací čeká na klienta nebo dvojici")
        listOf(
          R.id.gl_count_tile1 to "confirmed",
          R.id.gl_count_tile2 to "requests",
          R.id.gl_count_tile3 to "waiting"
        ).forEach { (tile, tab) -> link(context, views, tile, tab) }
      } else if (kind == "today") {
        // Picks the Czech noun form for 1, for 2 to 4, and for everything else including 0 and 5
        // or more; e.g. 3 takes the second form and 7 the third.
        fun countLabel(count: Int): String {
          val noun = when {
            count == 1 -> "trénink"
            count in 2..4 -> "tréninky"
            else -> "tréninků"
          }
          return "$count $noun"
        }
        text(views, R.id.gl_today_count, if (today.isEmpty()) "Volný den" else countLabel(today.size))
        show(views, R.id.gl_schedule, today.isNotEmpty())
        show(views, R.id.gl_empty, today.isEmpty())
        if (today.isEmpty()) {
          // Separates a day whose sessions are all over from a day that had none.
          val hasConfirmedToday = confirmed.any { sameDay(it.optLong("startsAt"), now) }
          text(views, R.id.gl_empty_title, if (hasConfirmedToday) "Dnes už máš hotovo" else "Dnes máš volno")
          text(views, R.id.gl_empty_subtitle, "Žádný další potvrzený trénink")
          val nextSession = upcoming.firstOrNull()
          show(views, R.id.gl_empty_next, nextSession != null)
          if (nextSession != null) {
            text(views, R.id.gl_empty_next, "Další: ${format(nextSession.optLong("startsAt"), "EEE d. M. 'v' HH:mm")}")
          }
        }
        // One row per 61 of height above 135, kept within 1 to 3, then capped at today's count.
        // Examples: 340 gives 3.36, so 3 rows; 250 gives 1.88, so 1 row; 100 is negative and
        // clamps to 1; an empty today gives 0 and hides every row.
        val visibleCount = (((effectiveHeight - 135f) / 61f).toInt()).coerceIn(1, 3).coerceAtMost(today.size)
        eventIds.forEachIndexed { index, eventId ->
          show(views, eventId, index < visibleCount)
        }
        today.take(visibleCount).forEachIndexed { index, session ->
          val sessionKind = session.optString("kind")
          val goalies = session.optString("goalies")
          // Splits on " + ": "A + B + C" shows goalie A and partner text "+ B + C · dvojice";
          // without the separator there is one part and the partner line is hidden.
          val participants = goalies.split(" + ")
          text(views, timeIds[index], format(session.optLong("startsAt"), "HH:mm"))
          text(views, endIds[index], format(session.optLong("endsAt"), "HH:mm"))
          text(views, goalieIds[index], participants.firstOrNull().orEmpty())
          text(views, locationIds[index], session.optString("location"))
          show(views, locationIds[index], session.optString("location").isNotBlank())
          show(views, partnerIds[index], participants.size > 1)
          text(
            views,
            partnerIds[index],
            if (participants.size > 1) "+ ${participants.drop(1).joinToString(" + ")} · dvojice" else ""
          )
          views.setInt(
            railIds[index],
            "setBackgroundResource",
            when (sessionKind) {
              "dryland" -> R.drawable.gl_rail_dry
              "combined" -> R.drawable.gl_rail_combined
              else -> R.drawable.gl_rail_ice
            }
          )
          badge(views, kindIds[index], sessionKind)
          views.setContentDescription(
            eventIds[index],
            "${format(session.optLong("startsAt"), "HH:mm")} až ${format(session.optLong("endsAt"), "HH:mm")}, ${session.optString("goalies")}, ${typeLabel(sessionKind)}, ${session.optString("location")}"
          )
          // Each row links to its own session, and the id in the URI keeps the row intents apart.
          link(context, views, eventIds[index], "next", session.optString("id"))
        }
        // Example: 5 sessions today with 2 rows visible shows "+ 3 další".
        text(
          views,
          R.id.gl_more,
          if (today.size > visibleCount) "+ ${today.size - visibleCount} další" else "Otevřít kalendář"
        )
      } else {
        val nextSession = upcoming.firstOrNull()
        if (nextSession == null) {
          text(views, R.id.gl_next_time, "—")
          text(views, R.id.gl_next_date, "Žádný další trénink")
          text(views, R.id.gl_next_goalies, "Otevřít rezervace")
          show(views, R.id.gl_next_kind, false)
          show(views, R.id.gl_next_location, false)
        } else {
          text(views, R.id.gl_next_time, format(nextSession.optLong("startsAt"), "HH:mm"))
          // Very compact widgets hide the badge, so the type label moves into the date line.
          text(views, R.id.gl_next_date, if (veryCompact) {
            "${format(nextSession.optLong("startsAt"), "d. M.")} · ${typeLabel(nextSession.optString("kind"))}"
          } else {
            format(nextSession.optLong("startsAt"), "EEE d. M.").uppercase(Locale("cs", "CZ"))
          })
          show(views, R.id.gl_next_kind, !veryCompact)
          text(views, R.id.gl_next_goalies, nextSession.optString("goalies"))
          text(views, R.id.gl_next_location, nextSession.optString("location"))
          show(views, R.id.gl_next_location, !compact && nextSession.optString("location").isNotBlank())
          // Colors the date line to match the session type.
          views.setTextColor(R.id.gl_next_date, typeColor(nextSession.optString("kind")))
          badge(views, R.id.gl_next_kind, nextSession.optString("kind"))
          views.setContentDescription(R.id.gl_root, "Nejbližší trénink ${format(nextSession.optLong("startsAt"), "d. M. HH:mm")}, ${nextSession.optString("goalies")}, ${typeLabel(nextSession.optString("kind"))}, ${nextSession.optString("location")}. $label")
          // Replaces the generic background link set earlier with one for this session.
          link(context, views, R.id.gl_root, "next", nextSession.optString("id"))
        }
      }
      manager.updateAppWidget(id, views)
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // super dispatches the standard widget broadcasts to onUpdate and the other callbacks.
    super.onReceive(context, intent)
    // The custom refresh action from the refresh button is passed to CoachWidgetRemote.manual.
    if (intent.action == "cz.zalvinex.goalielab.widgets.REFRESH") CoachWidgetRemote.manual(context)
  }

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    ids.forEach { render(context, manager, it, kind) }
  }

  /**
   * Re-rendering on resize lets the compact and row-count decisions use the new size options.
   */
  override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
    render(context, manager, id, kind)
  }
}
