/*
 * Sets up process-wide state when the app starts, before any activity runs: the shared preferences
 * helper, the Room database, and both API URL lists read from string-array resources.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import android.app.Application
import de.blinkt.openvpn.R
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        PreferencesHelper.shared = PreferencesHelper(this)
        VPNDB.init(this)
        ApiService.listServer = ArrayList(resources.getStringArray(R.array.list_server).asList())
        ApiService.listServerFirebase = ArrayList(resources.getStringArray(R.array.list_server_firebase).asList())
    }
}
