/* Stand-in for the OpenVPN library's config parser: reads remote and auth-user-pass, passes over the rest. */
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.IOException

object ConfigParser {
    class ConfigParseError(message: String) : IOException(message)

    fun parse(config: String, name: String): VpnProfile {
        val profile = VpnProfile(name)
        /**
         * Later remote lines overwrite earlier ones; the library keeps each remote as a
         * connection.
         */
        for (line in config.lines()) {
            val args = line.substringBefore('#').trim().split(Regex("\\s+"))
            when (args[0]) {
                "remote" -> {
                    profile.mServerName = args.getOrNull(1) ?: throw ConfigParseError("remote names no host")
                    profile.mServerPort = args.getOrNull(2)?.toIntOrNull() ?: 1194
                }
                "auth-user-pass" -> profile.mAuthUserPass = true
            }
        }
        return profile
    }
}
