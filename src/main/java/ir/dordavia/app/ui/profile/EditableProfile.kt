/*
 * Groups a profile's first name, last name and email as read-only strings.
 */
package ir.dordavia.app.ui.profile

/**
 * As a data class, copy changes one field and keeps the others.
 */
data class EditableProfile(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = ""
)
