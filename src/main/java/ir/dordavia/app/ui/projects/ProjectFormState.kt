package ir.dordavia.app.ui.projects

import android.net.Uri
import ir.dordavia.app.data.remote.GalleryImage
import ir.dordavia.app.upload.UploadState

/** State of the create/edit project form. */
data class ProjectFormState(
    val existingId: Int? = null,
    val title: String = "",
    val shortDescription: String = "",
    val description: String = "",
    val technologies: String = "",
    val liveLink: String = "",
    val githubLink: String = "",
    val coverUri: Uri? = null,
    val galleryUris: List<Uri> = emptyList(),
    val gallery: List<GalleryImage> = emptyList(),      // the project's images kept so far (edit)
    val removeGallery: List<String> = emptyList(),      // ids of its images to remove on save
    val archiveUri: Uri? = null,
    val loading: Boolean = false,        // loading an existing project for edit
    val saving: Boolean = false,         // creating/updating the project record
    val error: String? = null,
    val uploadLimitMb: Int = 0,
    val savedProjectId: Int? = null,     // the project created/edited
    val upload: UploadState = UploadState.Idle(),
    val done: Boolean = false,
) {
    /**
     * A blank title blocks saving, and so does a save already in progress, so one tap cannot
     * submit twice.
     */
    val canSave: Boolean get() = title.isNotBlank() && !saving

    /** True while the archive upload is running. */
    val uploading: Boolean get() = upload is UploadState.Running

    /** Display name of the selected archive, or null if none is selected. */
    val archiveName: String?
        get() = archiveUri?.let { uri -> runCatching { displayName(uri) }.getOrNull() }

    /**
     * Falls back to a fixed name when the URI has no path segment; archiveName turns any exception
     * thrown here into null.
     */
    private fun displayName(uri: Uri): String = uri.lastPathSegment ?: "archive.zip"
}
