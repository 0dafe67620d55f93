/*
 * Builds the picker rows from the Room cache and hands the tapped row's code back to the screen
 * that started it.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import de.blinkt.openvpn.R
import kotlinx.android.synthetic.main.activity_list_country.*

/** The cached countries, most score first, and a VPNBook row; the pick goes back as the extra "code". */
class ListCountryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_country)

        // This read runs on the main thread, which VPNDB allows.
        val countries = VPNDB.getInstance().vpnDao().getAllCountry()
        // Codes and labels come from the same list in the same order, so a row's position indexes
        // its code. VPNBook is last in both, at position countries.size.
        val codes = countries.map { it.code } + "vpnbook"
        lvCountry.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, countries.map { it.name } + "VPNBook")
        lvCountry.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("code", codes[position]))
            finish()
        }
    }
}
