/*
 * Renders the login or signup card as one lazy-list item. Its layout depends on whether the view
 * model's challenge is empty and on the signup and creating flags. With no challenge, the user
 * types an email (plus a name in signup) and requests entry. Once a challenge exists, the email
 * becomes read-only text with an edit button and the password fields appear. All input lives in
 * MutableState holders owned by the caller, and the caller also decides canSubmit and what submit
 * does.
 */
package app.privetor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Card with the login / signup form shown as a lazy list item of the login screen.
@Composable
internal fun LazyItemScope.LoginScreenItem(
  model: ConnectedViewModel,
  emailState: MutableState<String>,
  focus: FocusManager,
  nameState: MutableState<String>,
  creating: Boolean,
  inviteState: MutableState<String>,
  repeatState: MutableState<String>,
  submit: () -> Unit,
  canSubmit: Boolean,
  signupState: MutableState<Boolean>,
  passwordState: MutableState<String>,
) {
  // Delegated vars read and write the caller's state holders, so typed text survives recomposition
  // and is what submit later sees.
  var email by emailState
  var name by nameState
  var invite by inviteState
  var repeated by repeatState
  var password by passwordState
  // Only read here: nothing in this card changes signup mode.
  val signup by signupState
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(28.dp))
      .background(palette.surface)
      .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    // An empty challenge means the email step is still open, so the email is editable.
    if (model.challenge.isEmpty()) {
      // Input is cut to 254 characters, and any shown error is dismissed on each keystroke.
      OutlinedTextField(
        value = email,
        onValueChange = { email = it.take(254); model.dismissError() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Почта") },
        singleLine = true,
        enabled = !model.busy,
        shape = FieldShape,
        keyboardOptions = KeyboardOptions(
          keyboardType = KeyboardType.Email,
          imeAction = if (signup) ImeAction.Next else ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
          onDone = {
            if (!model.busy && emailLike(email)) {
              // The Done action repeats the button's guard. In signup the IME action is Next, so
              // this handler does not fire from that key.
              focus.clearFocus()
              model.requestEntry(email)
            }
          },
        ),
      )
      // The name field exists only in signup mode and is clipped by clipName.
      if (signup) {
        OutlinedTextField(
          value = name,
          onValueChange = { name = clipName(it); model.dismissError() },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Имя") },
          singleLine = true,
          enabled = !model.busy,
          shape = FieldShape,
        )
      }
      // In signup this condition makes the password block below true as well, so its LoginError
      // shows instead. Skipping it here avoids showing the error twice.
      if (!signup) {
        LoginError(model)
      }
      if (!signup) {
        PillButton(
          text = if (model.busy) "Подождите…" else "Продолжить",
          modifier = Modifier.fillMaxWidth(),
          enabled = !model.busy && emailLike(email),
          onClick = { focus.clearFocus(); model.requestEntry(email) },
        )
      }
    } else {
      // With a challenge pending, the address comes from model.email rather than the local field.
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          Text(
            text = "Почта",
            style = MaterialTheme.typography.labelMedium,
            color = palette.textSecondary,
          )
          Text(
            text = model.email,
            style = MaterialTheme.typography.bodyLarge,
          )
        }
        // Before changeEmail, the local email is reset to model.email, so the reopened field
        // starts with the address that was used.
        TonalIconButton(
          icon = Icons.Rounded.Edit,
          contentDescription = "Изменить почту",
          enabled = !model.busy,
          onClick = { email = model.email; model.changeEmail() },
        )
      }
    }
    // Signup shows this block even before a challenge exists, while login waits for one.
    if (signup || model.challenge.isNotEmpty()) {
      if (creating) {
        // The invite code is trimmed and capped at 512 characters. Its helper text differs between
        // signup and a challenge-driven creation.
        OutlinedTextField(
          value = invite,
          onValueChange = { invite = it.trim().take(512); model.dismissError() },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Код приглашения") },
          supportingText = { Text(if (signup) "Код нужен для регистрации" else "Код из приглашения") },
          singleLine = true,
          enabled = !model.busy,
          shape = FieldShape,
        )
      }
      Column(modifier = Modifier.fillMaxWidth()) {
        // Password is capped at 128 characters. When creating, Next moves on to the repeat field
        // instead of submitting.
        PasswordField(
          value = password,
          onValueChange = { password = it.take(128); model.dismissError() },
          label = if (creating) "Придумайте пароль" else "Пароль",
          enabled = !model.busy,
          imeAction = if (creating) ImeAction.Next else ImeAction.Done,
          onDone = submit,
        )
        // Cancel appears only when entering an existing password.
        if (!creating) {
          TextButton(
            modifier = Modifier.align(Alignment.End),
            enabled = !model.busy,
            onClick = model::cancelLogin,
          ) { Text("Отмена") }
        }
      }
      if (creating) {
        // Flags a mismatch only once something is typed, so an empty repeat field shows no error.
        PasswordField(
          value = repeated,
          onValueChange = { repeated = it.take(128); model.dismissError() },
          label = "Повторите пароль",
          enabled = !model.busy,
          imeAction = ImeAction.Done,
          onDone = submit,
          isError = repeated.isNotEmpty() && repeated != password,
        )
        PasswordHint(password, repeated)
      }
      LoginError(model)
      // Label cases are checked in order. For example, busy wins over everything, and signup with
      // creating both true shows "Подтвердить почту". Enabling relies entirely on the caller's
      // canSubmit.
      PillButton(
        text = when {
          model.busy -> "Подождите…"
          signup -> "Подтвердить почту"
          creating -> "Создать пароль и войти"
          else -> "Войти"
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canSubmit,
        onClick = submit,
      )
    }
  }
}
