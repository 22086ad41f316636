/*
 * Draws the sign-in and registration form from the state held in AuthViewModel. Each field hands
 * its edits to a setter on the view model, and the screen redraws from the new state it collects.
 * The screen itself keeps only password visibility and scroll position. A text button flips
 * between the two modes, which changes titles, labels and which fields are shown. The submit
 * button calls the view model, and once the state reports signedIn, a keyed effect calls
 * onSignedIn.
 */
package ir.dordavia.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.dordavia.app.ui.components.Divider
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.DordaviaField
import ir.dordavia.app.ui.components.PrimaryButton
import ir.dordavia.app.ui.theme.DordaviaColors

@Composable
fun AuthScreen(onSignedIn: () -> Unit) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so the typed form survives
    // recomposition and configuration changes instead of being rebuilt on every pass.
    val authViewModel: AuthViewModel = viewModel()
    // Collection stops while the lifecycle is below STARTED, and each new state emission
    // recomposes the whole screen.
    val state by authViewModel.state.collectAsStateWithLifecycle()
    // This is worked out again on every recomposition and controls almost every label, the IME
    // action of the password field and whether the registration-only fields exist.
    val isRegister = state.mode == AuthMode.REGISTER

    // Because signedIn is the key, the effect restarts only when that flag changes, not on every
    // keystroke. The callback therefore runs once per transition to true, and also on first
    // composition if the state already starts signed in.
    LaunchedEffect(state.signedIn) {
        if (state.signedIn) onSignedIn()
    }

    // Visibility lives in composition rather than in the view model, so it resets when the screen
    // leaves composition. The password and confirmation fields both read this one flag.
    var showPass by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    // The screen scrolls and is padded for the keyboard, so lower fields and the submit button can
    // still be reached while the keyboard is open.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .imePadding()
            .padding(horizontal = 23.dp, vertical = 30.dp)
    ) {
        Text(
            if (isRegister) "به پیکابیت بپیوند" else "ایده‌ات را به کد تبدیل کن",
            style = MaterialTheme.typography.labelMedium,
            color = DordaviaColors.green
        )
        Spacer(Modifier.height(10.dp))
        Text(
            if (isRegister) "حانت را بساز، ایده‌ات را منتشر کن." else "برگرد و ببین چه چیزی منتظرت است.",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "هر چیزی که اینجا می‌بینی را کسی نوشته و کسی بررسی کرده است. اگر تازه‌کاری، همین‌جا شروع کن.",
            style = MaterialTheme.typography.bodyMedium,
            color = DordaviaColors.muted
        )

        Spacer(Modifier.height(26.dp))

        Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(23.dp)) {
                Text(
                    if (isRegister) "ساخت حساب جدید" else "ورود به حساب",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(17.dp))

                // Each field gets a setter as a method reference, so a keystroke only takes effect
                // once it comes back as a new state.username.
                AuthField(state.username, authViewModel::setUsername, "نام کاربری",
                    keyboardType = KeyboardType.Text, imeAction = ImeAction.Next)
                Spacer(Modifier.height(14.dp))
                // In register mode the keyboard action is Next because more fields follow. In
                // sign-in mode it is Done because the password is the last field.
                AuthField(state.password, authViewModel::setPassword, "گذرواژه",
                    keyboardType = KeyboardType.Password, imeAction = if (isRegister) ImeAction.Next else ImeAction.Done,
                    visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { showPass = !showPass }) {
                            Icon(if (showPass) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (showPass) "پنهان کردن گذرواژه" else "نمایش گذرواژه",
                                tint = DordaviaColors.muted)
                        }
                    })

                // In sign-in mode these fields are not composed at all rather than hidden, so
                // nothing here shows or lays out for them.
                if (isRegister) {
                    Spacer(Modifier.height(10.dp))
                    PasswordRules(state.passwordProblems)
                    Spacer(Modifier.height(14.dp))
                    // The field is marked as an error only once something has been typed and it
                    // differs from the password. For example, password "abc1" with confirmation
                    // "abc" is an error, while an empty confirmation is not.
                    AuthField(state.confirmPassword, authViewModel::setConfirmPassword, "تکرار گذرواژه",
                        keyboardType = KeyboardType.Password, imeAction = ImeAction.Next,
                        visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                        isError = state.confirmPassword.isNotEmpty() && state.confirmPassword != state.password)

                    Spacer(Modifier.height(14.dp))
                    AuthField(state.firstName, authViewModel::setFirstName, "نام (اختیاری)",
                        keyboardType = KeyboardType.Text, imeAction = ImeAction.Next)
                    Spacer(Modifier.height(14.dp))
                    AuthField(state.lastName, authViewModel::setLastName, "نام خانوادگی (اختیاری)",
                        keyboardType = KeyboardType.Text, imeAction = ImeAction.Next)
                    Spacer(Modifier.height(14.dp))
                    AuthField(state.email, authViewModel::setEmail, "رایانامه (اختیاری)",
                        keyboardType = KeyboardType.Email, imeAction = ImeAction.Done)
                }

                // The error text and its spacer appear only when the state carries a non-null
                // message.
                state.error?.let {
                    Spacer(Modifier.height(14.dp))
                    Text(it, style = MaterialTheme.typography.labelMedium, color = DordaviaColors.dangerText)
                }

                Spacer(Modifier.height(22.dp))
                // Both enabled and loading come straight from the view model, which alone decides
                // when submitting is allowed and shows progress while busy.
                PrimaryButton(
                    text = if (isRegister) "ساخت حساب" else "ورود",
                    onClick = authViewModel::submit,
                    enabled = state.canSubmit,
                    loading = state.busy
                )

                Spacer(Modifier.height(22.dp))
                Divider()
                Spacer(Modifier.height(10.dp))

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (isRegister) "حساب دارید؟" else "حساب ندارید؟",
                        style = MaterialTheme.typography.labelSmall,
                        color = DordaviaColors.muted
                    )
                    // The button always asks for the opposite of the current mode. The layout
                    // changes only after the new mode arrives back through state.
                    TextButton(onClick = {
                        authViewModel.setMode(if (isRegister) AuthMode.SIGN_IN else AuthMode.REGISTER)
                    }) {
                        Text(
                            if (isRegister) "وارد شوید" else "ثبت‌نام کنید",
                            style = MaterialTheme.typography.labelMedium,
                            color = DordaviaColors.green
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun PasswordRules(problems: List<String>) {
    // An empty list draws nothing, but the spacers the caller places around this call still add
    // their height.
    if (problems.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        problems.forEach { message ->
            Row(verticalAlignment = Alignment.Top) {
                Text("•", style = MaterialTheme.typography.labelSmall, color = DordaviaColors.subnote, modifier = Modifier.width(18.dp))
                // Each problem string is inserted after a fixed prefix and gets a period appended,
                // so the messages must read as the rest of that sentence without their own closing
                // punctuation.
                Text("گذرواژه باید $message.", style = MaterialTheme.typography.labelSmall, color = DordaviaColors.helpText)
            }
        }
    }
}

/**
 * Passes every argument unchanged to DordaviaField. Its defaults for keyboard type, IME action,
 * transformation, error and icon apply only to calls that leave those arguments out.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isError: Boolean = false,
    trailingIcon: (@Composable () -> Unit)? = null
) {
    DordaviaField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        keyboardType = keyboardType,
        imeAction = imeAction,
        isError = isError,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation
    )
}
