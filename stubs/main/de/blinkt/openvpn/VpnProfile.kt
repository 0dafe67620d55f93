/* Stand-in for the OpenVPN library's profile: what this app uses of a config. */
package de.blinkt.openvpn

import android.content.Context
import java.util.UUID

class VpnProfile(val mName: String) {
    val uuid: String = UUID.randomUUID().toString()
    var mHostName: String? = null
    var mServerName: String? = null
    var mServerPort: Int = 1194
    var mAuthUserPass: Boolean = false
    var mUsername: String? = null
    var mPassword: String? = null
    var mLastUsed: Long = 0

    /** R.string.no_error_found when the profile can be started, else the string that tells what is wrong. */
    fun checkProfile(context: Context): Int =
            if (mServerName.isNullOrEmpty()) R.string.no_remote_defined else R.string.no_error_found

    /** Non-zero (the string to ask with) when the config asks for a user and password that the profile lacks. */
    fun needUserPWInput(transientCertOrPkcs12PW: String?, transientAuthPW: String?): Int =
            if (mAuthUserPass && (mUsername.isNullOrEmpty() || (mPassword.isNullOrEmpty() && transientAuthPW.isNullOrEmpty())))
                R.string.state_user_vpn_password else 0
}
