/*
 * Renders a lazy-list item that switches a login screen between sign-in and sign-up modes. The
 * shared signup flag picks both the caption and the button label. The click handler calls the view
 * model and then flips that flag. The button is disabled while the view model reports busy.
 */
package app.privetor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoginScreenToggleItem(
    private val vm: ConnectedViewModel,
    private val signup: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = if (signup.value) "Уже есть аккаунт?" else "Впервые в Privetor?",
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedPillButton(
                text = if (signup.value) "Перейти ко входу" else "Создать аккаунт",
                onClick = remember(vm, signup) {
                    {
                        vm.changeEmail()
                        if (signup.value) {
                            vm.clearRegistrationCode()
                        }
                        signup.value = !signup.value
                    }
                },
                enabled = !vm.busy,
            )
        }
    }
}
