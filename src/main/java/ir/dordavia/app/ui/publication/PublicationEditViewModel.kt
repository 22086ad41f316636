/*
 * Holds the create or edit form for a publication as one immutable state that each setter replaces
 * through copy. load records the kind and optional existing id and, when an id is given, fills
 * title, summary and body from the repository. save validates through the state's canSave and
 * contentMissing checks, then sends trimmed text and the chosen cover, document and video URIs to
 * the repository. The outcome is reflected in the saving, done and error fields.
 */
package ir.dordavia.app.ui.publication

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.data.PublicationDraft
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PublicationEditViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: DordaviaRepository = DordaviaApp.container(app)
    private val _state = MutableStateFlow(PublicationFormState())
    val state: StateFlow<PublicationFormState> = _state.asStateFlow()

    /**
     * Only a title change clears the error; edits to the other fields leave any shown message in
     * place.
     */
    fun setTitle(value: String) = _state.update { it.copy(title = value, error = null) }
    fun setSummary(value: String) = _state.update { it.copy(summary = value) }
    fun setBody(value: String) = _state.update { it.copy(body = value) }
    fun setCover(uri: Uri?) = _state.update { it.copy(coverUri = uri) }
    fun setDocument(uri: Uri?) = _state.update { it.copy(documentUri = uri) }
    fun setVideo(uri: Uri?) = _state.update { it.copy(videoUri = uri) }

    fun load(kind: PublicationKind, existingId: Int?) {
        // loading is true only when an existing publication must be fetched.
        _state.update { it.copy(kind = kind, existingId = existingId, loading = existingId != null) }
        if (existingId == null) return
        viewModelScope.launch {
            repository.publication(kind, existingId).onSuccess { value ->
                _state.update {
                    // Only the text fields are prefilled, so any cover, document or video URI
                    // already chosen is left unchanged.
                    it.copy(title = value.title, summary = value.summary, body = value.body, loading = false)
                }
            }.onFailure { failure -> _state.update { it.copy(loading = false, error = failure.userMessage()) } }
        }
    }

    fun save() {
        val form = _state.value
        // No error is set here, so a form that fails canSave is ignored silently.
        if (!form.canSave) return
        if (form.contentMissing) {
            // Unlike the canSave check, missing content gets a visible message, and no request is
            // started.
            _state.update { it.copy(error = "برای مقاله، یا متن بنویسید یا یک فایل PDF پیوست کنید.") }
            return
        }
        // The error is cleared and saving is set before the coroutine starts, so the screen shows
        // progress at once.
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            // Every value sent comes from the form snapshot taken at the start of save, so edits
            // made while saving are not included.
            repository.savePublication(
                kind = form.kind,
                existingId = form.existingId,
                draft = PublicationDraft(form.title.trim(), form.summary.trim(), form.body.trim()),
                coverUri = form.coverUri,
                documentUri = form.documentUri,
                videoUri = form.videoUri,
            ).onSuccess { _state.update { it.copy(saving = false, done = true) } }
                .onFailure { failure -> _state.update { it.copy(saving = false, error = failure.userMessage()) } }
        }
    }
}
