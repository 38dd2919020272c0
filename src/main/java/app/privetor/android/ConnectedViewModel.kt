/*
 * Holds the whole app's session, list, call and media state as Compose snapshot state, and turns
 * screen actions into server requests. The constructor wires network callbacks and the runtime's
 * call, sign-out, hang-up and silence flows to collector objects, then restores a saved session.
 * Signing in or restoring goes through enter, which starts one session job: a list refresh loop
 * woken by pollWake or once a minute, and a long-poll feed whose call updates all pass through
 * applyCall. An outgoing call lives in outgoing until the server reports it connected, then moves
 * to call and joins media. joinMedia and connect run the key exchange and open an encrypted room,
 * whose event collector and sync loop call back into the suspend media helpers at the end. finish,
 * endSession and onCleared drop the room through leaveMedia.
 */
package app.privetor.android

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.privetor.android.requestEntry as requestEntrySuspend
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

internal const val UPDATE_REQUIRED = "Эта версия Privetor устарела"

/**
 * startCall passes START_RETRIES + 1, that is 3, to retryTemporary, and joinMedia gives up once
 * connect has failed a third time.
 */
private const val START_RETRIES = 2
/**
 * The media status while a call's media is joined again or its failing tracks are subscribed anew.
 */
internal const val RESTORING = "Восстанавливаем связь…"
/**
 * Preference flag read and set by firstAccessAsk.
 */
private const val ACCESS_ASKED = "signInAccessAsked"
/**
 * Preference key holding the createdAt of the newest history entry when the history was last
 * marked seen.
 */
private const val MISSED_SEEN = "missedSeenAt"

@Volatile
private var mediaWarm = false

/**
 * Used by syncCameraSide to compare and switch the local camera's position.
 */
private fun cameraSide(front: Boolean) = if (front) CameraPosition.FRONT else CameraPosition.BACK

/** An outgoing call from the tap until it connects; [call] once the server made it. */
data class OutgoingCall(val person: ServerPerson, val video: Boolean, val cancelled: Boolean = false, val call: ServerCall? = null)

/** An outgoing call that ended without reaching the person, with the text to show. */
data class UnreachedCall(val person: ServerPerson, val video: Boolean, val text: String)

/** The email last used for each account on each server. */
class LocalCache(context: Context) {
    /**
     * Each entry's key joins server and account id with "|", so each pair holds one email and
     * remember overwrites the last one.
     */
    private val prefs = context.getSharedPreferences("privetor_cache", Context.MODE_PRIVATE)

    fun email(server: String, owner: String): String? = prefs.getString("$server|$owner", null)

    fun remember(server: String, owner: String, email: String) = prefs.edit().putString("$server|$owner", email).apply()
}

/** Whether the phone is held to the ear during a call. */
class Proximity {
    /**
     * Snapshot state, so composables that read it redraw when update changes it; only update can
     * write it.
     */
    var near by mutableStateOf(false)
        private set

    fun update(value: Boolean) {
        near = value
    }
}

/** Own tracks whose encryption reported OK; only those are let out. */
class OwnGate {
    /**
     * Every access holds the set's own lock, so adding, checking and clearing never interleave.
     */
    private val ok = mutableSetOf<String>()

    /**
     * Returns true only when the sid was not yet in the set.
     */
    fun ok(sid: String) = synchronized(ok) { ok.add(sid) }

    fun allows(sid: String) = synchronized(ok) { sid in ok }

    fun clear() = synchronized(ok) { ok.clear() }
}

/** The key exchange of the current call. */
class CallEncryption {
    /**
     * Set by connect and cleared by leaveMedia; while it is null peerIdentity is null too, and
     * updateEncryptionReady then keeps encryption not ready.
     */
    var handshake: E2eeHandshake? = null
    val peerIdentity get() = handshake?.peerIdentity
}

/** Remote tracks that fail to decrypt, since when; a track failing too long is resubscribed. */
class FrameRecovery {
    /**
     * Track sid to the elapsed time of its first failure; putIfAbsent in failed keeps that
     * earliest time, so repeated failures don't restart the clock.
     */
    private val failing = mutableMapOf<String, Long>()

    /**
     * The same as healthy: the track's failure record is dropped.
     */
    fun peerAudioOk(sid: String) = healthy(sid)

    fun healthy(sid: String) = synchronized(failing) { failing.remove(sid) }

    fun failed(trackSid: String, at: Long) = synchronized(failing) { failing.putIfAbsent(trackSid, at) }

    /**
     * A track counts as stale after 3 s of failing: failed at 10_000, it is stale at now = 13_000
     * (3_000 ≥ 3_000) but not at 12_999. A copied set is returned so callers use it outside the
     * lock.
     */
    fun stale(now: Long) = synchronized(failing) { failing.filterValues { now - it >= 3_000 }.keys.toSet() }

    fun clear() = synchronized(failing) { failing.clear() }
}

/**
 * viewModelScope cancels every coroutine launched here when the model is cleared; onCleared then
 * drops the room and any tone still playing.
 */
class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application
    val api = PrivetorRuntime.api(application)
    val settings = DeviceSettings(application)
    /**
     * Origin against which contactToken and registrationInvite accept web links.
     */
    val links: String = BuildConfig.LINK_BASE_URL
    /**
     * Server key under which LocalCache files the email of each account.
     */
    val server = "https://api.dev.example"
    val localCache = LocalCache(application)
    val connectivity: ConnectivityManager = application.getSystemService(ConnectivityManager::class.java)
    val updates = AppUpdates(application, viewModelScope)
    /**
     * Settings file for theme, connecting sound, the last user, the missed-call mark and the
     * access flag.
     */
    private val prefs = application.getSharedPreferences("privetor_settings", Context.MODE_PRIVATE)
    private val identity = DeviceIdentity()
    /**
     * Vault that createE2eeHandshake receives and that connect reads and writes.
     */
    private val keys = SessionVault(application, "privetor_e2ee")

    // Session and account
    var userId by mutableStateOf("")
        private set
    var signedIn by mutableStateOf(false)
        private set
    var restoring by mutableStateOf(false)
        private set
    /**
     * True while restore is retrying after a temporary failure; cleared when restore ends either
     * way.
     */
    var sessionRecovery by mutableStateOf(false)
        private set
    /**
     * Set by report when the server refuses this app version; nothing shown here resets it.
     */
    var updateRequired by mutableStateOf(false)
        private set
    var notificationOpening by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    var email by mutableStateOf("")
        private set
    var challenge by mutableStateOf("")
        private set
    /** The email challenge waiting for its code, and what it is for ("signup" or "verify"). */
    var confirmation by mutableStateOf("")
        private set
    /**
     * A plain field, not snapshot state, so reading it in composition does not redraw when it
     * changes.
     */
    var confirmationPurpose = ""
        private set
    var registrationCode by mutableStateOf("")
        private set
    var name by mutableStateOf("")
        private set
    var publicId by mutableStateOf("")
        private set
    var emailVerified by mutableStateOf(false)
        private set
    var onlyContacts by mutableStateOf(false)
        private set
    var contactLink by mutableStateOf("")
        private set
    var invitation by mutableStateOf<String?>(null)
        private set
    var deleteFailure by mutableStateOf<String?>(null)
        private set
    /**
     * Starts from the stored choice, on when none was stored.
     */
    var connectingSound by mutableStateOf(prefs.getBoolean("connectingSound", true))
        private set
    /**
     * An empty or unknown stored name makes valueOf throw, and runCatching then falls back to
     * SYSTEM.
     */
    var theme by mutableStateOf(runCatching { AppTheme.valueOf(prefs.getString("theme", "")!!) }.getOrDefault(AppTheme.SYSTEM))
        private set
    var accessRefused by mutableStateOf(false)
        private set
    /**
     * Public counters written from outside this class; nothing shown here reads them.
     */
    var openForms by mutableStateOf(0)
    var openCards by mutableStateOf(0)

    // Network
    var networkState by mutableStateOf(true)
    /**
     * Reads networkState as it stands.
     */
    val networkUsable get() = networkState
    var offline by mutableStateOf(false)

    // Lists
    var contacts by mutableStateOf(emptyList<ServerPerson>())
        private set
    var blocks by mutableStateOf(emptyList<ServerPerson>())
        private set
    var history by mutableStateOf(emptyList<ServerCall>())
        private set
    var listsLoaded by mutableStateOf(false)
        private set
    /**
     * Wall-clock time of the last full list load; nextRefresh counts the next one from it.
     */
    var listsRefreshedAt = 0L
    /**
     * Conflated, so any number of wake requests before the list loop takes one collapse into a
     * single wake, and trySend never suspends.
     */
    val pollWake = Channel<Unit>(Channel.CONFLATED)
    /** People found by the last search; null before any search. */
    var found by mutableStateOf<List<ServerPerson>?>(null)
        private set
    /** A contact link that came while the session was being restored; it opens once it is. */
    private var pendingLink: String? = null
    /** A person's card that a link or a search asked to open. */
    var openCard by mutableStateOf<String?>(null)
    /**
     * Compared with createdAt by string order in missedCount and markMissedSeen; empty before
     * anything was marked seen.
     */
    var missedSeenAt by mutableStateOf(prefs.getString(MISSED_SEEN, "").orEmpty())
        private set

    // Calls
    var call by mutableStateOf<ServerCall?>(null)
        private set
    var showCall by mutableStateOf(false)
        private set
    var outgoing by mutableStateOf<OutgoingCall?>(null)
        private set
    var unreached by mutableStateOf<UnreachedCall?>(null)
        private set
    /**
     * The tone ringWhileOutgoing last chose; play only restarts sound when the next choice
     * differs.
     */
    var tone by mutableStateOf<RingingTone?>(null)
        private set
    var incomingSilenced by mutableStateOf(false)
    /** The call this device is ending. */
    var ending: String? = null
        private set
    /**
     * One slot of buffer lets tryEmit succeed without suspending while the collector is busy.
     */
    val silenced = MutableSharedFlow<String?>(extraBufferCapacity = 1)
    /**
     * feel uses tryEmit, so a haptic is lost when four are already waiting or when no collector is
     * subscribed.
     */
    val haptics = MutableSharedFlow<Haptic>(extraBufferCapacity = 4)
    val proximity = Proximity()

    // Media
    var room by mutableStateOf<Room?>(null)
        private set
    val ownGate = OwnGate()
    val encryption = CallEncryption()
    val frameRecovery = FrameRecovery()
    var encryptionReady by mutableStateOf(false)
    /**
     * Sids already subscribed; subscribeEncrypted subscribes each sid only once, and
     * samplePeerAudio removes a sid to allow a fresh subscription.
     */
    val subscriptions = mutableSetOf<String>()
    /**
     * Empty while there is nothing to tell about the media.
     */
    var mediaStatus by mutableStateOf("")
    /** A call whose media is being joined again; it keeps its own status. */
    var returningCall: String? = null
        private set
    var microphoneOn by mutableStateOf(true)
        private set
    var cameraOn by mutableStateOf(false)
        private set
    var frontCamera by mutableStateOf(true)
        private set
    var remoteVideo by mutableStateOf<VideoTrack?>(null)
        private set
    var localVideo by mutableStateOf<VideoTrack?>(null)
        private set
    var audioRoutes by mutableStateOf(emptyList<AudioDevice>())
        private set
    var audioRoute by mutableStateOf<AudioDevice?>(null)
        private set
    /**
     * The user's explicit audio pick; watchAudioStep re-applies it while available and may replace
     * or clear it.
     */
    var requestedAudio: AudioDevice? = null
    /**
     * Devices seen by watchAudioStep and still present; it removes the ones that vanish.
     */
    var knownAudio: Set<AudioDevice> = emptySet()

    /**
     * Owns the list loop and the feed; cancelled and replaced on each enter.
     */
    private var session: Job? = null
    /**
     * The coroutine creating an outgoing call; cancelOutgoing and endSession cancel it.
     */
    private var starting: Job? = null
    /**
     * The join-and-retry coroutine of the current call's media.
     */
    private var media: Job? = null
    /**
     * Elapsed time when the server first reported the outgoing call received; 0 means not yet.
     */
    private var deliveredAt = 0L
    /**
     * The generator now sounding; play stops and releases it before starting another.
     */
    private var tones: ToneGenerator? = null

    init {
        // Hook the API calls with its offline reachability, applied through applyReachedOffline.
        api.reached = { applyReachedOffline(it) }
        // A failure to register leaves the model without network callbacks rather than failing
        // construction.
        runCatching {
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    NetworkAvailableAction(this@ConnectedViewModel).run()
                    // A network coming back wakes the list loop at once instead of waiting out its
                    // minute.
                    pollWake.trySend(Unit)
                }

                override fun onLost(network: Network) = NetworkLostAction(this@ConnectedViewModel, network).run()
            })
        }
        viewModelScope.launch { PrivetorRuntime.callUpdates.collect(CallUpdateCollector(this@ConnectedViewModel)) }
        viewModelScope.launch { PrivetorRuntime.signedOutElsewhere.collect(SessionFailureCollector(this@ConnectedViewModel)) }
        viewModelScope.launch { CallForegroundService.hangups.collect(EndCallCollector(this@ConnectedViewModel)) }
        viewModelScope.launch { silenced.collect(IncomingSilenceCollector(this@ConnectedViewModel)) }
        viewModelScope.launch {
            // Emits each time the value changes: true while a call that is ringing for this
            // account has not been silenced.
            snapshotFlow { call?.let { it.state == "ringing" && it.calleeId == userId } == true && !incomingSilenced }
                .collect(AttentionHapticCollector(this@ConnectedViewModel))
        }
        updates.check()
        // A stored session is restored; with none, a replaced-user marker means another device's
        // sign-in ended this one, so its message is shown.
        if (api.hasSession) restore()
        else if (app.getSharedPreferences("privetor_connection", Context.MODE_PRIVATE).contains(PrivetorRuntime.REPLACED_USER)) {
            error = replacedMessage(null)
        }
    }

    // ── Messages ────────────────────────────────────────────────────────────

    @JvmName("showError")
    fun setError(text: String) {
        error = text
    }

    @JvmName("applyOffline")
    fun setOffline(value: Boolean) {
        offline = value
    }

    fun dismissError() {
        error = null
    }

    fun dismissNotice() {
        notice = null
    }

    fun feel(haptic: Haptic) {
        // Goes through the haptics flow, subject to its four-slot buffer.
        haptics.tryEmit(haptic)
    }

    /** Shows what went wrong; a session that is over ends here, a refused version blocks the app. */
    fun report(failure: Throwable) {
        if (failure is ApiFailure && failure.sessionOver) {
            // The stored session is cleared before the state reset in endSession.
            api.clearSession()
            endSession(
                if (failure.message == "replaced" || failure.reason == "replaced") replacedMessage(failure.device)
                else "Сеанс завершён, войдите снова",
            )
        } else if (failure is ApiFailure && failure.code == "update_required") {
            updateRequired = true
        } else {
            setError(messageFor(failure))
        }
    }

    /** Names the replacing device where known; the account-replaced marker is read once, then cleared. */
    private fun replacedMessage(device: String?): String {
        // With device "X" the text ends in ": X"; when the device is null both here and in the
        // marker, or empty, nothing is added.
        val marker = app.getSharedPreferences("privetor_connection", Context.MODE_PRIVATE)
        val by = device ?: marker.getString(PrivetorRuntime.REPLACED_BY, null)
        // Both marker entries are removed whatever the outcome, so the message comes once.
        marker.edit().remove(PrivetorRuntime.REPLACED_USER).remove(PrivetorRuntime.REPLACED_BY).apply()
        return "Выполнен вход на другом устройстве" + by?.takeIf(String::isNotEmpty)?.let { ": $it" }.orEmpty()
    }

    /**
     * A null code means the failure was no ApiFailure at all, such as a network exception, and is
     * shown as no connection; codes not listed get the generic text.
     */
    private fun messageFor(failure: Throwable) = when ((failure as? ApiFailure)?.code) {
        null -> "Нет связи с сервером"
        "wrong_password" -> "Неверный пароль"
        "invalid_code" -> "Неверный код"
        "not_found" -> "Аккаунт не найден"
        "conflict" -> "Эта почта уже занята"
        "rate_limited" -> "Слишком много попыток, подождите"
        "invalid_request" -> "Проверьте введённые данные"
        "forbidden", "blocked" -> "Действие недоступно"
        else -> "Что-то пошло не так"
    }

    /** Runs one user action: busy while it lasts, its failure reported. */
    private fun act(block: suspend () -> Unit) = viewModelScope.launch {
        busy = true
        try {
            block()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            report(failure)
        } finally {
            busy = false
        }
    }

    // ── Sign-in, sign-up and the session ───────────────────────────────────

    @JvmName("acceptEmail")
    fun setEmail(value: String) {
        email = value
    }

    @JvmName("acceptChallenge")
    fun setChallenge(mode: String) {
        challenge = mode
    }

    fun requestEntry(value: String) {
        // The alias keeps the suspend helper of the same name apart from this method.
        act { requestEntrySuspend(value) }
    }

    fun signIn(password: String) = act {
        // The reply's session goes through signedInWith; a wrong password or unknown account
        // surfaces through report and messageFor.
        signedInWith(
            api.request(
                "/v1/auth/email/login",
                JSONObject().put("email", email).put("password", password).put("deviceId", settings.deviceId),
                authenticated = false,
            ),
        )
    }

    /** First password of an account that has none, with the code of its invitation. */
    fun createPassword(password: String, invite: String) = act {
        // registrationInvite turns a link or a bare code into the code, so " abc234 " becomes
        // "ABC234"; text it can't read is sent trimmed as typed.
        signedInWith(
            api.request(
                "/v1/auth/email/password",
                JSONObject().put("email", email).put("password", password).put("deviceId", settings.deviceId)
                    .put("inviteCode", registrationInvite(invite, links) ?: invite.trim()),
                authenticated = false,
            ),
        )
    }

    fun register(value: String, displayName: String, password: String, inviteCode: String) =
        act { registerAccount(value, displayName, password, inviteCode) }

    /** The server sent a code to [email]; it is asked for before [purpose] completes. */
    fun acceptEmailChallenge(result: JSONObject, purpose: String) {
        // getString throws when the reply has no challengeId; the act around each shown caller
        // reports that.
        confirmation = result.getString("challengeId")
        confirmationPurpose = purpose
        // Names the address from the reply, or the email typed when the reply has none.
        notice = "Код отправлен на ${result.optString("email", email)}"
    }

    fun confirmEmail(code: String) = act {
        val result = api.request(
            "/v1/auth/email/confirm",
            JSONObject().put("challengeId", confirmation).put("code", code.trim()).put("deviceId", settings.deviceId),
            authenticated = false,
        )
        // Cleared only after the server accepted the code, so a failed attempt keeps the challenge
        // for another try.
        confirmation = ""
        // A reply carrying a refreshToken completes a sign-up into a session; any other reply only
        // marks the email verified.
        if (result.has("refreshToken")) signedInWith(result) else {
            emailVerified = result.optBoolean("emailVerified")
            notice = "Почта подтверждена"
        }
    }

    fun cancelLogin() = changeEmail()

    fun changeEmail() {
        challenge = ""
        confirmation = ""
        error = null
    }

    fun clearRegistrationCode() {
        registrationCode = ""
    }

    private suspend fun signedInWith(result: JSONObject) {
        // The session is saved first because enter's profile request goes out without
        // authenticated = false; then the email is remembered under this account and the account
        // becomes lastUser.
        api.saveSession(result)
        localCache.remember(server, result.getString("userId"), email)
        prefs.edit().putString("lastUser", result.getString("userId")).apply()
        enter()
    }

    /** The account whose email the sign-in screen offers. */
    val lastUser get() = prefs.getString("lastUser", "").orEmpty()

    private fun restore() {
        // restoring stays true for every attempt and is cleared in finally.
        restoring = true
        viewModelScope.launch {
            try {
                retryTemporary {
                    try {
                        enter()
                    } catch (failure: Exception) {
                        // A temporary failure raises sessionRecovery and is rethrown so
                        // retryTemporary sees it; the last failure reaches report, which ends a
                        // session that is over.
                        if (failure.temporary) sessionRecovery = true
                        throw failure
                    }
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                report(failure)
            } finally {
                restoring = false
                sessionRecovery = false
            }
        }
    }

    private suspend fun enter() {
        // The profile must load before the account counts as signed in; a failure here leaves
        // signedIn unchanged.
        applyProfile(api.request("/v1/me"))
        userId = api.userId
        challenge = ""
        error = null
        signedIn = true
        // A link held while restoring is searched now that search can run.
        pendingLink?.let { pendingLink = null; search(it) }
        // Any earlier session job is cancelled first, so entering again never leaves two list
        // loops or two feeds.
        session?.cancel()
        session = viewModelScope.launch {
            // Each pass refreshes the lists, then waits until pollWake fires or the next refresh
            // is due, whichever comes first.
            launch { while (isActive) { refreshListsOnce(); withTimeoutOrNull(nextRefresh()) { awaitPollWake() } } }
            launch { feed() }
        }
        // Push registration is queued on every entry.
        PrivetorPush.enqueue(app, "register", "")
        // An end that never reached the server is queued again.
        settings.pendingEnd.takeIf { it.isNotEmpty() }?.let { PrivetorPush.enqueue(app, "end", it) }
    }

    /**
     * Refreshed 50 s ago gives 10_000 ms to wait; refreshed 65 s ago gives a negative value,
     * raised to the 1_000 ms floor.
     */
    private fun nextRefresh() = (listsRefreshedAt + 60_000 - System.currentTimeMillis()).coerceAtLeast(1_000)

    private fun endSession(message: String?) {
        // Loops and any call start stop before the media and state are reset; message becomes the
        // error shown, or none when null.
        session?.cancel()
        starting?.cancel()
        leaveMedia()
        signedIn = false
        userId = ""
        challenge = ""
        confirmation = ""
        contacts = emptyList(); blocks = emptyList(); history = emptyList(); found = null
        listsLoaded = false
        call = null; outgoing = null; unreached = null; showCall = false
        error = message
    }

    fun signOut() {
        // Sign-out goes to the API with the runtime's pending sign-out, and the push worker is
        // told too.
        api.signOut(PrivetorRuntime.pendingSignOut(app))
        PrivetorPush.enqueue(app, "signout", "")
        endSession(null)
    }

    /**
     * Failures go to deleteFailure instead of report, so even a failure saying the session is over
     * does not end the session here.
     */
    fun deleteAccount() {
        deleteFailure = null
        viewModelScope.launch {
            busy = true
            try {
                api.request("/v1/me/delete", JSONObject())
                api.clearSession()
                endSession(null)
                notice = "Аккаунт удалён"
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                deleteFailure = messageFor(failure)
            } finally {
                busy = false
            }
        }
    }

    fun clearDeleteFailure() {
        deleteFailure = null
    }

    /** Asks once per installation for the app's permissions after the first sign-in. */
    fun firstAccessAsk(): Boolean {
        // True only on the first call per installation: the flag is stored before returning true.
        if (prefs.getBoolean(ACCESS_ASKED, false)) return false
        prefs.edit().putBoolean(ACCESS_ASKED, true).apply()
        return true
    }

    // ── Profile ─────────────────────────────────────────────────────────────

    private fun applyProfile(me: JSONObject) {
        // Missing fields read as empty or false, except email, which keeps its current value.
        name = me.optString("name")
        email = me.optString("email", email)
        publicId = me.optString("publicId")
        emailVerified = me.optBoolean("emailVerified")
        onlyContacts = me.optBoolean("onlyContacts")
        contactLink = me.optString("contactLink")
    }

    fun saveProfile(name: String, onlyContacts: Boolean) = act {
        // The server's reply is applied as the new profile.
        applyProfile(api.request("/v1/me", JSONObject().put("name", name.trim()).put("onlyContacts", onlyContacts)))
    }

    fun selectConnectingSound(on: Boolean) {
        connectingSound = on
        prefs.edit().putBoolean("connectingSound", on).apply()
    }

    fun selectTheme(value: AppTheme) {
        theme = value
        prefs.edit().putString("theme", value.name).apply()
    }

    fun openEmailVerification() = act { acceptEmailChallenge(api.request("/v1/me/email/verify", JSONObject()), "verify") }

    fun invite() = act { invitation = api.request("/v1/invitations", JSONObject()).getString("link") }

    fun clearInvitation() {
        invitation = null
    }

    // ── Lists, contacts and search ──────────────────────────────────────────

    internal suspend fun reloadLists() {
        // Requests run one after another; a failure stops before listsLoaded and the timestamp are
        // set.
        applyProfile(api.request("/v1/me"))
        val people = { key: String, reply: JSONObject ->
            reply.getJSONArray(key).let { a -> (0 until a.length()).map { ServerPerson.parse(a.getJSONObject(it)) } }
        }
        contacts = people("contacts", api.request("/v1/contacts"))
        blocks = people("blocks", api.request("/v1/blocks"))
        val calls = api.request("/v1/calls").getJSONArray("calls")
        // A call that fails to parse is skipped, while a bad contact or block entry throws and
        // stops the load.
        history = (0 until calls.length()).mapNotNull { runCatching { ServerCall.parse(calls.getJSONObject(it)) }.getOrNull() }
        listsLoaded = true
        listsRefreshedAt = System.currentTimeMillis()
    }

    fun refresh() {
        // Only wakes the list loop; the load itself runs there.
        pollWake.trySend(Unit)
    }

    /** Missed calls since the history tab was last seen. */
    val missedCount get() = history.count { outcome(it, userId) == "Пропущенный" && it.createdAt > missedSeenAt }

    fun markMissedSeen() {
        // Takes the first history entry's time and stores it only when it is greater, so the mark
        // never moves back.
        history.firstOrNull()?.createdAt?.takeIf { it > missedSeenAt }?.let {
            missedSeenAt = it
            prefs.edit().putString(MISSED_SEEN, it).apply()
        }
    }

    /**
     * Looks in contacts, blocks, the last search and then history for a name; failing all, the
     * account itself or a placeholder person, so a person is always returned.
     */
    fun person(id: String): ServerPerson =
        contacts.firstOrNull { it.id == id } ?: blocks.firstOrNull { it.id == id } ?: found?.firstOrNull { it.id == id }
            ?: history.firstOrNull { it.peer(userId) == id }?.let { ServerPerson(id, it.peerName(userId), "") }
            ?: if (id == userId) ServerPerson(id, name, publicId) else ServerPerson(id, "Неизвестный", "")

    /** Adds [person] to the contacts under [name], or renames the contact. */
    fun saveContact(person: ServerPerson, name: String) = act {
        // clipName cuts the trimmed name to NAME_LIMIT characters at a grapheme boundary.
        api.request("/v1/contacts", JSONObject().put("personId", person.id).put("name", clipName(name.trim())))
        reloadLists()
        notice = "Контакт сохранён"
    }

    fun setFavorite(person: ServerPerson, favorite: Boolean) = act {
        api.request("/v1/contacts/${person.id}/favorite", JSONObject().put("favorite", favorite))
        reloadLists()
    }

    fun removeContact(person: ServerPerson) = act {
        api.request("/v1/contacts/${person.id}/remove", JSONObject())
        reloadLists()
        notice = "${person.name} удалён из контактов"
    }

    fun block(person: ServerPerson, blocked: Boolean) = act {
        api.request("/v1/blocks", JSONObject().put("personId", person.id).put("blocked", blocked))
        reloadLists()
        notice = if (blocked) "${person.name} заблокирован" else "${person.name} разблокирован"
    }

    /** Finds people by public ID, email or contact link; a single match opens its card. */
    fun search(query: String) = act {
        // A contact link gives its token first, then a public ID such as "123 456 789" gives
        // "123456789"; otherwise the trimmed text is sent.
        val text = contactToken(query, links) ?: normalizedPublicId(query) ?: query.trim()
        // Nothing is asked and the previous results stay.
        if (text.isEmpty()) return@act
        val reply = api.request("/v1/people?query=" + java.net.URLEncoder.encode(text, "UTF-8")).getJSONArray("people")
        found = (0 until reply.length()).map { ServerPerson.parse(reply.getJSONObject(it)) }
        // A single match opens that person's card; several, or none, only fill found.
        found?.singleOrNull()?.let { openCard = it.id }
    }

    fun clearSearch() {
        found = null
    }

    /** A scanned, pasted or opened link: a contact link opens that card, an invitation fills the sign-up code. */
    fun openLink(value: String) {
        if (contactToken(value, links) != null) {
            // Signed out and restoring, the link waits in pendingLink for enter; signed out and
            // not restoring, it is dropped.
            if (signedIn) search(value) else if (restoring) pendingLink = value
        } else {
            // Any other link or text that registrationInvite reads fills the sign-up code; the
            // rest is ignored.
            registrationInvite(value, links)?.let { registrationCode = it }
        }
    }

    // ── Calls ───────────────────────────────────────────────────────────────

    fun startCall(person: ServerPerson, video: Boolean, notifEnabled: Boolean) {
        // Refused while a call is live or another outgoing call is pending.
        if (call?.terminal == false || outgoing != null) return
        unreached = null
        outgoing = OutgoingCall(person, video)
        showCall = true
        deliveredAt = 0L
        if (!notifEnabled) notice = "Уведомления выключены: входящие звонки не будут видны"
        // One key per start: stored as pendingStart and sent with every retry of the create
        // request.
        val key = UUID.randomUUID().toString()
        starting = viewModelScope.launch {
            try {
                app.getSharedPreferences("privetor_connection", Context.MODE_PRIVATE).edit().putString("pendingStart", key).apply()
                val body = JSONObject().put("calleeId", person.id).put("media", if (video) "video" else "audio")
                // The reply goes through applyCall, which stores it as outgoing.call and can end
                // it at once if cancelled meanwhile.
                val made = ServerCall.parse(retryTemporary(START_RETRIES + 1) { api.request("/v1/calls", body, key = key) })
                applyCall(made)
                // Plays tones until the outgoing call connects, ends or is cancelled.
                ringWhileOutgoing()
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                // A start that failed closes the call page; a start cancelled through starting
                // throws CancellationException and skips this.
                outgoing = null
                showCall = false
                report(failure)
            }
        }
    }

    private suspend fun ringWhileOutgoing() {
        while (true) {
            // Stops once outgoing is gone, is cancelled or has no server call yet.
            val current = outgoing?.takeIf { !it.cancelled }?.call ?: break
            // Milliseconds since the server first reported the call received, or null before that.
            val delivered = if (deliveredAt == 0L) null else SystemClock.elapsedRealtime() - deliveredAt
            // ringingTone picks the tone from the call and delivery time, checked every 250 ms;
            // play runs only when the choice changes.
            val next = current.ringingTone(current.id, userId, delivered)
            if (next != tone) {
                tone = next
                play(next)
            }
            delay(250)
        }
        tone = null
        // The busy or unreachable tone of an unreached call plays on until its page is closed.
        if (unreached == null) play(null)
    }

    private fun play(value: Any?, millis: Int = -1) {
        // Any sound playing is stopped and released first, so at most one generator exists.
        tones?.runCatching { stopTone(); release() }
        tones = null
        val sound = when (value) {
            // With the connecting sound switched off nothing new starts, though the previous tone
            // was still stopped.
            RingingTone.CONNECTING -> if (connectingSound) ToneGenerator.TONE_SUP_CONFIRM else return
            RingingTone.RINGBACK -> ToneGenerator.TONE_SUP_RINGTONE
            CallTone.busy -> ToneGenerator.TONE_SUP_BUSY
            CallTone.unreachable -> ToneGenerator.TONE_SUP_CONGESTION
            else -> return
        }
        // Volume 80 of the generator's 0 to 100 range; the default millis of -1 plays until
        // stopped; a generator that can't be created leaves silence.
        tones = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply { startTone(sound, millis) } }.getOrNull()
    }

    /** A call state from the feed, a push or a reply: the newest one wins. */
    fun applyCall(value: ServerCall) {
        val out = outgoing
        // An update from this account to the pending callee belongs to the outgoing call, once its
        // id is known only when the id matches.
        if (out != null && value.callerId == userId && value.calleeId == out.person.id && (out.call == null || out.call.id == value.id)) {
            // Versions only move forward: with version 3 stored, another 3 is ignored and 4 is
            // applied.
            if (out.call != null && value.version <= out.call.version) return
            when {
                value.state == "connected" -> {
                    // The call moves from outgoing to call and joins its media.
                    outgoing = null
                    call = value
                    joinMedia(value)
                }
                value.terminal -> {
                    outgoing = null
                    // A call the user cancelled just closes; otherwise unreached may give the text
                    // and tone to show.
                    val miss = if (out.cancelled) null else value.unreached(userId)
                    if (miss == null) showCall = false else {
                        unreached = UnreachedCall(out.person, out.video, miss.first)
                        play(miss.second)
                    }
                }
                else -> {
                    // The first update with receivedAt starts the delivery clock used by
                    // ringWhileOutgoing.
                    if (value.receivedAt != null && deliveredAt == 0L) deliveredAt = SystemClock.elapsedRealtime()
                    outgoing = out.copy(call = value)
                    // Cancelled before the server's call arrived, it is ended now that its id is
                    // known.
                    if (out.cancelled) viewModelScope.launch { end(value) }
                }
            }
            return
        }
        val current = call
        // Non-terminal updates of a call whose end is still pending are dropped, so the ended call
        // does not come back alive.
        if (!shouldApplyCall(current, value) || callEnding(settings.pendingEnd, value) && !value.terminal) return
        // A different call stays out while the current one is live.
        if (current != null && current.id != value.id && !current.terminal) return
        if (current?.id != value.id) {
            // Another call only comes in while it rings for this account.
            if (value.terminal || value.state != "ringing" || value.calleeId != userId) return
            incomingSilenced = false
            // A new ringing call starts LiveKit early, before it is accepted.
            warmMedia()
        }
        call = value
        if (value.terminal) {
            PrivetorPush.cancel(app, value.id)
            // Only a live call that ends here is finished; endedHere tells whether this device
            // sent the end.
            if (current?.terminal == false) finish(value, endedHere = ending == value.id)
        } else if (value.state == "connected" && current?.state != "connected" && showCall) {
            joinMedia(value)
        }
    }

    fun silenceIncoming() {
        incomingSilenced = true
    }

    fun acceptCall(notifEnabled: Boolean, id: String) {
        val current = call?.takeIf { it.id == id && !it.terminal } ?: return
        showCall = true
        // A call already connected is shown again, and joins its media when none is here.
        if (current.state != "ringing") {
            if (current.state == "connected" && room == null && media?.isActive != true) joinMedia(current)
            return
        }
        // Accepting stops the ring and removes the call's notification.
        incomingSilenced = true
        PrivetorPush.cancel(app, id)
        if (!notifEnabled) notice = "Уведомления выключены: входящие звонки не будут видны"
        viewModelScope.launch {
            try {
                // The reply goes through applyCall, which joins media when it says connected and
                // the page is shown.
                applyCall(ServerCall.parse(api.request("/v1/calls/${current.id}/accept", JSONObject())))
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                showCall = false
                report(failure)
            }
        }
    }

    /** The hang-up or decline button. */
    fun hangUp() {
        viewModelScope.launch { endCall() }
    }

    suspend fun endCall() {
        // A live call comes first; otherwise the outgoing call the server already made.
        val current = call?.takeIf { !it.terminal } ?: outgoing?.call
        if (current == null) {
            // With no call known to the server, the start itself is cancelled.
            cancelOutgoing()
            return
        }
        end(current)
    }

    private suspend fun end(current: ServerCall) {
        ending = current.id
        // The pending end is stored before the request and cleared only on success, so enter can
        // queue it again after a failure.
        settings.pendingEnd = current.id
        try {
            val ended = ServerCall.parse(api.request("/v1/calls/${current.id}/end", JSONObject()))
            settings.pendingEnd = ""
            // The server's ended call goes through applyCall, which finishes it.
            applyCall(ended)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            // The worker keeps trying; here the call is over already.
            PrivetorPush.enqueue(app, "end", current.id)
            if (call?.id == current.id) {
                // finish runs while the call still reads as live, then it is marked ended locally.
                finish(current, endedHere = true)
                call = current.copy(state = "ended")
            }
            outgoing = null
            showCall = false
        }
    }

    private fun finish(ended: ServerCall, endedHere: Boolean) {
        // The room goes away and the foreground service stops before the page closes.
        leaveMedia()
        CallForegroundService.stop(app)
        showCall = false
        // The busy tone after the other side hung up stops by itself: nothing else would stop it.
        play(ended.hangupTone(endedHere), 3_000)
        // The list loop wakes so history shows the finished call.
        pollWake.trySend(Unit)
    }

    fun cancelOutgoing() {
        val out = outgoing ?: return
        outgoing = out.copy(cancelled = true)
        showCall = false
        // Without a server call only the start coroutine is cancelled; with one, the call is ended
        // on the server.
        if (out.call == null) {
            starting?.cancel()
            outgoing = null
        } else {
            viewModelScope.launch { end(out.call) }
        }
    }

    fun cancelStart() = cancelOutgoing()

    fun endUnreached() {
        unreached = null
        showCall = false
        // Also stops the busy or unreachable tone left playing for the page.
        play(null)
    }

    fun dismissUnreached() = endUnreached()

    fun refuseAccess() {
        accessRefused = true
    }

    fun dismissAccess() {
        accessRefused = false
    }

    /** An incoming call's notification was tapped: the call is fetched and offered. */
    fun openNotificationCall(request: NotificationCallRequest) {
        notificationOpening = true
        viewModelScope.launch {
            try {
                // The fetched call goes through applyCall, so it is offered only when those checks
                // accept it.
                applyCall(ServerCall.parse(resolveNotificationCall(request)))
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                report(failure)
            } finally {
                notificationOpening = false
            }
        }
    }

    /** The event feed: a long poll that hands each call update on. */
    private suspend fun feed() {
        // Starts from cursor 0 on every session; each reply's cursor, when present, becomes the
        // next request's position.
        var cursor = 0
        while (true) {
            try {
                val reply = api.request("/v1/events?after=$cursor&wait=$LONG_POLL_SECONDS", longTimeout = true)
                cursor = reply.optInt("cursor", cursor)
                val calls = feedCalls(reply.optJSONArray("events") ?: JSONArray())
                calls.forEach(::applyCall)
                // Any call update wakes the list loop so history follows.
                if (calls.isNotEmpty()) pollWake.trySend(Unit)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                // An ended session or a refused version is reported and stops the feed; other
                // failures pause 2 s when temporary, UNREADABLE_PAUSE_MS otherwise, then poll
                // again.
                if (failure is ApiFailure && (failure.sessionOver || failure.code == "update_required")) {
                    report(failure)
                    return
                }
                delay(if (failure.temporary) 2_000 else UNREADABLE_PAUSE_MS)
            }
        }
    }

    // ── Media ───────────────────────────────────────────────────────────────

    fun toggleMicrophone() {
        // State only; syncMicrophone and gateOwnTracks apply it to the room.
        microphoneOn = !microphoneOn
    }

    /**
     * State only; syncMicrophone opens or closes the camera to match.
     */
    fun toggleCamera() {
        cameraOn = !cameraOn
    }

    /**
     * State only; syncCameraSide switches the camera.
     */
    fun flipCamera() {
        frontCamera = !frontCamera
    }

    fun selectAudio(device: AudioDevice) {
        // Kept so watchAudioStep can re-apply the pick while the device stays available.
        requestedAudio = device
        (room?.audioHandler as? AudioSwitchHandler)?.selectDevice(device)
        audioRoute = device
    }

    @JvmName("applyAudioDevices")
    fun setAudioDevices(devices: List<AudioDevice>) {
        audioRoutes = devices
    }

    @JvmName("applyAudioDevice")
    fun setAudioDevice(device: AudioDevice?) {
        audioRoute = device
    }

    private fun warmMedia() {
        // A failed init leaves the flag false, so the next ringing call tries again.
        if (mediaWarm) return
        mediaWarm = runCatching { LiveKit.init(app) }.isSuccess
    }

    /** Joins the call's media room with its end-to-end key; a room that can't open drops the media. */
    private fun joinMedia(current: ServerCall) {
        // The foreground service starts in video mode only for video calls.
        CallForegroundService.start(app, current.media == "video")
        mediaStatus = ""
        // Video calls start with the camera on, audio calls with it off.
        cameraOn = current.media == "video"
        // A join still running for an earlier attempt is cancelled first.
        media?.cancel()
        media = viewModelScope.launch {
            var attempt = 0
            // Retries stop as soon as the call changes or ends.
            while (isActive && call?.id == current.id && call?.terminal == false) {
                try {
                    connect(current)
                    return@launch
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (failure: Throwable) {
                    // keepJob is needed here: a plain leaveMedia would cancel this very coroutine.
                    leaveMedia(keepJob = true)
                    // Attempts 1 and 2 show RESTORING and wait 2 s; attempt 3 gives up with the
                    // no-connection status.
                    if (++attempt > START_RETRIES) {
                        mediaStatus = "Нет связи со звонком"
                        return@launch
                    }
                    mediaStatus = RESTORING
                    delay(2_000)
                }
            }
        }
    }

    private suspend fun connect(current: ServerCall) {
        val access = api.request("/v1/calls/${current.id}/media", JSONObject())
        // The key exchange is bound to both the call id and the media room from the access reply.
        val ids = E2eeCallIds(current.id, access.getString("room"))
        val handshake = createE2eeHandshake(api, identity, ids, keys)
        if (identity.renewed) keys.clear()
        encryption.handshake = handshake
        val peer = current.peer(userId)
        // The offer is posted, then the keys are polled every 500 ms until the peer's appears; the
        // wait ends only then or when the coroutine is cancelled.
        var reply = api.request("/v1/calls/${current.id}/keys", handshake.offer())
        while (reply.optJSONObject("peer") == null) {
            delay(500)
            reply = api.request("/v1/calls/${current.id}/keys")
        }
        // A peer key that does not verify becomes an invalid_key failure, which joinMedia retries.
        val shared = handshake.accept(peer, reply.getJSONObject("peer")) ?: throw ApiFailure(400, "invalid_key")
        keys.write(keys.read().put("https://api.service.example:$userId:${api.sessionId}", E2eeCrypto.encode(shared.copyOf(8))))
        val options = E2EEOptions()
        // The encoded shared secret becomes the room's shared end-to-end key.
        options.keyProvider.setSharedKey(E2eeCrypto.encode(shared))
        val joined = LiveKit.create(app, RoomOptions(e2eeOptions = options))
        (joined.audioHandler as? AudioSwitchHandler)?.preferredDeviceList = preferredAudioDevices(current.media == "video")
        // room is set before connecting, so the collectors' room == joined checks hold from the
        // first event.
        room = joined
        // Events are collected before connect so none from joining are missed.
        viewModelScope.launch { joined.events.events.collect(RoomEventCollector(this@ConnectedViewModel, joined, current)) }
        // Auto-subscribe is off: peer tracks are subscribed only by subscribeEncrypted once
        // encryption is ready.
        joined.connect(access.getString("url"), access.getString("token"), ConnectOptions(autoSubscribe = false))
        viewModelScope.launch { MediaSyncLoop(this@ConnectedViewModel, joined, current).run(this) }
        viewModelScope.launch {
            val previous = mutableStateOf(emptyList<AudioDevice>())
            // Runs every 500 ms while this room is the current one.
            while (room == joined) {
                (joined.audioHandler as? AudioSwitchHandler)?.let { watchAudioStep(it, { room == joined }, this@ConnectedViewModel, previous) }
                delay(500)
            }
        }
        // A successful join clears the returning-call mark and any status.
        returningCall = null
        mediaStatus = ""
    }

    private fun leaveMedia(keepJob: Boolean = false) {
        if (!keepJob) media?.cancel()
        // A room that fails to disconnect or release is still dropped, and all media state below
        // is reset.
        room?.let { runCatching { it.disconnect(); it.release() } }
        room = null
        remoteVideo = null
        localVideo = null
        encryptionReady = false
        subscriptions.clear()
        frameRecovery.clear()
        ownGate.clear()
        encryption.handshake = null
    }

    suspend fun samplePeerAudio(room: Room) {
        // Elapsed time, the same clock that failed records are kept in.
        val stale = frameRecovery.stale(SystemClock.elapsedRealtime())
        if (stale.isEmpty()) return
        // Tracks that keep failing to decrypt are subscribed anew.
        mediaStatus = RESTORING
        // Each stale track is unsubscribed and forgotten in subscriptions, so subscribeEncrypted
        // subscribes it again; its failure record is cleared to restart the 3 s window.
        peerPublications(room).filter { it.sid in stale }.forEach {
            it.setSubscribed(false)
            subscriptions.remove(it.sid)
            frameRecovery.healthy(it.sid)
        }
    }

    private fun peerPublications(room: Room) =
        room.remoteParticipants.values.filter { it.identity?.value == encryption.peerIdentity }
            .flatMap { it.trackPublications.values }.filterIsInstance<RemoteTrackPublication>()

    /** Subscribes to the verified peer's tracks once encryption is ready; false once the room is gone. */
    suspend fun subscribeEncrypted(room: Room): Boolean {
        if (room.state == Room.State.DISCONNECTED || this.room != room) return false
        if (!encryptionReady) return true
        peerPublications(room).forEach {
            // Only the first sight of a sid calls setSubscribed.
            if (subscriptions.add(it.sid)) it.setSubscribed(true)
        }
        return true
    }

    suspend fun syncMicrophone(room: Room) {
        // Enable calls go out only when the room differs from the wanted state.
        if (room.localParticipant.isMicrophoneEnabled() != microphoneOn) room.localParticipant.setMicrophoneEnabled(microphoneOn)
        if (room.localParticipant.isCameraEnabled() != cameraOn) room.localParticipant.setCameraEnabled(cameraOn)
        // The first video publication, or null when there is none.
        localVideo = room.localParticipant.videoTrackPublications.firstOrNull()?.second as? VideoTrack
    }

    /** Own tracks go out only once their encryption is confirmed. */
    suspend fun gateOwnTracks(room: Room) {
        room.localParticipant.trackPublications.values.filterIsInstance<LocalTrackPublication>().forEach {
            // Open needs encryption ready, the track's sid confirmed in ownGate and its switch on:
            // with the microphone off an audio track stays muted even when confirmed.
            val open = encryptionReady && ownGate.allows(it.sid) &&
                (if (it.kind == Track.Kind.AUDIO) microphoneOn else cameraOn)
            // muted is written only when it differs from what open requires.
            if (open == it.muted) it.muted = !open
        }
    }

    suspend fun syncCameraSide() {
        val track = localVideo as? LocalVideoTrack ?: return
        // Switches only when the track's position differs from the chosen side.
        if (track.options.position != cameraSide(frontCamera)) track.switchCamera(position = cameraSide(frontCamera))
    }

    suspend fun refreshRemoteVideo(room: Room) {
        // The first subscribed, unmuted peer video track, or null when there is none.
        remoteVideo = peerPublications(room).firstOrNull { it.kind == Track.Kind.VIDEO && it.subscribed && !it.muted }?.track as? VideoTrack
    }

    suspend fun mediaDropped(callId: String, terminal: Boolean) {
        if (call?.id != callId) return
        // A terminal drop ends the call; any other drop rejoins the media.
        if (terminal) {
            endCall()
        } else {
            returningCall = callId
            call?.let { joinMedia(it) }
            // Set after joinMedia, which clears the status when it starts.
            mediaStatus = RESTORING
        }
    }

    suspend fun failEncryptedCall(callId: String) {
        if (call?.id != callId) return
        // The error stays shown while the call is ended.
        setError("Не удалось защитить звонок шифрованием")
        endCall()
    }

    suspend fun updateEncryptionReady(room: Room) {
        // Ready needs a connected room and a verified peer identity.
        encryptionReady = room.state == Room.State.CONNECTED && encryption.peerIdentity != null
    }

    suspend fun ownPublished(room: Room, publication: LocalTrackPublication) {
        // A new own publication stays muted until its sid passes ownGate.
        if (!ownGate.allows(publication.sid)) publication.muted = true
    }

    suspend fun holdOwnTracks() {
        // Every own track is muted and the gate emptied, so each track needs its encryption
        // confirmed again.
        room?.localParticipant?.trackPublications?.values?.filterIsInstance<LocalTrackPublication>()?.forEach { it.muted = true }
        ownGate.clear()
    }

    override fun onCleared() {
        // Drops the room and stops any tone before the model goes away.
        leaveMedia()
        play(null)
    }
}
