/*
 * Coaching widget that keeps the base provider's default kind unchanged.
 */
package cz.zalvinex.goalielab.widgets

class NextCoachWidget : CoachWidgetProvider()
