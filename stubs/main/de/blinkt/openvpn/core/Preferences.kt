/* Stand-in for the OpenVPN library's preferences. */
package de.blinkt.openvpn.core

import android.content.Context
import android.content.SharedPreferences

object Preferences {
    /**
     * This stub opens the file with MODE_PRIVATE alone, while the OpenVPN library also passes
     * MODE_MULTI_PROCESS.
     */
    fun getDefaultSharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
