/*
 * Immutable new-ticket form state; submitting needs non-blank subject and message and no save in
 * progress.
 */
package ir.dordavia.app.ui.tickets

data class NewTicketState(
    val subject: String = "",
    val message: String = "",
    val saving: Boolean = false,
    val error: String? = null,
    val createdId: Int? = null,
) {
    val canSubmit: Boolean get() = subject.isNotBlank() && message.isNotBlank() && !saving
}
