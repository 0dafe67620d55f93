/* The start example: the stub server, then HomeActivity launched as the launcher does; prints the home screen. */
package stub

import ae.alrolin.fast.nowvpn.database.VPNDB
import kotlinx.android.synthetic.main.activity_home2.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartHome {
    @Test
    fun start() {
        StubServer().use { server ->
            Host.useProxy(server)
            val home = Host.launch().get()
            Host.settle { home.tvNotice.text.contains(" - ") && VPNDB.getInstance().vpnDao().getAllCountry().isNotEmpty() }
            println("status:    ${home.tvStatus.text}")
            println("notice:    ${home.tvNotice.text}")
            println("country:   ${home.tvCountryName.text}")
            println("countries: ${VPNDB.getInstance().vpnDao().getAllCountry().joinToString { "${it.name} (${it.code})" }}")
        }
    }
}
