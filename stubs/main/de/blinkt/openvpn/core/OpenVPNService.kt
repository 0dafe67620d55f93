/*
 * Stand-in for the OpenVPN library's service. A tunnel needs the device: this one holds a TCP
 * connection to the profile's remote instead, and reports START, CONNECTING_NO_SERVER_REPLY_YET,
 * CONNECT_RETRY (the retry count as message), CONNECTED (the server's address) and NOTCONNECTED.
 */
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import de.blinkt.openvpn.VpnProfile
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class OpenVPNService : Service() {
    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
        const val EXTRA_PROFILE = "de.blinkt.openvpn.profileUUID"
        private const val RETRIES = 2
        private val lock = Any()
        private var current: Connection? = null

        /** Reports for a connection only while it is the current one. */
        private fun report(connection: Connection, state: String, message: String?, level: ConnectionStatus): Boolean =
                synchronized(lock) {
                    if (current !== connection) return false
                    if (level == ConnectionStatus.LEVEL_NOTCONNECTED) current = null
                    VpnStatus.updateStateString(state, message, 0, level)
                    true
                }

        private fun stop(): Boolean = synchronized(lock) {
            val connection = current ?: return false
            current = null
            connection.socket?.close()
            VpnStatus.updateStateString("NOPROCESS", "stopped", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
            true
        }

        val binder: IBinder = object : IOpenVPNServiceInternal.Stub() {
            override fun stopVPN(replaceConnection: Boolean) = stop()
        }
    }

    private class Connection(val profile: VpnProfile) : Thread("OpenVPN " + profile.mName) {
        @Volatile
        var socket: Socket? = null

        override fun run() {
            if (!report(this, "START", null, ConnectionStatus.LEVEL_START)) return
            if (!report(this, "WAIT", null, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)) return
            for (retry in 1..RETRIES) {
                try {
                    Socket().use {
                        socket = it
                        it.connect(InetSocketAddress(profile.mServerName, profile.mServerPort), 5000)
                        if (!report(this, "CONNECTED", it.inetAddress.hostAddress, ConnectionStatus.LEVEL_CONNECTED)) return
                        while (it.getInputStream().read() >= 0) { }
                    }
                    break
                } catch (e: IOException) {
                    if (!report(this, "RECONNECTING", retry.toString(), ConnectionStatus.LEVEL_CONNECT_RETRY)) return
                }
            }
            report(this, "NOPROCESS", null, ConnectionStatus.LEVEL_NOTCONNECTED)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = ProfileManager.getInstance(this).get(intent?.getStringExtra(EXTRA_PROFILE)) ?: return START_NOT_STICKY
        synchronized(lock) {
            // A connection that is still up is replaced without a report: the new one reports START.
            current?.socket?.close()
            current = Connection(profile).also { it.start() }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = if (intent?.action == START_SERVICE) binder else null
}
