package com.velnerio.desktop.update

import java.io.File
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Adapts an [UpdateClient] to the [UpdateSource] interface. */
fun UpdateClient.asSource(): UpdateSource = object : UpdateSource {
    // Delegates through the receiver explicitly, since an unqualified call would recurse into this
    // object's own method.
    override suspend fun fetchManifest() = this@asSource.fetchManifest()
    // Progress reports go through unchanged to the client's download.
    override suspend fun download(
        release: UpdateRelease,
        onProgress: (done: Long, total: Long) -> Unit,
    ) = this@asSource.download(release, onProgress = onProgress)
}

/**
 * Holds the update state the UI renders and owns the periodic check.
 *
 * Manifest fetch failures in [check] are logged and leave the UI silent.
 */
class UpdateModel(
    private val scope: CoroutineScope,
    private val source: UpdateSource,
    private val key: UpdateKey?,
    private val installer: UpdateInstaller,
    val running: AppVersion,
    private val appPath: String?,
    private val log: (String) -> Unit,
    private val onQuit: () -> Unit,
    private val updatesDir: File,
    private val interval: Duration = 6.hours,
    private val restartArgs: String = "",
) {
    private val _state = MutableStateFlow<UpdateUi>(UpdateUi.Hidden)
    val state: StateFlow<UpdateUi> = _state.asStateFlow()

    /** One check at a time. */
    private val lock = Mutex()
    private var dismissed: AppVersion? = null

    fun start(): Job = scope.launch {
        // The startup result is shown before the first check, which may replace it with an offer.
        reportStartup()
        while (true) {
            check()
            // The first check runs at once; after that checks are spaced by interval, counted from
            // the end of each check, so a slow download pushes the next one back.
            delay(interval)
        }
    }

    /** Picks up the result of an install that just finished. */
    fun reportStartup() {
        when (val result = checkStartupUpdate(updatesDir, running)) {
            StartupUpdate.None -> return
            is StartupUpdate.Updated -> {
                log("updated to ${result.version}")
                _state.value = UpdateUi.Updated(result.version)
            }
            is StartupUpdate.Failed -> {
                log("update to ${result.to} did not finish, code=${result.code}")
                _state.value = UpdateUi.Failed(failedInstallMessage(result.code), retryable = true)
            }
        }
    }

    /**
     * The mutex keeps the periodic loop and retry() from fetching or downloading at the same time;
     * the download inside offer() also runs under it.
     */
    suspend fun check(): ManifestCheck? = lock.withLock {
        // An install in progress is left alone.
        if (_state.value is UpdateUi.Installing) return null
        // Without a key no update can be trusted, so nothing is fetched.
        if (key == null) {
            log("no update key in the program, update check skipped")
            return null
        }
        val fetched = try {
            source.fetchManifest()
        } catch (e: Exception) {
            // Logged by class only.
            log("manifest not fetched: ${e.javaClass.simpleName}")
            return null
        }
        if (fetched == null) {
            log("no manifest on the server")
            return null
        }
        val (manifest, signature) = fetched
        val result = ManifestRules.evaluate(manifest, signature, key, running)
        when (result) {
            // UpToDate and Refused both clear a pending Ready or Downloading banner, but leave
            // Failed, Updated and Installing as they are.
            ManifestCheck.UpToDate -> clearOffer()
            is ManifestCheck.Refused -> {
                log("manifest refused: ${result.reason} ${result.detail}")
                clearOffer()
            }
            is ManifestCheck.Available -> offer(result)
        }
        result
    }

    /** A current or refused manifest must not leave an old notice on screen. */
    private fun clearOffer() {
        if (_state.value is UpdateUi.Ready || _state.value is UpdateUi.Downloading) {
            _state.value = UpdateUi.Hidden
        }
    }

    private suspend fun offer(available: ManifestCheck.Available) {
        val version = available.version
        // Already staged from an earlier round: no second download.
        val current = _state.value
        // A Ready state whose file has since vanished falls through and downloads again, so the
        // check for the file on disk is needed as well as the version match.
        if (current is UpdateUi.Ready && current.version == version && current.file.isFile) return
        // A soft update that was dismissed is not offered again.
        if (!available.required && version == dismissed) return

        // A soft update downloads without a banner: it shows up when it is ready.
        if (available.required) {
            // Only a required update shows progress, starting at 0 of the release size until the
            // first callback reports the real total.
            _state.value = UpdateUi.Downloading(version, 0, available.release.size)
        }
        when (val result = source.download(available.release) { done, total ->
            if (available.required) {
                _state.value = UpdateUi.Downloading(version, done, total)
            }
        }) {
            is DownloadResult.Ready -> {
                log("update $version downloaded and verified")
                _state.value = UpdateUi.Ready(available.release, version, available.required, result.file)
            }
            is DownloadResult.Failed -> {
                log("update $version download refused/failed: ${result.reason}")
                // A failed soft update stays hidden; a required one shows the failure.
                _state.value = if (available.required) {
                    UpdateUi.Failed("새 버전을 받지 못했어요. 인터넷 연결을 확인하고 다시 시도해 주세요.", retryable = true, required = true)
                } else {
                    UpdateUi.Hidden
                }
            }
        }
    }

    /** Leaves a version alone for now. A required update has no such way out. */
    fun later() {
        val current = _state.value
        // Only a soft update records the dismissal, and offer() reads it to skip that version
        // until retry() clears it.
        if (current is UpdateUi.Ready && !current.required) dismissed = current.version
        // A required Ready banner stays on screen; the Hidden assignment below is never reached
        // for it.
        if (current is UpdateUi.Ready && current.required) return
        _state.value = UpdateUi.Hidden
    }

    /** Acknowledges the post-update banner, or leaves a non-required failure alone. */
    fun dismiss() {
        when (val current = _state.value) {
            is UpdateUi.Updated -> _state.value = UpdateUi.Hidden
            is UpdateUi.Failed ->
                if (!current.required) _state.value = UpdateUi.Hidden
            else -> {}
        }
    }

    /** Clears an earlier failure message and checks again. */
    fun retry(): Job {
        _state.value = UpdateUi.Hidden
        // Clearing dismissed lets a soft update that was put off with later() be offered again.
        dismissed = null
        return scope.launch { check() }
    }

    /**
     * Runs the installer.  null when there is nothing ready to install.
     *
     * The launch is blocking, so it runs on the IO dispatcher.
     */
    fun updateNow(): Job? {
        val ready = _state.value as? UpdateUi.Ready ?: return null
        // Switching to Installing before the coroutine starts makes a second call return null and
        // makes check() stand aside, so no refresh can replace the banner mid-install.
        _state.value = UpdateUi.Installing(ready.version)
        return scope.launch {
            // The file is verified again right before install, in case it
            // changed since the download.
            val check = withContext(Dispatchers.IO) { verifyFile(ready.file, ready.release) }
            if (check != FileCheck.OK) {
                log("update file changed before install, refused")
                // The changed file is deleted, so the next offer() does not find it on disk and
                // downloads it again.
                ready.file.delete()
                _state.value = UpdateUi.Failed("받은 파일이 손상되어 업데이트하지 않았어요. 다시 받아 볼게요.", retryable = true, required = ready.required)
                return@launch
            }
            try {
                withContext(Dispatchers.IO) {
                    installer.launch(ready.file, running, ready.version, appPath, restartArgs)
                }
                log("msiexec started for ${ready.version}, quitting")
                // onQuit only runs once installer.launch has returned; if it throws IOException
                // the app keeps running and shows a retryable failure instead.
                onQuit()
            } catch (e: IOException) {
                // The current version keeps running.
                log("msiexec not started: ${e.javaClass.simpleName}")
                _state.value = UpdateUi.Failed("업데이트를 시작하지 못했어요. 지금 버전 그대로 쓸 수 있어요.", retryable = true, required = ready.required)
            }
        }
    }

    companion object {
        /** Turns msiexec's exit code into a message for the user. */
        fun failedInstallMessage(code: Int?): String = when (code) {
            // 1602 and 1618 get their own messages; any other code is shown as a number, and null,
            // meaning no code was recorded, gets a generic message.
            1602 -> "업데이트를 취소했어요. 지금 버전 그대로 쓸 수 있어요."
            1618 -> "다른 설치가 진행 중이라 업데이트하지 못했어요. 잠시 뒤 다시 해 주세요."
            null -> "업데이트를 끝내지 못했어요. 지금 버전 그대로 쓸 수 있어요."
            else -> "업데이트하지 못했어요(코드 $code). 지금 버전 그대로 쓸 수 있어요."
        }
    }
}
