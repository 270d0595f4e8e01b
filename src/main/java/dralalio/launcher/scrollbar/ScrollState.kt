/*
 * Lists the states a scroll can be in: idle, blocked or scrolled.
 */
package dralalio.launcher.scrollbar

enum class ScrollState {
  IDLE,
  BLOCKED_SCROLL,
  SCROLLED,
}
