package app.privetor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Сервер отказал этой версии: дальше можно только обновиться. */
@Composable
fun UpdateRequiredScreen(vm: ConnectedViewModel) {
    LaunchedEffect(Unit) { vm.updates.check(manual = true) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // fillMaxSize before verticalScroll keeps the minimum height, so short content stays centred.
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text(
                UPDATE_REQUIRED,
                color = palette.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Text(
                "Установите новую версию, чтобы продолжить.",
                Modifier.padding(bottom = 12.dp),
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            UpdateRow(vm.updates, inCall = false)
        }
    }
}
