package ir.dordavia.app.ui.theme

/** Whether motion (animations) is enabled. */
class MotionState(val enabled: Boolean)
