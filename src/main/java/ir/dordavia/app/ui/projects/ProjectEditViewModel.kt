/*
 * Keeps the project editor's form in one ProjectFormState flow, which every setter and coroutine
 * changes through update, so the screen always renders from a single snapshot. load reads the
 * user's upload limit and, with an id, fills the form from the repository. save sends a trimmed
 * draft plus cover and gallery changes. Only after the project has an id is an optional archive
 * copied into the cache and handed to the chunked uploader. Upload states are written back into
 * the same flow, and pending records are filtered to this project so they can be resumed or
 * cancelled.
 */
package ir.dordavia.app.ui.projects

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.data.ProjectDraft
import ir.dordavia.app.data.remote.GalleryImage
import ir.dordavia.app.data.remote.Multipart
import ir.dordavia.app.data.remote.Project
import ir.dordavia.app.ui.userMessage
import ir.dordavia.app.upload.ChunkedUploader
import ir.dordavia.app.upload.UploadRecord
import ir.dordavia.app.upload.UploadState
import ir.dordavia.app.upload.UploadTarget
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the project editor: create or edit a project, then upload an optional
 * archive through the resumable [ChunkedUploader].
 */
class ProjectEditViewModel(app: Application) : AndroidViewModel(app) {

    private val repository: DordaviaRepository = DordaviaApp.container(app)
    private val uploader: ChunkedUploader = DordaviaApp.uploads(app)

    private val _state = MutableStateFlow(ProjectFormState())
    val state: StateFlow<ProjectFormState> = _state.asStateFlow()

    fun setTitle(value: String) = _state.update { it.copy(title = value, error = null) }
    fun setShortDescription(value: String) = _state.update { it.copy(shortDescription = value) }
    fun setDescription(value: String) = _state.update { it.copy(description = value) }
    fun setTechnologies(value: String) = _state.update { it.copy(technologies = value) }
    fun setLiveLink(value: String) = _state.update { it.copy(liveLink = value) }
    fun setGithubLink(value: String) = _state.update { it.copy(githubLink = value) }
    fun setCover(uri: Uri?) = _state.update { it.copy(coverUri = uri) }

    fun addGalleryUris(uris: List<Uri>) = _state.update { current ->
        // At most 10 gallery images per project.
        val room = 10 - current.galleryUris.size
        // room can be zero or negative once the list is full, so it is clamped to take nothing.
        // Example: 8 images held and 5 picked gives room 2, keeps the first 2 and drops 3.
        val accepted = uris.take(room.coerceAtLeast(0))
        // True whenever part of this pick was dropped (2 < 5 above). That shows the limit message,
        // while an earlier error is otherwise left as it was.
        val overflow = room < uris.size
        current.copy(
            galleryUris = current.galleryUris + accepted,
            error = if (overflow) "برای هر پروژه حداکثر ۱۰ تصویر می‌شود فرستاد." else current.error,
        )
    }

    /**
     * Rebuilds the list without that position; an index outside the list removes nothing.
     */
    fun removeGalleryAt(index: Int) = _state.update { current ->
        current.copy(galleryUris = current.galleryUris.filterIndexed { i, _ -> i != index })
    }

    /** Drops an image the project already has; the save sends its id in remove_gallery. */
    fun removeExistingGallery(image: GalleryImage) = _state.update { it.copy(gallery = it.gallery - image, removeGallery = it.removeGallery + image.id.toString()) }

    fun setArchive(uri: Uri?) = _state.update { it.copy(archiveUri = uri, error = null) }

    /** Loads the form for [existingId] (null = create mode). */
    fun load(existingId: Int?) {
        // loading is true only while the existing project is being fetched. Both fill and the
        // failure branch clear it.
        _state.update { it.copy(existingId = existingId, loading = existingId != null) }
        // The user lookup and the project fetch run one after the other in this coroutine, so the
        // form fills only after the upload limit request has finished, whether it succeeded or
        // not.
        viewModelScope.launch {
            repository.me().onSuccess { user ->
                _state.update { it.copy(uploadLimitMb = user.upload_limit_mb) }
            }
            // In create mode there is nothing to fetch, and loading was already set to false
            // above.
            if (existingId == null) return@launch
            repository.project(existingId)
                .onSuccess { fill(it) }
                .onFailure { error -> _state.update { it.copy(loading = false, error = error.userMessage()) } }
        }
    }

    /**
     * Puts the server copy into every editable field and marks the project as saved. It also lists
     * uploads still pending for it, so an interrupted archive can be offered again.
     */
    private fun fill(project: Project) {
        _state.update {
            it.copy(
                existingId = project.id,
                title = project.title,
                shortDescription = project.short_description,
                description = project.description,
                technologies = project.technologies,
                liveLink = project.live_link,
                githubLink = project.github_link,
                gallery = project.gallery,
                loading = false,
                error = null,
                savedProjectId = project.id,
                upload = UploadState.Idle(pendingUploads()),
            )
        }
    }

    fun save() {
        // The draft is built from this snapshot, so edits typed after save starts are not sent.
        val snapshot = _state.value
        if (!snapshot.canSave) return
        // saving stays true across the whole save, including any archive upload. It is cleared on
        // a save failure, an archive that cannot be read, or a final Done or Failed upload state.
        _state.update { it.copy(saving = true, error = null) }

        viewModelScope.launch {
            val draft = ProjectDraft(
                title = snapshot.title.trim(),
                shortDescription = snapshot.shortDescription.trim(),
                description = snapshot.description.trim(),
                technologies = snapshot.technologies.trim(),
                liveLink = snapshot.liveLink.trim(),
                githubLink = snapshot.githubLink.trim(),
            )

            repository.saveProject(
                existingId = snapshot.existingId,
                draft = draft,
                coverUri = snapshot.coverUri,
                galleryUris = snapshot.galleryUris,
                removeGallery = snapshot.removeGallery,
            ).onSuccess { project ->
                _state.update { it.copy(existingId = project.id, saving = false, savedProjectId = project.id) }
                // An archive (if any) is uploaded after the project exists.
                val archive = snapshot.archiveUri
                // Without an archive the project save alone completes the flow.
                if (archive == null) {
                    _state.update { it.copy(done = true) }
                } else {
                    startArchiveUpload(projectId = project.id, archive = archive)
                }
            }.onFailure { error ->
                _state.update { it.copy(saving = false, error = error.userMessage()) }
            }
        }
    }

    private fun startArchiveUpload(projectId: Int, archive: Uri) {
        viewModelScope.launch {
            // A read failure stops here with saving cleared, and no upload record is created.
            val staged = runCatching { stageArchive(getApplication<Application>(), archive) }
                .getOrElse { error ->
                    _state.update { it.copy(saving = false, error = "فایل پروژه خوانده نشد: ${error.message}") }
                    return@launch
                }
            // The uploader streams the cached copy rather than the content Uri, so a resumed
            // upload later still has a readable file.
            val record = uploader.prepare(
                projectId = projectId,
                source = staged,
                filename = staged.name,
                target = UploadTarget.DIRECTORY_ARCHIVE,
            )
            runUpload(record)
        }
    }

    /** Resumes an interrupted upload (from the pending list). */
    fun resume(record: UploadRecord) = runUpload(record)

    /** Stops [record] (else the running or failed upload), then lists what stays pending. */
    fun cancelUpload(record: UploadRecord? = null) {
        val running = (_state.value.upload as? UploadState.Running)?.record
        val failedRecord = (_state.value.upload as? UploadState.Failed)?.record
        // Without [record], only a Running or Failed upload has one to cancel.
        val target = record ?: running ?: failedRecord ?: return
        viewModelScope.launch {
            uploader.cancel(target)
            // After cancelling, the state goes back to Idle with a fresh pending list, which may
            // still hold other records of this project.
            _state.update { it.copy(upload = UploadState.Idle(pendingUploads())) }
        }
    }

    private fun runUpload(record: UploadRecord) {
        viewModelScope.launch {
            // run suspends until the upload reaches its final state. Each state it passes through
            // is published right away, so progress shows while the coroutine waits.
            val finished = uploader.run(record) { state ->
                _state.update { it.copy(upload = state) }
            }
            // Intermediate states were already published by the callback. Any other final state
            // leaves saving as it was.
            when (finished) {
                is UploadState.Done -> _state.update { it.copy(upload = finished, saving = false, done = true) }
                is UploadState.Failed -> _state.update { it.copy(upload = finished, saving = false) }
                else -> Unit
            }
        }
    }

    /** Pending uploads that belong to the project being edited. */
    fun pendingUploads(): List<UploadRecord> =
        uploader.pending().filter { it.projectId == _state.value.existingId }

    /** Copies the chosen archive to a cache file the uploader can stream. */
    private suspend fun stageArchive(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        // Taking only the name part strips any folder parts from the provider's display name, and
        // an empty result falls back to the default name.
        val name = File(Multipart.displayName(context.contentResolver, uri, fallback = "archive.zip")).name
            .ifEmpty { "archive.zip" }
        val out = File(context.cacheDir, "staged-$name")
        // Rejects any name whose resolved file would not sit directly in the cache directory.
        if (out.canonicalFile.parentFile != context.cacheDir.canonicalFile) {
            throw IllegalStateException("فایل انتخاب‌شده در دسترس نیست.")
        }
        // openInputStream returns null when the provider cannot open the Uri, and that case is
        // turned into the same error message.
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("فایل انتخاب‌شده در دسترس نیست.")
        // Copying overwrites an earlier staged file of the same name, and use closes both streams
        // even when the copy throws.
        stream.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        }
        out
    }

    /**
     * Clears only the message; the rest of the form is left as it is.
     */
    fun discardError() = _state.update { it.copy(error = null) }
}
