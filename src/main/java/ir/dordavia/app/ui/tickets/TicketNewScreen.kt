/*
 * Renders a form for creating a ticket from the state exposed by TicketNewViewModel, collected
 * with lifecycle awareness. Field edits and submission go straight to the model's setters and
 * submit, and the screen leaves through onCreated once the model reports a created id.
 */
package ir.dordavia.app.ui.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.ui.components.PagePadding
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.PrimaryButton
import ir.dordavia.app.ui.components.QuietButton
import ir.dordavia.app.ui.projects.FormField

@Composable
fun TicketNewScreen(
    onCreated: (Int) -> Unit,
    onBack: () -> Unit,
    model: TicketNewViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on createdId, so onCreated runs only when the id changes to a new value, not on every
    // recomposition; while it is null nothing happens.
    LaunchedEffect(state.createdId) { state.createdId?.let(onCreated) }

    DordaviaScreen("تیکت تازه", onBack = onBack) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().imePadding(),
            contentPadding = PagePadding(padding),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The error banner is added as the first list item only while state.error is non-null.
            state.error?.let { error ->
                item { NoticeBanner(error, tone = NoticeTone.Bad) }
            }
            item { FormField(state.subject, model::setSubject, "موضوع", imeAction = ImeAction.Next) }
            item { FormField(state.message, model::setMessage, "پیام شما", imeAction = ImeAction.Default, singleLine = false, minLines = 6) }
            item { Spacer(Modifier.height(4.dp)) }
            // The label and loading indicator follow state.saving, while enabling follows the
            // model's canSubmit.
            item { PrimaryButton(if (state.saving) "در حال ثبت…" else "ثبت تیکت", model::submit, enabled = state.canSubmit, loading = state.saving) }
            // Disabled during saving, so onBack cannot be triggered from here while a submit is in
            // progress.
            item { QuietButton("انصراف", onBack, enabled = !state.saving) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
