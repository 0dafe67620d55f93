package ae.alrolin.fast.nowvpn

import android.os.Bundle
import de.blinkt.openvpn.R

/** The privacy policy, as plain text. */
class PolicyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
    }
}
