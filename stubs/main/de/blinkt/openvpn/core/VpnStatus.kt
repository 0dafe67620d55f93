/* Stand-in for the OpenVPN library's status hub: the last level and its listeners. */
package de.blinkt.openvpn.core

import android.content.Intent
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
    }

    private val listeners = CopyOnWriteArrayList<StateListener>()

    @Volatile
    var mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED
        private set

    @Volatile
    private var connectedServer: String? = null

    fun addStateListener(listener: StateListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeStateListener(listener: StateListener) {
        listeners.remove(listener)
    }

    fun isVPNActive() = mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED

    fun isConnected() = mLastLevel == ConnectionStatus.LEVEL_CONNECTED

    /** The address of the server the tunnel is connected to. */
    fun getYourIP() = connectedServer

    /** Sets the level and tells every listener; a CONNECTED message is the server's address. */
    fun updateStateString(state: String, message: String?, resId: Int, level: ConnectionStatus) {
        mLastLevel = level
        if (level == ConnectionStatus.LEVEL_CONNECTED) connectedServer = message
        for (listener in listeners) listener.updateState(state, message, resId, level, null)
    }

    fun logError(resId: Int) {
        Log.e("VpnStatus", "error: string $resId")
    }

    fun logException(e: Exception) = logException("", e)

    fun logException(context: String, e: Exception) {
        Log.e("VpnStatus", context, e)
    }
}
