/*
 * Draws one call-history row: an arrow for the call's direction, the outcome text taking all spare
 * width, then the call's short date. A missed call turns both the arrow and the outcome text to
 * the destructive colour, while the date keeps the secondary colour.
 */
package app.privetor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMade
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CallRowContent(call: ServerCall, vm: ConnectedViewModel, missed: Boolean) {
    // Direction comes from who placed the call: the outgoing arrow when the caller is the
    // signed-in account, the incoming arrow for any other caller.
    val mine = call.callerId == vm.userId
    RowIcon(
        if (mine) Icons.AutoMirrored.Rounded.CallMade else Icons.AutoMirrored.Rounded.CallReceived,
        if (missed) palette.destructive else palette.textSecondaryOnSoft)
    // The weight of 1 lets the outcome take the leftover width, so the date always sits at the
    // row's end.
    Text(outcome(call, vm.userId), Modifier.weight(1f),
        if (missed) palette.destructive else palette.textPrimary,
        // Tabular digits keep numerals aligned from row to row.
        style = MaterialTheme.typography.bodyLarge.merge(tabularDigits))
    Text(callShortDate(call.createdAt), Modifier.padding(end = 10.dp),
        palette.textSecondaryOnSoft, style = MaterialTheme.typography.bodyMedium.merge(tabularDigits))
}
