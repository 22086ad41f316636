/*
 * Form screen for creating or editing one article or video, drawn from the
 * PublicationEditViewModel's state. The model is loaded whenever kind or publicationId changes.
 * Every field edit and file pick goes back to it through its setters, and when its state reports
 * done the screen calls onSaved. Three system pickers supply the cover image, the video file and
 * the PDF, and kind decides which file row appears. While the state is loading, only the loading
 * box is shown.
 */
package ir.dordavia.app.ui.publication

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.ui.components.PagePadding
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.PrimaryButton
import ir.dordavia.app.ui.components.SectionHeading
import ir.dordavia.app.ui.projects.FormField

/** Creates or edits an article or a video; a null publicationId creates one. */
@Composable
fun PublicationEditScreen(
    kind: PublicationKind,
    publicationId: Int?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    model: PublicationEditViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on both values, so moving to another publication or kind reloads the form instead of
    // keeping the old values.
    LaunchedEffect(kind, publicationId) { model.load(kind, publicationId) }
    // Runs each time done changes and calls onSaved only once done has turned true.
    LaunchedEffect(state.done) { if (state.done) onSaved() }
    val video = kind == PublicationKind.VIDEO
    // The pickers return null when the user backs out, so a cancelled pick keeps the file chosen
    // earlier.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { if (it != null) model.setCover(it) }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { if (it != null) model.setVideo(it) }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) model.setDocument(it) }
    // Example: publicationId 7 gives the edit title with the kind's label, whatever the kind. With
    // a null id, the kind alone picks between the new-video and new-article titles.
    val title = when {
        publicationId != null -> "ویرایش ${kind.label}"
        video -> "ویدیوی تازه"
        else -> "مقالهٔ تازه"
    }
    DordaviaScreen(title, onBack = onBack) { pad ->
        if (state.loading) { LoadingBox(pad); return@DordaviaScreen }
        LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PagePadding(pad), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // An error, when present, is the first item, so it shows without scrolling.
            state.error?.let { item { NoticeBanner(it, tone = NoticeTone.Bad) } }
            item { FormField(state.title, model::setTitle, "عنوان", Modifier.fillMaxWidth()) }
            item { FormField(state.summary, model::setSummary, "خلاصه", Modifier.fillMaxWidth(), singleLine = false, minLines = 2) }
            item { FormField(state.body, model::setBody, if (video) "توضیحات ویدیو" else "متن مقاله", Modifier.fillMaxWidth(), imeAction = ImeAction.Default, singleLine = false, minLines = 6) }
            item(content = PublicationEditScreenComposables.coverHeading)
            // The row's text and its clear button follow whether a cover is set; clearing passes
            // null to setCover.
            item { PickRow(if (state.coverUri == null) "انتخاب تصویر" else "تصویر انتخاب شد", state.coverUri != null, { model.setCover(null) }) { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } }
            item { SectionHeading(if (video) "فایل ویدیو" else "فایل PDF") }
            if (video) {
                item { PickRow(if (state.videoUri == null) "انتخاب ویدیو" else "ویدیو انتخاب شد", state.videoUri != null, { model.setVideo(null) }) { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) } }
                item(content = PublicationEditScreenComposables.videoHint)
            } else {
                // OpenDocument is limited to the PDF MIME type, while the cover and video rows use
                // the media picker.
                item { PickRow(if (state.documentUri == null) "انتخاب فایل PDF" else "فایل PDF انتخاب شد", state.documentUri != null, { model.setDocument(null) }) { documentPicker.launch(arrayOf("application/pdf")) } }
            }
            item(content = PublicationEditScreenComposables.gapBeforeSave)
            // Enabled only as state.canSave allows; while saving, the label changes and the button
            // shows its loading look.
            item { PrimaryButton(if (state.saving) "در حال ذخیره…" else "ذخیره", model::save, enabled = state.canSave, loading = state.saving) }
        }
    }
}

/** A picker row; the close button shows only once something is picked. */
@Composable
private fun PickRow(label: String, picked: Boolean, onClear: () -> Unit, onPick: () -> Unit) {
    // The whole panel is the pick target, and the clear button sits inside it.
    Panel(Modifier.fillMaxWidth(), onClick = onPick) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f).padding(vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
            if (picked) IconButton(onClick = onClear, content = PublicationEditScreenComposables.clearIcon)
        }
    }
}
