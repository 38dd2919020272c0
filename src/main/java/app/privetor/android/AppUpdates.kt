/*
 * Checks a small JSON release manifest over HTTP, downloads the newer APK through the system
 * DownloadManager, verifies it and opens it in the package installer, exposing every stage as
 * Compose state for the UI. check() fills release and can mark an already cached APK as ready.
 * download() enqueues a system download and saves its id and release in shared preferences, so
 * init can resume monitoring after a process restart. monitor() polls that download, copies it
 * into a temp file while hashing, validates it and renames it to the fixed cached path that
 * install() opens. The checking and downloading flags keep check and download from overlapping,
 * and downloadId tells a monitor whether it still owns the current download.
 */
package app.privetor.android

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Every "newer" decision in this class is a strict greater-than against this value.
 */
private const val INSTALLED_VERSION = BuildConfig.VERSION_CODE

class AppUpdates(private val context: Context, private val scope: CoroutineScope) {
    /**
     * Parsed manifest of a release newer than INSTALLED_VERSION, or null when none is known; set
     * by check or restored in init.
     */
    var release by mutableStateOf<AppRelease?>(null)
        private set
    var checking by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    /**
     * Percent from 0 to 100, computed from bytes received over the manifest's size.
     */
    var progress by mutableStateOf(0)
        private set
    /**
     * True only while a cached APK for the current release has passed hashing and package
     * validation.
     */
    var ready by mutableStateOf(false)
        private set
    /**
     * User-facing outcome text; null means nothing to show.
     */
    var message by mutableStateOf<String?>(null)
        private set
    var status by mutableStateOf("Загрузка")
        private set
    private val manager = context.getSystemService(DownloadManager::class.java)
    /**
     * Holds "id" and a "release" JSON for one system download; cleared whenever that download ends
     * or is abandoned.
     */
    private val saved = context.getSharedPreferences("app-update-download", Context.MODE_PRIVATE)
    /**
     * -1 means no system download is owned; monitor compares its own id against this in its
     * cleanup.
     */
    private var downloadId = -1L
    /**
     * Epoch millis of the last successful check; starting at 0 lets the first automatic check run.
     */
    private var checkedAt = 0L
    private var download: Job? = null

    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check instead of loading
     * another location.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * The folder is created on every access, so callers can list, create temp files in or rename
     * into it without checking first.
     */
    private val folder get() = File(context.cacheDir, "updates").apply { mkdirs() }
    /**
     * Fixed path of the one verified APK; the rename in monitor is the only writer.
     */
    private val apk get() = File(folder, "privetor-update.apk")

    /**
     * Resumes a download saved by download() if one exists; otherwise releases any leftover system
     * download and trims the cache folder.
     */
    init {
        val id = saved.getLong("id", -1L)
        val active = runCatching {
            // Any failure to read or parse the saved release makes active null.
            AppRelease.parse(JSONObject(saved.getString("release", "")!!))
        }.getOrNull()
        // Resumes only when both parts were saved and the release is still newer; after the app
        // has been updated to it, the old download is removed instead.
        if (id > 0L && active != null && active.code > INSTALLED_VERSION) {
            release = active
            downloadId = id
            downloading = true
            monitor(id, active)
        } else {
            if (id > 0L) {
                runCatching { manager.remove(id) }
                saved.edit().clear().apply()
            }
            // Runs off the main thread and spares a cached APK whose archive version is newer, so
            // a finished download survives a restart.
            scope.launch(Dispatchers.IO) { runCatching { dropStale(keepReady = true) } }
        }
    }

    private fun dropStale(keepReady: Boolean) {
        // A previously downloaded APK survives only if it is newer than the installed version.
        val verified = keepReady && apk.isFile && runCatching {
            // Any failure reading the archive counts as version 0, so an unreadable file is
            // deleted along with temp files from interrupted verification.
            val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info?.longVersionCode else {
                @Suppress("DEPRECATION")
                info?.versionCode?.toLong()
            }) ?: 0L
        }.getOrDefault(0L) > INSTALLED_VERSION
        // listFiles returns null if the folder cannot be read, and then nothing is deleted.
        folder.listFiles()?.forEach { file ->
            if (!verified || file != apk) file.delete()
        }
    }

    /**
     * Manual checks bypass the throttle and report their outcome in message; automatic ones stay
     * silent. Returns at once while a check or download runs.
     */
    fun check(manual: Boolean = false) {
        // && binds tighter than ||, so the 21,600,000 ms (6 hour) throttle applies only to
        // automatic calls: one made an hour after the last success returns, a manual one proceeds.
        if (checking || downloading || !manual && System.currentTimeMillis() - checkedAt < 21_600_000) return
        checking = true
        if (manual) message = null
        scope.launch {
            try {
                // Set inside the IO block and read after it returns.
                var reusable = false
                val latest = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder().url("https://api.dev.app-updates.example/downloads/latest.json").build()
                    ).execute().use { response ->
                        require(response.isSuccessful)
                        // A null body or a non-2xx status throws here, and both end in the generic
                        // catch below.
                        val stream = response.body?.byteStream() ?: error("empty")
                        // The manifest may be at most 8192 bytes; one extra byte detects larger bodies.
                        val buffer = ByteArray(8193)
                        var length = 0
                        // read may return fewer bytes than asked, so the loop runs until the
                        // buffer is full or the stream ends.
                        while (length < buffer.size) {
                            val read = stream.read(buffer, length, buffer.size - length)
                            if (read < 0) break
                            length += read
                        }
                        // A full 8193-byte buffer means the body was larger than the limit.
                        require(length <= 8192)
                        val manifest = AppRelease.parse(JSONObject(String(buffer.copyOf(length))))
                        // A cached APK is reused only if the release is newer, the length matches,
                        // the SHA-256 matches and validatePackage passes; any exception inside
                        // just makes this false.
                        reusable = manifest.code > INSTALLED_VERSION && apk.isFile && apk.length() == manifest.bytes &&
                            runCatching {
                                val digest = MessageDigest.getInstance("SHA-256")
                                apk.inputStream().use { input ->
                                    val block = ByteArray(1 shl 16)
                                    while (true) {
                                        val read = input.read(block)
                                        if (read < 0) break
                                        digest.update(block, 0, read)
                                    }
                                }
                                // Each byte becomes two lowercase hex digits, so the manifest hash
                                // must be lowercase hex to match.
                                require(digest.digest().joinToString("") { "%02x".format(it) } == manifest.sha256)
                                validatePackage(apk, manifest)
                            }.isSuccess
                        manifest
                    }
                }
                // Only successful checks move the throttle, so after a failure the next automatic
                // call retries.
                checkedAt = System.currentTimeMillis()
                if (latest.code > INSTALLED_VERSION) {
                    release = latest
                    // A cached APK that passed the reuse test can be installed without downloading
                    // again.
                    ready = reusable
                } else {
                    release = null
                    ready = false
                    if (manual) message = "Установлена последняя версия"
                    // Nothing newer exists, so any cached APK is obsolete and deleted.
                    withContext(Dispatchers.IO) { runCatching { dropStale(keepReady = false) } }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the scope is not reported as a failed check.
                throw e
            } catch (_: Exception) {
                if (manual) message = "Не удалось проверить обновления"
            } finally {
                checking = false
            }
        }
    }

    /**
     * Needs a known release and no running check or download; resets the UI state and enqueues a
     * fresh system download.
     */
    fun download() {
        val target = release ?: return
        if (downloading || checking) return
        downloading = true
        progress = 0
        ready = false
        message = null
        status = "Ожидание загрузки"
        // Runs asynchronously, but touches only the cache folder, not the download's external
        // destination.
        scope.launch(Dispatchers.IO) { runCatching { dropStale(keepReady = false) } }
        try {
            // Removing the earlier system download keeps at most one download of the update alive.
            if (downloadId > 0L) manager.remove(downloadId)
            // A random file name keeps a retry from colliding with an earlier file in the app's
            // external Downloads folder.
            val enqueued = manager.enqueue(
                DownloadManager.Request(Uri.parse(target.url))
                    .setTitle("Privetor ${target.version}")
                    .setDescription("Обновление Privetor")
                    .setMimeType("application/octet-stream")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "privetor-${UUID.randomUUID()}.bin")
            )
            downloadId = enqueued
            // commit writes synchronously and returns false on failure; require turns that into an
            // exception, so the download is removed instead of being untracked after a restart.
            require(saved.edit().putLong("id", enqueued).putString("release", target.toJson().toString()).commit())
            monitor(enqueued, target)
        } catch (_: Exception) {
            // Undoes a partial start so no orphaned download or saved state remains.
            if (downloadId > 0L) runCatching { manager.remove(downloadId) }
            downloadId = -1L
            saved.edit().clear().apply()
            downloading = false
            message = "Не удалось начать загрузку"
        }
    }

    /**
     * The finished flag decides whether the saved state and the system download are released; a
     * job cancelled before that keeps the saved state, so init can resume it.
     */
    private fun monitor(id: Long, target: AppRelease) {
        download = scope.launch {
            // Set once the download has ended for good, so the saved state can be cleared.
            var finished = false
            try {
                while (true) {
                    val row = withContext(Dispatchers.IO) {
                        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                            kotlin.check(cursor.moveToFirst())
                            Triple(
                                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            )
                        }
                    }
                    // For example 3,500,000 of 7,000,000 bytes gives 50; coerceIn clamps if more
                    // bytes arrive than the manifest states.
                    progress = (row.third * 100 / target.bytes).toInt().coerceIn(0, 100)
                    if (row.first == DownloadManager.STATUS_SUCCESSFUL) {
                        status = "Проверка обновления"
                        break
                    }
                    if (row.first == DownloadManager.STATUS_FAILED) {
                        finished = true
                        message = if (row.second == DownloadManager.ERROR_INSUFFICIENT_SPACE) "Недостаточно места для обновления"
                        else "Не удалось скачать обновление"
                        // Returning still runs the outer finally, which removes the failed
                        // download and clears the saved state.
                        return@launch
                    }
                    status = when (row.first) {
                        DownloadManager.STATUS_PAUSED -> when (row.second) {
                            DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Ожидание сети"
                            DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Ожидание Wi-Fi"
                            else -> "Пауза — Android продолжит загрузку"
                        }
                        DownloadManager.STATUS_PENDING -> "Ожидание загрузки"
                        else -> "Загрузка"
                    }
                    // delay is cancellable, so cancel() stops the loop at this point.
                    delay(1_000)
                }
                val staged = withContext(Dispatchers.IO) {
                    runCatching { dropStale(keepReady = false) }
                    // Requires room for the copy plus 5,242,880 bytes (5 MiB); a 40 MiB update
                    // needs 45 MiB free.
                    if (folder.usableSpace < target.bytes + 5_242_880) throw UpdateVerificationException(UpdateVerificationException.Reason.SPACE)
                    // A unique temp name keeps a partial copy away from the path install() uses.
                    File.createTempFile("verified-$id-", ".apk", folder)
                }
                try {
                    withContext(Dispatchers.IO) {
                        // A missing file is reported as a size failure.
                        val uri = manager.getUriForDownloadedFile(id)
                            ?: throw UpdateVerificationException(UpdateVerificationException.Reason.SIZE)
                        context.contentResolver.openInputStream(uri)!!.use { input ->
                            staged.outputStream().use { output ->
                                val digest = MessageDigest.getInstance("SHA-256")
                                val buffer = ByteArray(1 shl 16)
                                var copied = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    copied += read
                                    // Checked before writing, so an oversized stream aborts
                                    // without growing the copy past the expected size.
                                    if (copied > target.bytes) throw UpdateVerificationException(UpdateVerificationException.Reason.SIZE)
                                    output.write(buffer, 0, read)
                                    digest.update(buffer, 0, read)
                                }
                                // A stream shorter than the manifest size is rejected too.
                                if (copied != target.bytes) throw UpdateVerificationException(UpdateVerificationException.Reason.SIZE)
                                if (digest.digest().joinToString("") { "%02x".format(it) } != target.sha256) {
                                    throw UpdateVerificationException(UpdateVerificationException.Reason.SHA256)
                                }
                                // Validation reads the staged copy, the same bytes that were just
                                // hashed.
                                validatePackage(staged, target)
                            }
                        }
                    }
                    // If cancel() ran during verification, this stops before the file can become
                    // the ready APK.
                    ensureActive()
                    // Only after every check passes does the file take the name install() opens; a
                    // false return throws and counts as a failure.
                    require(staged.renameTo(apk))
                    ready = true
                    progress = 100
                    message = "Обновление скачано и проверено"
                    finished = true
                } finally {
                    // NonCancellable lets the temp file be deleted even while the job is being
                    // cancelled; after a successful rename the name no longer exists.
                    withContext(NonCancellable + Dispatchers.IO) {
                        staged.delete()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                finished = true
                ready = false
                // Verification failures show their reason's message; any other error shows a
                // generic one.
                message = (error as? UpdateVerificationException)?.reason?.userMessage ?: "Не удалось подготовить обновление"
            } finally {
                // cancel() resets downloadId, and a new download replaces it, so a superseded
                // monitor leaves the newer download's flags and saved state alone.
                if (downloadId == id) {
                    downloading = false
                    if (finished) {
                        downloadId = -1L
                        saved.edit().clear().apply()
                        // The system copy is no longer needed once it has been staged or has
                        // failed.
                        withContext(NonCancellable + Dispatchers.IO) { runCatching { manager.remove(id) } }
                    }
                }
            }
        }
    }

    /**
     * downloadId is reset before the job is cancelled, so the monitor's finally sees a mismatch
     * and skips its own cleanup.
     */
    fun cancel() {
        val active = downloadId
        downloadId = -1L
        download?.cancel()
        if (active > 0L) runCatching { manager.remove(active) }
        saved.edit().clear().apply()
        downloading = false
        ready = false
        message = "Загрузка отменена"
    }

    /**
     * Throws unless the archive parses, carries this app's package name, has exactly the
     * manifest's version code above INSTALLED_VERSION, and has the same signer set as the
     * installed app.
     */
    private fun validatePackage(file: File, target: AppRelease) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        // On API 28 the archive is also read with GET_SIGNATURES, so the signatures fallback below
        // has data when signingInfo is empty.
        val packageFlags = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            flags or PackageManager.GET_SIGNATURES
        } else flags
        val update = context.packageManager.getPackageArchiveInfo(file.path, packageFlags)
            ?: throw UpdateVerificationException(UpdateVerificationException.Reason.PACKAGE)
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        if (update.packageName != context.packageName) throw UpdateVerificationException(UpdateVerificationException.Reason.PACKAGE)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) update.longVersionCode else {
            @Suppress("DEPRECATION")
            update.versionCode.toLong()
        }
        if (code != target.code.toLong() || code <= INSTALLED_VERSION) throw UpdateVerificationException(UpdateVerificationException.Reason.VERSION)
        // Prefers apkContentsSigners where available, falls back to signatures, and hashes each
        // certificate to lowercase SHA-256 hex.
        @Suppress("DEPRECATION")
        fun PackageInfo.signers(): Set<String> =
            ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }
            } else null) ?: signatures ?: emptyArray()).map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
            }.toSet()
        val installedSigners = installed.signers()
        // An empty installed set always fails, so two empty sets can never count as a match.
        if (installedSigners.isEmpty() || update.signers() != installedSigners) {
            throw UpdateVerificationException(UpdateVerificationException.Reason.SIGNATURE)
        }
    }

    /**
     * Refuses during an active call, and requires ready plus an existing file; otherwise it clears
     * ready and asks for a new download.
     */
    fun install(activeCall: Boolean) {
        if (activeCall) {
            message = "Обновиться можно после звонка"
            return
        }
        if (!ready || !apk.isFile) {
            ready = false
            message = "Скачайте обновление ещё раз"
            return
        }
        try {
            // Without the permission it opens this package's settings page and returns; the user
            // then has to call install again.
            if (!context.packageManager.canRequestPackageInstalls()) {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                message = "Разрешите установку из Privetor, вернитесь и нажмите «Установить»"
                return
            }
            // The authority is the package name plus ".updates"; if FileProvider cannot map the
            // file, the exception lands in the catch below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (_: Exception) {
            message = "Не удалось открыть установку"
        }
    }
}
