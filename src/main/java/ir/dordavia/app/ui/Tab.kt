/*
 * Each route equals a Routes constant. needsGrant defaults to false and is set only for MESSAGES.
 */
package ir.dordavia.app.ui

/** Bottom-nav entries in display order. */
enum class Tab(val route: String, val label: String, val needsGrant: Boolean = false) {
    HOME("home", "خانه"),
    PROJECTS("projects", "پروژه‌ها"),
    MESSAGES("messages", "پیام‌ها", needsGrant = true),
    NOTIFICATIONS("notifications", "اعلان‌ها"),
    PROFILE("profile", "پروفایل"),
}
