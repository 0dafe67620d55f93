/*
 * Asks ip-api.com once, when the screen is created, and fills the IP and country views from the
 * JSON reply.
 */
package ae.alrolin.fast.nowvpn

import android.os.Bundle
import com.github.kittinunf.fuel.httpGet
import de.blinkt.openvpn.R
import kotlinx.android.synthetic.main.activity_current_ip.*
import org.json.JSONException
import org.json.JSONObject

/** The public IP and its country, from the lookup HomeActivity uses. */
class CurrentIPActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_current_ip)
        tvIP.text = "Checking your IP..."

        "http://ip-api.com/json".httpGet().responseString { _, _, result ->
            try {
                // A failed request gives null here. Throwing JSONException sends it to the same
                // error text as a reply without "query", while a missing country only leaves that
                // view empty.
                val json = JSONObject(result.component1() ?: throw JSONException("no reply"))
                tvIP.text = json.getString("query")
                tvCountry.text = json.optString("country")
            } catch (e: JSONException) {
                tvIP.text = "Can't get your IP now."
            }
        }
    }
}
