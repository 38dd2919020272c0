package app.privetor.android

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

/** Имя контакта: добавление нового контакта или переименование существующего. */
@Composable
fun NameEditorDialog(vm: ConnectedViewModel, person: ServerPerson, onDismiss: () -> Unit) {
    val isContact = vm.contacts.any { it.id == person.id }
    var name by rememberSaveable(person.id) { mutableStateOf(clipName(person.name)) }
    val canSave = name.trim().isNotEmpty() && !vm.busy
    val save = {
        if (canSave) {
            vm.saveContact(person, name)
            onDismiss()
        }
    }

    // Пока форма открыта, ошибки не всплывают поверх неё.
    DisposableEffect(Unit) {
        vm.openForms++
        onDispose { vm.openForms-- }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isContact) "Переименовать" else "Добавить в контакты") },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = clipName(it) },
                label = { Text("Имя") },
                singleLine = true,
                shape = FieldShape,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { save() }),
            )
        },
        confirmButton = { TextButton(onClick = save, enabled = canSave) { Text("Сохранить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
