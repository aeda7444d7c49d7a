/*
 * Checks a remote JSON manifest for a newer build, downloads the package file with the system
 * DownloadManager and publishes each step as a State on a StateFlow for observers. check() moves
 * through Checking to UpdateAvailable, UpToDate or Error. startDownload() then sets Downloading
 * and registers a broadcast receiver that turns the matching completion broadcast into
 * ReadyToInstall or Error. The receiver and currentDownloadId are the shared state that ties a
 * download to its completion, and dismissIfReady() returns settled states to Idle.
 */
package com.gallalix.tv.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * In-app updater.
 *
 * Reads [METADATA_URL] for the latest version, downloads the APK with
 * DownloadManager, and exposes a [state] flow the UI layer observes to
 * show the update, download and install confirmation steps.
 */
class UpdateManager(private val context: Context) {

    companion object {
        private const val TAG = "GallalixUpdate"
        // JSON manifest describing the latest release.
        const val METADATA_URL = "https://gallalix-tv.example/gallalix-tv.json"
    }

    /**
     * Built by fetchRemote from the manifest keys version_name, version_code, apk_url and
     * release_notes; only versionCode is compared with the installed build.
     */
    data class RemoteInfo(
        val versionName: String,
        val versionCode: Int,
        val apkUrl: String,
        val releaseNotes: String?,
    )

    sealed class State {
        object Idle : State()
        object Checking : State()
        object UpToDate : State()
        data class UpdateAvailable(val info: RemoteInfo) : State()
        data class Downloading(val info: RemoteInfo) : State()
        data class ReadyToInstall(val info: RemoteInfo, val fileUri: Uri) : State()
        data class Error(val message: String) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Stays -1 until enqueue assigns an id; the receiver compares each broadcast's id with it, so
     * completions of other downloads are ignored.
     */
    private var currentDownloadId: Long = -1L

    /** Fetches the remote manifest and decides whether an update is available. */
    suspend fun check() {
        // A check must not overwrite an active download or a ready install, because those states
        // carry the info and file the later steps need.
        if (_state.value is State.Downloading) return
        if (_state.value is State.ReadyToInstall) return
        _state.value = State.Checking
        try {
            val remote = withContext(Dispatchers.IO) { fetchRemote() }
            val local = currentVersionCode()
            Log.i(TAG, "remote=${remote.versionCode} (${remote.versionName}) local=$local")
            // With a remote version_code of 42 and a local code of 41, the state is
            // UpdateAvailable; 41 against 41 gives UpToDate.
            _state.value = if (remote.versionCode > local) {
                State.UpdateAvailable(remote)
            } else {
                State.UpToDate
            }
        } catch (e: Exception) {
            Log.w(TAG, "update check failed", e)
            // Network, JSON and package lookup failures all end up here; the exception message can
            // be null, so fallback text is used.
            _state.value = State.Error(e.message ?: "falha")
        }
    }

    /** Downloads the APK into app-specific storage and tracks its completion. */
    fun startDownload(info: RemoteInfo) {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val target = File(context.getExternalFilesDir(null), "updates")
        target.mkdirs()
        val file = File(target, "gallalix-tv-${info.versionName}.apk")
        // Removing a leftover file with the same version name means the later exists and length
        // check reflects only this download.
        if (file.exists()) file.delete()
        val req = DownloadManager.Request(Uri.parse(info.apkUrl))
            .setDestinationUri(Uri.fromFile(file))
            .setTitle("Gallalix TV ${info.versionName}")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        // Drops any earlier receiver before the new id is stored, so only one receiver tracks the
        // current download.
        unregisterReceiverIfAny()
        currentDownloadId = dm.enqueue(req)
        _state.value = State.Downloading(info)
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // A missing intent or missing extra maps to -1.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                if (id != currentDownloadId) return
                unregisterReceiverIfAny()
                // The completion broadcast arrives for failed downloads too, so success is judged
                // by a non-empty file at the target path.
                if (file.exists() && file.length() > 0) {
                    // The authority must match a FileProvider declared for this package; the
                    // content URI is what the install step receives.
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file,
                    )
                    _state.value = State.ReadyToInstall(info, uri)
                } else {
                    _state.value = State.Error("download falhou")
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            downloadReceiver!!,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /** True if this app is allowed to request package installs. */
    fun canRequestInstalls(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls exists from API 26; older versions get true.
            context.packageManager.canRequestPackageInstalls()
        } else true

    /** Drop the current state back to Idle so the UI can dismiss. */
    fun dismissIfReady() {
        // Only settled states are cleared; Checking, Downloading and ReadyToInstall are left
        // untouched.
        if (_state.value !is State.UpToDate &&
            _state.value !is State.UpdateAvailable &&
            _state.value !is State.Error) {
            return
        }
        _state.value = State.Idle
    }

    private fun unregisterReceiverIfAny() {
        // unregisterReceiver throws for a receiver that is not registered, so errors are swallowed
        // and this can be called repeatedly.
        downloadReceiver?.let { r ->
            try { context.unregisterReceiver(r) } catch (_: Exception) {}
        }
        downloadReceiver = null
    }

    private fun fetchRemote(): RemoteInfo {
        // The JVM property gallalix.update.url points the check at another server (README).
        val conn = (URL(System.getProperty("gallalix.update.url", METADATA_URL)).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
        }
        // Runs on the IO dispatcher from check(); for HTTP error statuses, reading inputStream
        // throws, and check() reports that as Error.
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val obj = JSONObject(body)
        // getString and getInt throw when a key is missing; optString yields an empty string
        // instead, which takeIf turns into null.
        return RemoteInfo(
            versionName = obj.getString("version_name"),
            versionCode = obj.getInt("version_code"),
            apkUrl = obj.getString("apk_url"),
            releaseNotes = obj.optString("release_notes").takeIf { it.isNotBlank() },
        )
    }

    private fun currentVersionCode(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            /**
             * longVersionCode also holds versionCodeMajor in its upper 32 bits; toInt keeps only
             * the lower 32 bits, the plain versionCode.
             */
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        else @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
