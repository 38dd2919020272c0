package app.privetor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Вход, регистрация и код из письма; показывается, пока сеанса нет. */
@Composable
fun LoginScreen(vm: ConnectedViewModel) {
    val focus = LocalFocusManager.current
    val emailState = rememberSaveable { mutableStateOf(KnownEmailLoader(vm, vm.lastUser).load() ?: "") }
    val nameState = rememberSaveable { mutableStateOf("") }
    val inviteState = rememberSaveable { mutableStateOf(vm.registrationCode) }
    val repeatState = rememberSaveable { mutableStateOf("") }
    val passwordState = rememberSaveable { mutableStateOf("") }
    val signupState = rememberSaveable { mutableStateOf(false) }

    // Код из ссылки-приглашения, пришедший позже, подставляется и включает регистрацию.
    LaunchedEffect(vm.registrationCode) {
        if (vm.registrationCode.isNotEmpty()) {
            inviteState.value = vm.registrationCode
            if (vm.challenge.isEmpty()) signupState.value = true
        }
    }

    val signup = signupState.value
    val password = passwordState.value
    val creating = signup || vm.challenge == "create"
    val canSubmit = !vm.busy && if (creating) {
        password.length >= 8 && repeatState.value == password && inviteState.value.isNotBlank() &&
            (!signup || (emailLike(emailState.value) && nameState.value.isNotBlank()))
    } else {
        password.isNotEmpty()
    }
    val submit: () -> Unit = {
        if (canSubmit) {
            focus.clearFocus()
            when {
                signup -> vm.register(emailState.value, nameState.value, password, inviteState.value)
                vm.challenge == "create" -> vm.createPassword(password, inviteState.value)
                else -> vm.signIn(password)
            }
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        ) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "Privetor",
                        color = palette.textPrimary,
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Звонки по почте, без номера",
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (vm.confirmation.isNotEmpty()) {
                item { ConfirmationCard(vm) }
            } else {
                item {
                    LoginScreenItem(
                        model = vm,
                        emailState = emailState,
                        focus = focus,
                        nameState = nameState,
                        creating = creating,
                        inviteState = inviteState,
                        repeatState = repeatState,
                        submit = submit,
                        canSubmit = canSubmit,
                        signupState = signupState,
                        passwordState = passwordState,
                    )
                }
                item { LoginScreenToggleItem(vm, signupState).invoke(this) }
            }
        }
    }
}

/** Карточка ввода шестизначного кода из письма. */
@Composable
private fun ConfirmationCard(vm: ConnectedViewModel) {
    val focus = LocalFocusManager.current
    var code by rememberSaveable(vm.confirmation) { mutableStateOf("") }
    val canConfirm = code.length == 6 && !vm.busy
    val confirm = {
        if (canConfirm) {
            focus.clearFocus()
            vm.confirmEmail(code)
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(palette.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Введите код из письма", color = palette.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text("Код отправлен на ${vm.email}", color = palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        EmailCodeField(vm, code, { code = it }, confirm)
        LoginError(vm)
        PillButton(
            text = if (vm.busy) "Подождите…" else "Подтвердить",
            onClick = { confirm() },
            modifier = Modifier.fillMaxWidth(),
            enabled = canConfirm,
        )
        TextButton(
            onClick = vm::cancelLogin,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !vm.busy,
        ) { Text("Отмена") }
    }
}

/** The six-digit code from the email, for sign-up and for the email check. */
@Composable
internal fun EmailCodeField(vm: ConnectedViewModel, code: String, onCode: (String) -> Unit, onDone: () -> Unit) {
    OutlinedTextField(
        value = code,
        onValueChange = { onCode(it.filter(Char::isDigit).take(6)); vm.dismissError() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Код из письма") },
        singleLine = true,
        enabled = !vm.busy,
        shape = FieldShape,
        textStyle = MaterialTheme.typography.bodyLarge.merge(tabularDigits),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}
