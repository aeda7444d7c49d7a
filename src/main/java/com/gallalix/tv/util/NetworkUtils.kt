package com.gallalix.tv.util

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    /** Returns the LAN IPv4 (e.g. "192.168.15.10") of the active interface, or null. */
    fun getLocalIp(): String? {
        val interfaces = try {
            // Interface enumeration can throw, and then the whole lookup yields null.
            NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        } catch (_: Exception) {
            return null
        }
        // Keeps only non-loopback, non-link-local IPv4 addresses on interfaces that are up and not
        // virtual, each paired with its interface name.
        val candidates = interfaces
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { ni -> ni.inetAddresses.toList().map { ni.name to it } }
            .filter { (_, addr) ->
                addr is Inet4Address && !addr.isLoopbackAddress && !addr.isLinkLocalAddress
            }
        // Falls back to the first candidate when no interface name starts with "wlan", "eth" or
        // "en"; returns null when no candidate is left at all.
        return (candidates.firstOrNull { (name, _) ->
            // Prefer wlan* / eth* / en* interfaces, otherwise take the first candidate
            name.startsWith("wlan") || name.startsWith("eth") || name.startsWith("en")
        } ?: candidates.firstOrNull())
            ?.second?.hostAddress
    }
}
