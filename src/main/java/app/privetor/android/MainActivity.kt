package app.privetor.android

import android.Manifest
import android.app.PictureInPictureParams
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch

/** The app's one screen: the root composable over [ConnectedViewModel]. */
class MainActivity : ComponentActivity() {
    private val vm: ConnectedViewModel by viewModels()
    private var pictureInPicture by mutableStateOf(false)
    private var granted: ((Map<String, Boolean>) -> Unit)? = null
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted?.invoke(result)
        granted = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) handle(intent)
        setContent { PrivetorTheme(vm.theme) { ConnectedPrivetorApp() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** A deep link opens a contact or fills an invitation; a call notification opens its call. */
    private fun handle(intent: Intent?) {
        intent?.dataString?.let(vm::openLink)
        intent?.getStringExtra("callId")?.let { vm.openNotificationCall(NotificationCallRequest(it)) }
    }

    private fun has(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks for the microphone, the camera for video and notifications, then goes on if the call can work. */
    private fun withPermissions(video: Boolean, then: (Boolean) -> Unit) {
        val wanted = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA.takeIf { video },
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 },
        )
        val notifications = { Build.VERSION.SDK_INT < 33 || has(Manifest.permission.POST_NOTIFICATIONS) }
        val missing = wanted.filterNot(::has)
        if (missing.isEmpty()) return then(true)
        granted = { _ ->
            if (has(Manifest.permission.RECORD_AUDIO) && (!video || has(Manifest.permission.CAMERA))) then(notifications())
            else vm.refuseAccess()
        }
        permissions.launch(missing.toTypedArray())
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (vm.showCall && vm.call?.media == "video" && vm.call?.terminal == false) {
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pictureInPicture = isInPictureInPictureMode
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A volume key silences a ringing incoming call.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            vm.call?.takeIf { it.state == "ringing" && it.calleeId == vm.userId }?.let { vm.silenced.tryEmit(it.id) }
        }
        return super.onKeyDown(keyCode, event)
    }

    @Composable
    private fun ConnectedPrivetorApp() {
        val snackbar = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        val tab = rememberSaveable { mutableIntStateOf(0) }
        val searching = rememberSaveable { mutableStateOf(false) }
        val searchQuery = rememberSaveable { mutableStateOf("") }
        var pasting by rememberSaveable { mutableStateOf(false) }
        val tabState = rememberSaveableStateHolder()
        val focus = LocalFocusManager.current
        val view = LocalView.current
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val talkBack = getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true

        LaunchedEffect(Unit) { vm.haptics.collect(HapticFlowCollector(view)) }
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vm.refresh()
                    vm.updates.check()
                }
            }
            lifecycle.addObserver(observer)
            LifecycleObserverDisposable(lifecycle, observer)
        }
        LaunchedEffect(vm.signedIn) {
            if (vm.signedIn && vm.firstAccessAsk() && Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)) {
                permissions.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            }
        }
        LaunchedEffect(vm.notice, vm.openCards) {
            if (vm.openCards == 0) vm.notice?.let {
                vm.dismissNotice()
                scope.launch { snackbar.showSuccessCapsule(it, talkBack) }
            }
        }
        LaunchedEffect(vm.error, vm.openCards, vm.openForms, vm.signedIn) {
            if (vm.signedIn && vm.openCards == 0 && vm.openForms == 0) vm.error?.let {
                vm.dismissError()
                scope.launch { snackbar.showErrorCapsule(it, talkBack) }
            }
        }
        if (pasting) {
            var link by remember {
                mutableStateOf(getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty())
            }
            AlertDialog(
                onDismissRequest = { pasting = false },
                title = { Text("Ссылка на контакт") },
                text = { OutlinedTextField(link, { link = it.trim() }, label = { Text("Ссылка или код") }, singleLine = true, shape = FieldShape) },
                confirmButton = { TextButton(onClick = { pasting = false; vm.openLink(link) }, enabled = link.isNotEmpty()) { Text("Открыть") } },
                dismissButton = { TextButton(onClick = { pasting = false }) { Text("Отмена") } },
            )
        }
        val content = remember(vm, pictureInPicture) {
            ConnectedPrivetorAppPaddingContent(
                vm, pictureInPicture, snackbar, ::withPermissions, this, focus, tab, searching, tabState, searchQuery,
                scanner = { pasting = true }, openSearch = { searching.value = true },
            )
        }
        Scaffold(
            snackbarHost = { if (!vm.showCall) CapsuleHost(snackbar) },
            bottomBar = {
                if (vm.signedIn && !vm.showCall && !vm.updateRequired && !pictureInPicture) NavigationBar {
                    listOf("История" to Icons.Rounded.History, "Контакты" to Icons.Rounded.People, "Профиль" to Icons.Rounded.AccountCircle)
                        .forEachIndexed { index, (label, icon) ->
                            NavigationBarItem(
                                selected = tab.intValue == index,
                                onClick = { focus.clearFocus(); searching.value = false; tab.intValue = index },
                                icon = {
                                    val missed = if (index == 0) vm.missedCount else 0
                                    BadgedBox(badge = { if (missed > 0) Badge { Text("$missed") } }) { Icon(icon, contentDescription = null) }
                                },
                                label = { Text(label) },
                            )
                        }
                }
            },
        ) { padding -> content(padding) }
    }
}
