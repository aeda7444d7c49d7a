package com.gallalix.tv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.gallalix.tv.server.HttpServer
import com.gallalix.tv.server.MdnsAdvertiser
import com.gallalix.tv.util.SettingsStore
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Foreground service that keeps the HTTP server and the mDNS announcement up on the stored port.
 */
class GallalixServerService : Service() {

    private var server: HttpServer? = null
    private var mdns: MdnsAdvertiser? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val port = SettingsStore.getPort(this)
        startForeground(NOTIFICATION_ID, notification(port))
        // A restart drops the running server so the new one binds the stored port.
        if (intent?.action == ACTION_RESTART) stopServer()
        if (server == null) startServer(port)
        return START_STICKY
    }

    override fun onDestroy() {
        stopServer()
        super.onDestroy()
    }

    private fun startServer(port: Int) {
        val http = HttpServer(this, port)
        try {
            http.start()
        } catch (e: IOException) {
            Log.e(TAG, "server failed to start on port $port", e)
            return
        }
        server = http
        mdns = MdnsAdvertiser(this).also { it.start(port, HttpServer.APP_VERSION, http.isPaired()) }
        _port.value = port
        Log.i(TAG, "server listening on port $port")
    }

    private fun stopServer() {
        mdns?.stop()
        mdns = null
        server?.stop()
        server = null
        _port.value = null
    }

    private fun notification(port: Int) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notif_server_listening, port))
            .setOngoing(true)
            .build()

    companion object {
        private const val TAG = "GallalixService"
        private const val CHANNEL_ID = "server"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_RESTART = "com.gallalix.tv.action.RESTART"

        private val _port = MutableStateFlow<Int?>(null)
        /** The port the server listens on, null while it is not running. */
        val port: StateFlow<Int?> = _port

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, GallalixServerService::class.java))
        }

        /** Brings the server back on the port stored in SettingsStore. */
        fun restart(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, GallalixServerService::class.java).setAction(ACTION_RESTART)
            )
        }
    }
}
