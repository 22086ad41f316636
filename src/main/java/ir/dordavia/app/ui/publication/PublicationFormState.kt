package ir.dordavia.app.ui.publication

import android.net.Uri
import ir.dordavia.app.data.PublicationKind

/**
 * One snapshot of the publication editor; existingId decides between creating and editing.
 */
data class PublicationFormState(
    val kind: PublicationKind = PublicationKind.ARTICLE,
    /** null when creating a new publication, set when editing. */
    val existingId: Int? = null,
    val title: String = "",
    val summary: String = "",
    val body: String = "",
    val coverUri: Uri? = null,
    /** A picked document file, if any. */
    val documentUri: Uri? = null,
    /** A picked video file, if any. */
    val videoUri: Uri? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
) {
    /**
     * Saving needs a title with non-whitespace text, and stays off while a save is already
     * running.
     */
    val canSave get() = title.isNotBlank() && !saving

    /**
     * An article must carry some content — either an in-app body or a picked
     * document.
     */
    val contentMissing: Boolean
        get() = kind == PublicationKind.ARTICLE && body.isBlank() && documentUri == null
}
