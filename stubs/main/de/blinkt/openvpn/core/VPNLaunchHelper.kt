/* Stand-in for the OpenVPN library's launcher: starts OpenVPNService with a profile. */
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import de.blinkt.openvpn.VpnProfile

object VPNLaunchHelper {
    fun startOpenVpn(profile: VpnProfile?, context: Context) {
        profile ?: return
        context.startService(Intent(context, OpenVPNService::class.java).putExtra(OpenVPNService.EXTRA_PROFILE, profile.uuid))
    }
}
