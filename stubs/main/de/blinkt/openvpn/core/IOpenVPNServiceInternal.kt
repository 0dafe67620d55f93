/* Stand-in for the OpenVPN library's service interface; the binder is local. */
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder

interface IOpenVPNServiceInternal {
    /** Ends the running connection; true when there was one. */
    fun stopVPN(replaceConnection: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        companion object {
            fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? = binder as? IOpenVPNServiceInternal
        }
    }
}
