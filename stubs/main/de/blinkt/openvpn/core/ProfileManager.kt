/* Stand-in for the OpenVPN library's profile store: keeps profiles in memory for the service. */
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile
import java.util.concurrent.ConcurrentHashMap

class ProfileManager private constructor() {
    private val profiles = ConcurrentHashMap<String, VpnProfile>()

    fun addProfile(profile: VpnProfile?) {
        profile?.let { profiles[it.uuid] = it }
    }

    /**
     * Keeps it in memory only; the library also writes the profile to app storage.
     */
    fun saveProfile(context: Context, profile: VpnProfile?) = addProfile(profile)

    fun saveProfileList(context: Context) {
    }

    fun get(uuid: String?): VpnProfile? = uuid?.let { profiles[it] }

    companion object {
        private val instance = ProfileManager()

        fun getInstance(context: Context) = instance

        fun updateLRU(context: Context, profile: VpnProfile?) {
            profile?.mLastUsed = System.currentTimeMillis()
        }
    }
}
