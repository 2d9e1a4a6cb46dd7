/*
 * Coaching widget variant whose provider renders the summary kind.
 */
package cz.zalvinex.goalielab.widgets

class SummaryCoachWidget : CoachWidgetProvider() {
  override val kind = "summary"
}
