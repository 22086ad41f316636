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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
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
import ir.dordavia.app.upload.UploadState
import ir.dordavia.app.util.Persian

@Composable
fun ProjectEditScreen(existingId: Int?, onDone: (Int) -> Unit, onBack: () -> Unit, vm: ProjectEditViewModel = viewModel()) {
  val state = vm.state.collectAsStateWithLifecycle()
  // Keyed on existingId, so the project is loaded again only when the id changes. A null id means
  // a new project, which also picks the screen title below.
  LaunchedEffect(existingId) { vm.load(existingId) }
  // Keyed on both values so onDone fires once, after the save sets done and a saved id together,
  // and not again on each recomposition. If done is true while the id is still null, nothing
  // happens until the id arrives.
  LaunchedEffect(state.value.done, state.value.savedProjectId) { val id = state.value.savedProjectId; if (state.value.done && id != null) onDone(id) }
  // A null uri means the picker was cancelled, so the current cover is kept.
  val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) vm.setCover(uri) }
  // The limit of 10 applies to one picker session only; the running list is kept by the view
  // model. A cancelled pick yields an empty list, which is passed through as is.
  val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris -> vm.addGalleryUris(uris) }
  // OpenDocument grants access to the chosen uri; the accepted mime types are supplied at launch
  // below.
  val archivePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) vm.setArchive(uri) }
  DordaviaScreen(if (existingId == null) "پروژهٔ تازه" else "ویرایش پروژه", onBack = onBack) { values ->
    if (state.value.loading) { LoadingBox(values); return@DordaviaScreen }
    LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PagePadding(values), verticalArrangement = Arrangement.spacedBy(14.dp)) {
      state.value.error?.let { item { NoticeBanner(it, tone = NoticeTone.Bad) } }
      // A limit of 0 or less hides this banner entirely.
      if (state.value.uploadLimitMb > 0) item {
        NoticeBanner(
          "این سرور فایل‌های تا ${state.value.uploadLimitMb} مگابایت را در چند تکه می‌گیرد؛ فایل‌های بزرگ‌تر خودکار بر همین اساس برش داده می‌شوند.",
          tone = NoticeTone.Info,
        )
      }
      item { FormBlock("مشخصات", "پروژه همراه بستهٔ sync کامل ارسال می‌شود، اما فیلدهای نامعتبر به‌جای پذیرش نیمه‌کاره، پیش از شروع ارسال بلوک می‌شوند.") { FormField(state.value.title, vm::setTitle, "عنوان پروژه", Modifier.fillMaxWidth(), imeAction = ImeAction.Next); FormField(state.value.slug, vm::setSlug, "شناسهٔ لاتین (slug)", Modifier.fillMaxWidth()); FormField(state.value.clientName, vm::setClientName, "نام کارفرما", Modifier.fillMaxWidth()); FormField(state.value.category, vm::setCategory, "دسته‌بندی", Modifier.fillMaxWidth()); FormField(state.value.role, vm::setRole, "نقش شما در پروژه", Modifier.fillMaxWidth()); FormField(state.value.projectDate, vm::setProjectDate, "YYYY-MM و اختیاری MM/DD", Modifier.fillMaxWidth(), KeyboardType.Number, ImeAction.Next) } }
      item { FormBlock("محتوای انگلیسی و مرجع", "اگر متن لاتین آماده نیست، همان متن اصلی در payload قرار می‌گیرد تا فرم هرگز namespace ناقص نسازد.") { FormField(state.value.titleEn, vm::setTitleEn, "Title in English", Modifier.fillMaxWidth()); FormField(state.value.clientNameEn, vm::setClientNameEn, "Client name in English", Modifier.fillMaxWidth()); FormField(state.value.sourceUrl, vm::setSourceUrl, "آدرس منبع / documentation", Modifier.fillMaxWidth(), KeyboardType.Uri, ImeAction.Next); FormField(state.value.tagsText, vm::setTagsText, "برچسب‌ها؛ با خط‌تیره یا ویرگول جدا کنید", Modifier.fillMaxWidth(), imeAction = ImeAction.Next, singleLine = false, minLines = 3); FormField(state.value.scopeText, vm::setScopeText, "محدوده و قابلیت‌های مهم؛ حداکثر ۸۰۰ نویسه", Modifier.fillMaxWidth(), imeAction = ImeAction.Next, singleLine = false, minLines = 5); FormField(state.value.resultText, vm::setResultText, "نتیجه یا تأثیر؛ حداکثر ۴۰۰ نویسه", Modifier.fillMaxWidth(), imeAction = ImeAction.Next, singleLine = false, minLines = 4); FormField(state.value.techText, vm::setTechText, "ابزارها و فناوری‌ها در متن قابل‌خواندن", Modifier.fillMaxWidth(), singleLine = false, minLines = 3) } }
      item { FormBlock("متن اصلی", "هر نمایش Markdown با ماده ۴۰ فرمت مشترک را رعایت می‌کند: پاراگراف، فهرست و قطعهٔ کد.") { FormField(state.value.descriptionFa, vm::setDescriptionFa, "توضیح فارسی", Modifier.fillMaxWidth(), singleLine = false, minLines = 7); FormField(state.value.descriptionEn, vm::setDescriptionEn, "English description", Modifier.fillMaxWidth(), singleLine = false, minLines = 7) } }
      item { FormBlock("نمایش و شبکهٔ اختصاصی پروژه", "segment=project فقط capability جدید می‌سازد؛ محدودیت پهنای باند برای قرار دادن پروژه پشت سرور، از تعداد بازدیکننده توسط بک‌اند محاسبه و ذخیره می‌شود.") { FormField(state.value.subdomain, vm::setSubdomain, "زیردامنهٔ عمومی", Modifier.fillMaxWidth(), imeAction = ImeAction.Next); FormField(state.value.internalSubdomain, vm::setInternalSubdomain, "زیردامنهٔ داخلی (اختیاری)", Modifier.fillMaxWidth(), imeAction = ImeAction.Next); FormField(state.value.costAmount, vm::setCostAmount, "مبلغ محصول", Modifier.fillMaxWidth(), KeyboardType.Number, ImeAction.Next); CurrencyAndVisibility(state.value.costCurrency, vm::setCostCurrency, "افزایش manifest_version را بک‌اند به‌صورت خودکار انجام می‌دهد.", Modifier.fillMaxWidth()); ToggleRow("ساخت و persist کردن گدنوشتهٔ مالک", state.value.hostOwnerGuestmark, vm::setHostOwnerGuestmark, Modifier.fillMaxWidth()); ToggleRow("ساخت و persist کردن گدنوشتهٔ کاربر نهایی", state.value.hostUserGuestmark, vm::setHostUserGuestmark, Modifier.fillMaxWidth()); ToggleRow("تماس آسان (نمایش بلافاصلهٔ فرم)", state.value.easyContact, vm::setEasyContact, Modifier.fillMaxWidth()); ToggleRow("فعال‌سازی کار با پرواز: ۵۰ انرژی اولیه", state.value.earlyBirdRequested, vm::setEarlyBirdRequested, Modifier.fillMaxWidth(), "با کارت پرواز بازه و سرنشین را در مرحلهٔ پرداخت کامل کنید.") } }
      item { FormBlock("نما و اثر", values = { FormField(state.value.accentHex, vm::setAccentHex, "رنگ تم (hex خالص مثل 22ABFF)", Modifier.fillMaxWidth(), imeAction = ImeAction.Done) }) }
      item { FormBlock("زیرچارچوب حرفه‌ای", "Guardian و Visitor پیش‌فرض پیجینگ ۸ و ترتیب تهکرونولوژیک دارند؛ Sovereign لازم ندارد.") {
        FormField(state.value.profileDisciplineTag, vm::setProfileDisciplineTag, "االمان اطلاعات / ENGSN-7142", Modifier.fillMaxWidth(), imeAction = ImeAction.Next)
        FormField(state.value.profileStatusSummary, vm::setProfileStatusSummary, "کارمند اداری \"مدیرعامل\"", Modifier.fillMaxWidth(), imeAction = ImeAction.Next, singleLine = false, minLines = 2)
        FormField(state.value.profileContactAddress, vm::setProfileContactAddress, "آدرس رسمی برای کامیت‌ها / پست‌ها / پیغام‌ها", Modifier.fillMaxWidth(), imeAction = ImeAction.Next, singleLine = false, minLines = 2)
        FormField(state.value.profilePagingAmount, vm::setProfilePagingAmount, "۳۰۰ تومان برای هر ۸ رکورد", Modifier.fillMaxWidth(), imeAction = ImeAction.Next, singleLine = false, minLines = 2)
        FormField(state.value.profileOfficialAddress, vm::setProfileOfficialAddress, "نشانی رسمی و کامل متصدی", Modifier.fillMaxWidth(), imeAction = ImeAction.Next, singleLine = false, minLines = 3)
        FormField(state.value.profileLeadershipSummary, vm::setProfileLeadershipSummary, "(نیما نمونه)", Modifier.fillMaxWidth(), singleLine = false, minLines = 3)
      } }
      item { Text("تصویر کاور", style = MaterialTheme.typography.titleSmall) }
      // ImageOnly keeps non-image media out of the picker. The clear icon appears only while a
      // cover path is set.
      item { PickerTile(if (state.value.coverLocalPath == null) "انتخاب تصویر کاور R2" else "تصویر کاور فعلی", { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, { vm.clearCover() }, canClear = state.value.coverLocalPath != null) }
      item { Text("گالری R2 — ${Persian.number(state.value.galleryUris.size)} تصویر", style = MaterialTheme.typography.titleSmall) }
      // This tile passes no onClear, so it never shows a delete icon.
      item { PickerTile(if (state.value.galleryUris.isEmpty()) "افزودن تصویر؛ هر پروژه حداکثر ۱۰ عکس" else "افزودن تصویرهای بیشتر", { galleryPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) }
      // Tapping a row does nothing; only the delete icon acts. Each label shows just the first 24
      // characters of the uri string.
      if (state.value.galleryUris.isNotEmpty()) item { Column { state.value.galleryUris.forEach { uri -> PickerTile("تصویر محلی ${uri.toString().take(24)}", {}, { vm.removeGalleryUri(uri) }, canClear = true) } } }
      item { Text("بایگانی ZIP", style = MaterialTheme.typography.titleSmall) }
      // Besides the zip types, the list also admits rar types and generic octet-stream, so files
      // whose provider reports a vague type can still be chosen. The content is not checked here.
      item { PickerTile(if (state.value.archiveLocalPath == null) "انتخاب ZIP و گرفتن دسترسی موقت" else "${state.value.archiveName ?: "فایل ZIP"} انتخاب شده است", { archivePicker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/vnd.rar", "application/x-rar-compressed", "application/octet-stream")) }, { vm.clearArchive() }, canClear = state.value.archiveLocalPath != null) }
      item { UploadProgress(state.value.upload) }
      // Disabled while saving so a second tap cannot start another save over the one in progress.
      item { Button(vm::save, enabled = !state.value.saving, colors = ButtonDefaults.buttonColors(containerColor = DordaviaColors.green, contentColor = Color.White)) { Text(if (state.value.saving) "در حال ذخیره…" else "ذخیره و ارسال به ثبت اینترنتی") } }
      // Cancel is also blocked during a save, so the screen cannot be left halfway through it.
      item { TextButton(onBack, enabled = !state.value.saving) { Text("انصراف") } }
      item { FormBlock("آماده‌سازی run قابل resume", "ذخیرهٔ دانافزار قبل از بستن فرم انجام می‌شود؛ archive و تمام تصاویر گالری به فایل محلی کپی می‌شوند و اگر اتصال قطع شود همین run پس از بازکردن اپ می‌تواند UUID یکسان را ادامه دهد.") { Text("هیچ عکس اضافی قرار نگرفته است. کاور جدا و فاقد guestmark و رد منبع EXIF ذخیره می‌شود؛ مستقل از حداکثر ۱۰ تصویر گالری ارسال می‌شود.", style = MaterialTheme.typography.labelSmall, color = DordaviaColors.muted) } }
    }
  }
}

/**
 * Used as a when expression, so every UploadState branch must be listed. Idle renders nothing.
 */
@Composable private fun UploadProgress(upload: UploadState) = when (upload) {
  is UploadState.Idle -> Unit
  is UploadState.Running -> Panel(Modifier.fillMaxWidth(), cornerRadius = 12.dp) { Column(Modifier.padding(15.dp)) {
    Text("در حال فرستادن پوشهٔ پروژه", style = MaterialTheme.typography.bodyMedium)
    VerticalGap(4)
    // sentChunks counts finished chunks, so adding 1 names the chunk now in flight. For example,
    // sentChunks = 2 and totalChunks = 5 shows chunk 3 of 5.
    Text(
      "قطعهٔ ${Persian.number(upload.sentChunks + 1)} از ${Persian.number(upload.totalChunks)}",
      style = MaterialTheme.typography.labelSmall, color = DordaviaColors.muted,
    )
    VerticalGap(10)
    // Clamped so an out-of-range value cannot overdraw the bar. For example, 1.2 draws as full and
    // -0.1 draws as empty.
    LinearProgressIndicator(progress = { upload.progress.coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = DordaviaColors.green, trackColor = DordaviaColors.greenWash)
  } }
  is UploadState.Done -> NoticeBanner("پروژه با موفقیت ذخیره و فایل‌ها فرستاده شد.", tone = NoticeTone.Good)
  is UploadState.Failed -> NoticeBanner(upload.reason, tone = NoticeTone.Bad)
}

/**
 * The delete icon needs both canClear and a non-null onClear; either one alone shows nothing.
 */
@Composable private fun PickerTile(label: String, onClick: () -> Unit, onClear: (() -> Unit)? = null, canClear: Boolean = false) = Panel(Modifier.fillMaxWidth(), cornerRadius = 12.dp, onClick = onClick) {
  Row(Modifier.padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Upload, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary); Text(label, Modifier.weight(1f).padding(horizontal = 12.dp), style = MaterialTheme.typography.bodyMedium); if (canClear && onClear != null) IconButton(onClick = onClear) { Icon(Icons.Default.Delete, contentDescription = "حذف") } }
}

@Composable
fun FormField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, keyboardType: KeyboardType = KeyboardType.Text, imeAction: ImeAction = ImeAction.Next, singleLine: Boolean = true, minLines: Int = 1) {
  // minLines only affects the multi-line branch; single-line fields ignore it.
  if (singleLine) DordaviaField(value, onValueChange, label, modifier, keyboardType, imeAction)
  else DordaviaTextArea(value, onValueChange, label, modifier, minLines, keyboardType = keyboardType, imeAction = imeAction)
}
