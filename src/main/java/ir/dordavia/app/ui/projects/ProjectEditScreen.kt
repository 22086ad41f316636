/*
 * Builds the form for creating a project (existingId null) or editing one, with all edits stored
 * in a view model's state and read back through a lifecycle-aware collector. The system pickers
 * hand the chosen cover, gallery and archive URIs to the view model, and the save button calls
 * vm.save. Once the state reports done together with a saved id, onDone gets that id.
 * UploadProgress shows the upload's state, and upload records still on disk are listed with resume
 * and cancel actions. FormField picks single-line or multi-line input for each text field.
 */
package ir.dordavia.app.ui.projects

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.ui.components.PagePadding
import ir.dordavia.app.ui.components.DordaviaField
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.DordaviaTextArea
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape
import ir.dordavia.app.upload.UploadState
import ir.dordavia.app.util.Persian

@Composable
fun ProjectEditScreen(existingId: Int?, onDone: (Int) -> Unit, onBack: () -> Unit, vm: ProjectEditViewModel = viewModel()) {
  val state = vm.state.collectAsStateWithLifecycle()
  // Keyed on existingId, so load runs on first composition and again only if the id changes, not
  // on every recomposition.
  LaunchedEffect(existingId) { vm.load(existingId) }
  // Keyed on both done and savedProjectId, so it reruns when either changes. onDone fires only
  // when done is true and the id is non-null. Copying the id into a local lets it smart-cast to
  // Int.
  LaunchedEffect(state.value.done, state.value.savedProjectId) { val id = state.value.savedProjectId; if (state.value.done && id != null) onDone(id) }
  // The picker returns null when the user backs out, so that case is ignored and the current cover
  // stays.
  val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) vm.setCover(uri) }
  // At most 10 items can be picked per launch. A cancelled pick gives an empty list, which is
  // passed on as it is.
  val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris -> vm.addGalleryUris(uris) }
  // OpenDocument gets its MIME list at launch time, not here. A null from cancelling is dropped,
  // so an already chosen archive is kept.
  val archivePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) vm.setArchive(uri) }
  DordaviaScreen(if (existingId == null) "پروژهٔ تازه" else "ویرایش پروژه", onBack = onBack) { padding ->
    if (state.value.loading) { LoadingBox(padding); return@DordaviaScreen }
    LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PagePadding(padding), verticalArrangement = Arrangement.spacedBy(14.dp)) {
      state.value.error?.let { item { NoticeBanner(it, tone = NoticeTone.Bad) } }
      // The size banner appears only for a positive limit; a value of zero or less hides it.
      if (state.value.uploadLimitMb > 0) item {
        NoticeBanner(
          "این سرور فایل‌های تا ${state.value.uploadLimitMb} مگابایت را در چند تکه می‌گیرد؛ فایل‌های بزرگ‌تر خودکار بر همین اساس برش داده می‌شوند.",
          tone = NoticeTone.Neutral,
        )
      }
      item { with(TitleFieldItem(vm, state)) { Item() } }
      item { FormField(state.value.shortDescription, vm::setShortDescription, "توضیح کوتاه", Modifier.fillMaxWidth()) }
      // Passing singleLine = false routes this field through FormField to the text area, with room
      // for at least 7 lines.
      item { FormField(state.value.description, vm::setDescription, "توضیحات", Modifier.fillMaxWidth(), singleLine = false, minLines = 7) }
      item { FormField(state.value.technologies, vm::setTechnologies, "تکنولوژی‌ها؛ با ویرگول جدا کنید", Modifier.fillMaxWidth()) }
      item { FormField(state.value.liveLink, vm::setLiveLink, "لینک نسخهٔ زنده", Modifier.fillMaxWidth(), KeyboardType.Uri) }
      // The last text field ends with ImeAction.Done, while the earlier ones keep FormField's
      // default of Next.
      item { FormField(state.value.githubLink, vm::setGithubLink, "لینک گیت‌هاب", Modifier.fillMaxWidth(), KeyboardType.Uri, ImeAction.Done) }
      item { Text("تصویر کاور", style = MaterialTheme.typography.titleSmall) }
      // ImageOnly keeps non-image media out of the picker. The clear icon appears only while a
      // cover is chosen.
      item { PickerTile(if (state.value.coverUri == null) "انتخاب تصویر کاور R2" else "تصویر کاور فعلی", { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, { vm.setCover(null) }, canClear = state.value.coverUri != null) }
      // The project's current images; the close icon drops one on the next save.
      if (state.value.gallery.isNotEmpty()) item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { state.value.gallery.forEach { img -> Row(verticalAlignment = Alignment.CenterVertically) { AsyncImage(ApiClient.absoluteUrl(img.url), null, Modifier.size(56.dp).clip(DordaviaShape.control), contentScale = ContentScale.Crop); Spacer(Modifier.weight(1f)); IconButton({ vm.removeExistingGallery(img) }, content = removeImageIcon) } } } }
      // The count shows only newly picked local images (galleryUris), not the project's existing
      // gallery above.
      item { Text("گالری R2 — ${Persian.number(state.value.galleryUris.size)} تصویر", style = MaterialTheme.typography.titleSmall) }
      item { PickerTile(if (state.value.galleryUris.isEmpty()) "افزودن تصویر؛ هر پروژه حداکثر ۱۰ عکس" else "افزودن تصویرهای بیشتر", { galleryPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) }
      // Local tiles have a no-op click and remove by list index. For example, clearing the tile at
      // i = 1 of three drops the second URI and shifts the third to index 1.
      if (state.value.galleryUris.isNotEmpty()) item { Column { state.value.galleryUris.forEachIndexed { i, uri -> PickerTile("تصویر محلی ${uri.toString().take(24)}", {}, { vm.removeGalleryAt(i) }, canClear = true) } } }
      item { Text("بایگانی ZIP", style = MaterialTheme.typography.titleSmall) }
      // The MIME list also accepts octet-stream, so archives the provider reports without a zip
      // type can still be picked. A null archiveName falls back to a generic label.
      item { PickerTile(if (state.value.archiveUri == null) "انتخاب ZIP و گرفتن دسترسی موقت" else "${state.value.archiveName ?: "فایل ZIP"} انتخاب شده است", { archivePicker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/vnd.rar", "application/x-rar-compressed", "application/octet-stream")) }, { vm.setArchive(null) }, canClear = state.value.archiveUri != null) }
      item { UploadProgress(state.value.upload) }
      // The button is disabled while saving, so save cannot be started a second time until the
      // state clears saving.
      item { Button(vm::save, enabled = !state.value.saving, colors = ButtonDefaults.buttonColors(containerColor = DordaviaColors.green, contentColor = Color.White)) { Text(if (state.value.saving) "در حال ذخیره…" else "ذخیره و ارسال به ثبت اینترنتی") } }
      item { TextButton(onBack, enabled = !state.value.saving) { Text("انصراف") } }
      // This project's uploads left on disk (failed or cut off); resume reuses the server session.
      val pending = (state.value.upload as? UploadState.Idle)?.queued ?: listOfNotNull((state.value.upload as? UploadState.Failed)?.record)
      items(pending.size) { i -> PendingUploadRow(pending[i].filename, { vm.resume(pending[i]) }, { vm.cancelUpload(pending[i]) }) }
    }
  }
}

/**
 * The when expression covers all four UploadState cases; Idle draws nothing and returns Unit.
 */
@Composable internal fun UploadProgress(upload: UploadState) = when (upload) {
  is UploadState.Idle -> Unit
  is UploadState.Running -> Panel(Modifier.fillMaxWidth(), radius = 12.dp) { Column(Modifier.padding(15.dp)) {
    Text("در حال فرستادن پوشهٔ پروژه", style = MaterialTheme.typography.bodyMedium)
    VerticalGap(4)
    // sentChunks counts finished chunks, so adding 1 names the chunk now in flight. For example,
    // sentChunks = 2 and totalChunks = 5 shows chunk 3 of 5. While the upload is being finished,
    // sentChunks equals totalChunks and the last chunk is named.
    Text(
      "قطعهٔ ${Persian.number(minOf(upload.sentChunks + 1, upload.totalChunks))} از ${Persian.number(upload.totalChunks)}",
      style = MaterialTheme.typography.labelSmall, color = DordaviaColors.muted,
    )
    VerticalGap(10)
    // Progress is clamped before drawing, so a value such as 1.2 shows as a full bar and a
    // negative one as empty.
    LinearProgressIndicator(progress = { upload.progress.coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = DordaviaColors.green, trackColor = DordaviaColors.greenWash)
  } }
  is UploadState.Done -> NoticeBanner("پروژه با موفقیت ذخیره و فایل‌ها فرستاده شد.", tone = NoticeTone.Good)
  is UploadState.Failed -> NoticeBanner(upload.reason, tone = NoticeTone.Bad)
}

/**
 * The whole panel is clickable. The delete button needs both canClear and a non-null onClear, so
 * passing only one of them hides it.
 */
@Composable internal fun PickerTile(label: String, onClick: () -> Unit, onClear: (() -> Unit)? = null, canClear: Boolean = false) = Panel(Modifier.fillMaxWidth(), radius = 12.dp, onClick = onClick) {
  Row(Modifier.padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Upload, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary); Text(label, Modifier.weight(1f).padding(horizontal = 12.dp), style = MaterialTheme.typography.bodyMedium); if (canClear && onClear != null) IconButton(onClick = onClear) { Icon(Icons.Default.Delete, contentDescription = "حذف") } }
}

/**
 * Lists an upload record by its filename. The row itself is not clickable; only its two buttons
 * act, through the given callbacks.
 */
@Composable private fun PendingUploadRow(name: String, onResume: () -> Unit, onCancel: () -> Unit) = Panel(Modifier.fillMaxWidth(), radius = 12.dp) {
  Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Text("آپلود نیمه‌کاره: $name", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall); TextButton(onResume) { Text("ادامهٔ آپلود") }; TextButton(onCancel) { Text("لغو آپلود") } }
}

/**
 * In single-line mode the input goes to DordaviaField, which is not given minLines, so minLines
 * only has an effect for the text area.
 */
@Composable
fun FormField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, keyboardType: KeyboardType = KeyboardType.Text, imeAction: ImeAction = ImeAction.Next, singleLine: Boolean = true, minLines: Int = 1) {
  if (singleLine) DordaviaField(value, onValueChange, label, modifier, keyboardType, imeAction)
  else DordaviaTextArea(value, onValueChange, label, modifier, minLines, keyboardType = keyboardType, imeAction = imeAction)
}
