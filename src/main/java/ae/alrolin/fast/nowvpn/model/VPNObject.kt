package ae.alrolin.fast.nowvpn.model

import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.room.Entity
import androidx.room.PrimaryKey
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import java.io.IOException

/** A server as the API sends it: its OpenVPN config comes Base64 encoded. */
@Entity
class VPNObject {
    @PrimaryKey
    var hostName: String = ""
    var country: String = ""
    var config: String = ""
    var vpnBook: Boolean = false
    var userName: String? = null
    var password: String? = null

    /** Parses the config into a profile for this host; the callback runs on the main thread, with null when it doesn't parse. */
    fun importToVpnProfile(callback: (VpnProfile?) -> Unit) {
        val profile = try {
            ConfigParser.parse(String(Base64.decode(config, Base64.DEFAULT)), hostName).also {
                it.mHostName = hostName
                it.mUsername = userName
                it.mPassword = password
            }
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IOException) {
            null
        }
        Handler(Looper.getMainLooper()).post { callback(profile) }
    }
}
