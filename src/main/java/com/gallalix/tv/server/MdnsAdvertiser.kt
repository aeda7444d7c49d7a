/*
 * Advertises a DNS-SD service through Android's NsdManager so clients on the local network can
 * find it on the given port, with TXT attributes for version and pairing state. start builds the
 * service info and a listener that only logs callbacks, then registers them. The manager and
 * listener are kept only if registerService doesn't throw. stop unregisters with that same
 * listener and clears both fields, which lets start run again.
 */
package com.gallalix.tv.server

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Anuncia o serviço no mDNS pra a TV ser descoberta na rede local.
 * Tipo `_futebottv._tcp.` porta = porta informada em [start].
 */
class MdnsAdvertiser(private val context: Context) {

    private var nsdManager: NsdManager? = null
    private var listener: NsdManager.RegistrationListener? = null

    fun start(port: Int, version: String, paired: Boolean) {
        // A second call while a listener is held is ignored, even with a new port or paired value,
        // so stop must come first to re-advertise changed TXT values.
        if (listener != null) return  // já rodando
        // When the system service is missing or isn't an NsdManager, nothing is registered or
        // stored.
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return

        val info = NsdServiceInfo().apply {
            serviceName = SERVICE_NAME
            serviceType = SERVICE_TYPE
            setPort(port)
            // TXT records com versão e estado de pareamento
            setAttribute("version", version)
            // TXT values are strings, so paired goes out as "true" or "false".
            setAttribute("paired", paired.toString())
        }

        val reg = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(resolved: NsdServiceInfo) {
                Log.i(TAG, "registered as ${resolved.serviceName} ($SERVICE_TYPE:$port)")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "registration failed: $errorCode")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.i(TAG, "unregistered")
            }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "unregistration failed: $errorCode")
            }
        }

        try {
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg)
            // Both fields are set only after registerService returns normally, so a thrown failure
            // leaves stop a no-op.
            nsdManager = manager
            listener = reg
        } catch (e: Exception) {
            Log.e(TAG, "registerService threw", e)
        }
    }

    fun stop() {
        val l = listener ?: return
        try {
            // Unregistering needs the same listener instance used to register. Errors are
            // swallowed and the fields are cleared either way.
            nsdManager?.unregisterService(l)
        } catch (_: Exception) {}
        listener = null
        nsdManager = null
    }

    companion object {
        private const val TAG = "GallalixMdns"
        private const val SERVICE_TYPE = "_futebottv._tcp."
        private const val SERVICE_NAME = "Gallalix TV"
    }
}
