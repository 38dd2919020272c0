/*
 * Draws the app body inside a Scaffold's padding, choosing one screen from the view model's call,
 * session and update flags on each recomposition. Call screens come first: an unreached call, then
 * a live call, then a still-dialling outgoing call replace everything else while showCall is set.
 * Otherwise a Column stacks a status strip and either an update, session, login or splash screen,
 * or the main area with an active-call bar, an update row, the current tab and an optional search
 * overlay. Tab index, search flag, query and the saveable state holder come from the caller, so
 * writes made here are seen by the code that passed them in.
 */
package app.privetor.android

import android.app.KeyguardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own; every value is injected, and the mutable holders are read and written
 * directly by the lambdas built in invoke.
 */
class ConnectedPrivetorAppPaddingContent(
    private val vm: ConnectedViewModel,
    private val pictureInPicture: Boolean,
    private val snackbar: SnackbarHostState,
    private val withPermissions: (Boolean, ((Boolean) -> Unit)) -> Unit,
    private val context: Context,
    private val focus: FocusManager,
    private val tab: MutableIntState,
    private val searching: MutableState<Boolean>,
    private val tabState: SaveableStateHolder,
    private val searchQuery: MutableState<String>,
    private val scanner: () -> Unit,
    private val openSearch: () -> Unit,
) {
    /**
     * The padding is the Scaffold's content padding; only the non-call branch applies it, while
     * the call screens are laid out without it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Огонек звонка выбирается случайно заново только при смене showCall,
        // а не на каждой рекомпозиции.
        val callLight = remember(vm.showCall) { CallLight.random() }

        // The capsule host is shown only when a call is shown and the app is not in
        // picture-in-picture, and it pads only against the top safe-drawing inset.
        if (vm.showCall && !pictureInPicture) {
            CapsuleHost(snackbar, Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)))
        }

        // Copied to a local so that the null check and the later reads of person, video and text
        // all use the same value.
        val unreached = vm.unreached
        // Branch order sets priority: an unreached call wins over a live call, which wins over an
        // outgoing call still being dialled.
        if (vm.signedIn && vm.showCall && unreached != null) {
            // Недозвон: системная страница ожидания с кнопкой «Завершить».
            PendingCallScreen(
                vm = vm,
                person = unreached.person,
                video = unreached.video,
                status = unreached.text,
                cancelLabel = "Завершить",
                ringing = false,
                callLight = callLight,
                onCancel = remember(vm) { vm::endUnreached },
            )
        } else if (vm.signedIn && vm.showCall && vm.call?.terminal == false) {
            // The condition call?.terminal == false holds only when a call exists and is not
            // terminal; a null call falls through to the next branch.
            ConnectedCallScreen(vm, withPermissions, pictureInPicture, callLight)
        } else if (vm.signedIn && vm.showCall && vm.outgoing?.cancelled == false) {
            // Системная страница вызова: звонок ещё набирается (ringing).
            val outgoing = vm.outgoing!!
            // The outgoing value was non-null when cancelled was checked just above, which is what
            // the non-null assertion relies on.
            PendingCallScreen(
                vm = vm,
                person = outgoing.person,
                video = outgoing.video,
                status = "Соединяем…",
                cancelLabel = outgoingEndLabel(null),
                ringing = true,
                callLight = callLight,
                onCancel = remember(vm) { vm::cancelOutgoing },
            )
        } else {
        // Applying padding and then consuming it means safeDrawing only adds whatever inset the
        // Scaffold did not already cover.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                // отступы Scaffold помечаются использованными, чтобы safeDrawing не добавил их второй раз
                .consumeWindowInsets(padding)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            StatusStrip(vm)
            // A required update beats every other state, including being signed in; next, a
            // signed-out user who is restoring or recovering a session sees the session screen
            // rather than the login form.
            if (vm.updateRequired) {
                UpdateRequiredScreen(vm)
            } else if (!vm.signedIn && (vm.restoring || vm.sessionRecovery)) {
                SessionScreen(vm)
            } else if (!vm.signedIn) {
                LoginScreen(vm)
            } else if (vm.notificationOpening && !vm.showCall && context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true) {
                // Открытие из уведомления при заблокированном экране: вместо главного экрана — заставка.
                SessionScreen(vm, forceSplash = true)
            } else {
                // Бар активного звонка: нажатие принимает звонок через запрос разрешений.
                vm.call?.takeIf { !it.terminal }?.let { actCall ->
                    val acceptAndOpen = remember(withPermissions, vm, actCall) { { withPermissions(false) { notifEnabled ->
                        vm.silenceIncoming()
                        // The accept uses the id captured when the lambda was remembered; a new
                        // call object yields a new lambda because actCall is a remember key.
                        vm.acceptCall(notifEnabled, actCall.id)
                    } } }
                    ActiveCallBar(vm, actCall, acceptAndOpen)
                }
                // Строка «Доступно обновление»: вне вкладки профиля, без активного звонка и не во время поиска;
                // нажатие открывает профиль.
                vm.updates.release?.takeIf { tab.intValue != 2 && (vm.call?.terminal ?: true) && !searching.value }?.let {
                    // The guard vm.call?.terminal ?: true is true both when there is no call and
                    // when the call has ended, so the row never appears beside the active-call
                    // bar.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(
                                onClickLabel = "Открыть профиль",
                                role = Role.Button,
                                onClick = remember(focus, tab) { { focus.clearFocus(); tab.intValue = 2 } },
                            )
                            .heightIn(min = 48.dp).padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Small accent-coloured dot marking the update notice.
                        Box(Modifier.size(6.dp).clip(CircleShape).background(palette.accent))
                        Text("Доступно обновление", color = palette.accent, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Remembered on withPermissions and vm so that the tab content and the search
                // screen both get the same lambda instance across recompositions.
                val placeCall = remember(withPermissions, vm) {
                    { p: ServerPerson, video: Boolean ->
                        withPermissions(video) { notifEnabled ->
                            vm.startCall(p, video, notifEnabled)
                        }
                        // Ends the lambda with Unit so its type stays (ServerPerson, Boolean) ->
                        // Unit.
                        Unit
                    }
                }
                // Weight 1 gives this box all the column height left after the strip and the
                // optional bars.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The key joins userId and tab index, so each user and tab pair keeps its own
                    // saved state; for example, user 7 on tab 2 uses "7-2" and never sees another
                    // user's scroll or inputs.
                    tabState.SaveableStateProvider("${vm.userId}-${tab.intValue}") {
                        ConnectedPrivetorAppTabContent(vm, openSearch, scanner, placeCall, tab)
                    }
                    // Поиск людей поверх содержимого вкладки.
                    if (searching.value) {
                        // Drawn after the tab content in the same Box, so it lies on top while the
                        // tab underneath stays composed and keeps its state.
                        PeopleSearchScreen(
                            vm = vm,
                            query = searchQuery.value,
                            onQueryChange = remember(searchQuery) { { value: String -> searchQuery.value = value } },
                            onClose = remember(searching) { { searching.value = false } },
                            onCall = placeCall,
                            onScan = scanner,
                        )
                    }
                }
            }
        }
        }
    }
}
