/*
 * Runs Robolectric tests of HomeActivity against one StubServer, which Host makes the JVM's HTTP
 * proxy, so the API, IP lookup and store version check all get its fixed replies. Each test
 * launches through Host and then polls with Host.settle, which idles the main looper, answers VPN
 * profile requests and runs queued OpenVPNService starts, until the asserted state appears or time
 * runs out. launch waits for every startup request, so tests begin from a loaded screen. tearDown
 * destroys the activity and stops any tunnel, so the static VpnStatus does not carry into the next
 * test.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.model.*
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import de.blinkt.openvpn.R
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.core.*
import kotlinx.android.synthetic.main.activity_current_ip.*
import kotlinx.android.synthetic.main.activity_home2.*
import kotlinx.android.synthetic.main.activity_list_country.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stub.Host
import stub.StubServer
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    companion object {
        /**
         * Started once for the class in startServer and closed in stopServer, so all tests share
         * its port and data.
         */
        private lateinit var server: StubServer
        private const val MINUTE = 60_000L

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer()
            Host.useProxy(server)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()
    private val dao get() = VPNDB.getInstance().vpnDao()
    /**
     * A tunnel counts as up only when the status line reads exactly this.
     */
    private val connected get() = home.tvStatus.text == "Connected - 127.0.0.1"

    private fun launch() {
        controller = Host.launch()
        assertTrue(Host.settle {
            // Each condition marks one startup step ending: countries cached, interstitial loaded,
            // the notice showing "country - IP", and a dialog shown, such as the update offer. A
            // test starting earlier would race these callbacks.
            dao.getAllCountry().isNotEmpty() && home.isInterstitialLoaded(true) && home.tvNotice.text.contains(" - ") && notice() != null
        })
    }

    private fun launchConnected() {
        launch()
        home.runVpnOfCountry(Country("Korea Republic of", "KR"))
        // On its way to this status, settle answers the profile request and runs the queued
        // service start.
        assertTrue(Host.settle { connected })
    }

    /**
     * Message of the most recently shown AlertDialog, or null if there is none.
     */
    private fun notice() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    private fun server(host: String, country: String, config: String) = VPNObject().apply {
        hostName = host
        this.country = country
        // VPNObject.config holds Base64 text, which importToVpnProfile decodes; NO_WRAP keeps the
        // encoding on one line.
        this.config = Base64.encodeToString(config.toByteArray(), Base64.NO_WRAP)
    }

    @After
    fun tearDown() {
        // The check keeps tearDown from throwing when a test fails before launch assigns the
        // controller.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Stops any tunnel through the service binder if one is bound, then forces the static
        // status back to not connected.
        IOpenVPNServiceInternal.Stub.asInterface(OpenVPNService.binder)?.stopVPN(false)
        VpnStatus.updateStateString("NOPROCESS", null, 0, ConnectionStatus.LEVEL_NOTCONNECTED)
    }

    @Test
    fun homeScreenOpensWithCountriesAndPublicIP() {
        // A dead API URL: the stale cache makes the server list refresh it first.
        ApiService.listServer = arrayListOf("http://127.0.0.1:1/api")
        launch()
        // getAllCountry sorts by score, highest first, so this order comes from the scores
        // StubServer sends.
        assertEquals(listOf("JP", "KR", "US", "DE"), dao.getAllCountry().map { it.code })
        // serverUrl became the first entry of the list returned by the server list, on
        // StubServer's port, replacing the dead URL.
        assertEquals("http://127.0.0.1:${server.port}/api", HomeActivity.serverUrl)
        // lastUpdateCountry was written within the last minute, so by this launch's fetch.
        assertTrue(System.currentTimeMillis() - dao.getFBConfig()!!.lastUpdateCountry < MINUTE)
        assertTrue(Host.settle { home.tvNotice.text == "Vietnam - 127.0.0.1" })
        assertEquals(1, home.adsArea.childCount)
        // The offer appears only when isNewer held, so the installed versionName compares lower
        // than 1.1.
        assertTrue(Host.settle { notice() == "Version 1.1 is available. Update now?" })
    }

    @Test
    fun powerButtonShowsInterstitialThenConnectsToRandomCountry() {
        launch()
        // No country is picked yet. The tap is expected to end connected, with the interstitial
        // that launch saw loaded shown on the way.
        home.fab.performClick()
        assertTrue(Host.settle { connected })
        assertTrue(home.isShowFullAds)
        assertEquals(R.drawable.btn_disconnect, shadowOf(home.btnPower.drawable).createdFromResId)
    }

    @Test
    fun pickedCountryConnectsWithItsServersAndUnknownCodeResets() {
        launch()
        home.cardCountry.performClick()
        // The picker is started for result; its intent is then used to build a real
        // ListCountryActivity.
        assertTrue(Host.settle { shadowOf(home).peekNextStartedActivityForResult() != null })
        val request = shadowOf(home).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(ListCountryActivity::class.java, request).setup().get()
        // Names follow getAllCountry's score order with VPNBook last, matching the codes list row
        // for row.
        assertEquals(listOf("Japan", "Korea Republic of", "United States", "Germany", "VPNBook"),
                (0 until picker.lvCountry.count).map { picker.lvCountry.getItemAtPosition(it) })

        fun pick(position: Int) {
            shadowOf(picker.lvCountry).performItemClick(position)
            // Hands the picker's result back to home, as the system would after finish.
            shadowOf(home).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }
        pick(1)
        // no IP line over the finding notice
        assertFalse(Host.settle(1) { home.tvNotice.text.contains(" - ") })
        assertTrue(Host.settle { connected })
        assertEquals("Korea Republic of", home.tvCountryName.text)

        // Row 4 is VPNBook; connecting through it must also cache rows with vpnBook = 1.
        pick(4)
        assertTrue(Host.settle { connected && dao.getVPNBook().isNotEmpty() })

        // XX matches no cached country: the label resets, and the next check shows that no tunnel
        // comes up.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("code", "XX"))
        assertTrue(Host.settle { home.tvCountryName.text == "Select country" })
        // settle(1) returning false means the tunnel stayed down for a full second.
        assertFalse(Host.settle(1) { VpnStatus.isVPNActive() })
    }

    @Test
    fun refusingServerIsDroppedThenNoticeOrAnotherCountry() {
        launch()
        // With random off, failing every US server should end in the notice; the same call with
        // random on should reach another country.
        home.isRandomCountry = false
        home.runVpnOfCountry(dao.getCountryByCode("US")!!)
        assertTrue(Host.settle { notice() == "Sorry, we can't connect any VPN server of country now." })
        // No US server is left cached after the refusals.
        assertTrue(dao.getVPNOfCountry("US").isEmpty())
        assertFalse(VpnStatus.isVPNActive())

        home.isRandomCountry = true
        home.runVpnOfCountry(dao.getCountryByCode("US")!!)
        assertTrue(Host.settle { connected })
    }

    @Test
    fun powerButtonCancelsFindingAndStartedTunnel() {
        launch()
        home.isShowFullAds = true
        // The request waits in a held queue until the second tap has cancelled it.
        val fuel = FuelManager.instance.executorService
        // One thread, kept busy by the latch wait submitted below, so Fuel's next request queues
        // behind it.
        val queue = Executors.newSingleThreadExecutor()
        val held = CountDownLatch(1)
        queue.submit { held.await() }
        FuelManager.instance.executorService = queue
        try {
            // The first tap starts finding; the second cancels it before the queued request can
            // run.
            home.fab.performClick()
            home.fab.performClick()
        } finally {
            // Runs even if a click throws, so the thread is freed and later tests get Fuel's own
            // executor back.
            held.countDown()
            FuelManager.instance.executorService = fuel
        }
        assertEquals("(tap button to connect)", home.tvNotice.text)
        assertFalse(Host.settle(2) { VpnStatus.isVPNActive() })

        home.runVpnOfCountry(Country("Korea Republic of", "KR"))
        // Waits until the profile start is queued but has not yet run.
        assertTrue(Host.settle { shadowOf(Host.app).peekNextStartedService()?.hasExtra(OpenVPNService.EXTRA_PROFILE) == true })
        // Runs it, so the tunnel is starting when the power button is tapped.
        Host.runStartedServices()
        home.fab.performClick() // the screen still shows "tab button to stop finding"
        assertFalse(Host.settle(2) { VpnStatus.isVPNActive() || connected })
        assertEquals("", home.tvStatus.text)
    }

    @Test
    fun disconnectStopsServiceResetsViewAndShowsInterstitialOnce() {
        launchConnected()
        // Tapping while connected opens DisconnectVPN for result rather than stopping at once.
        home.fab.performClick()
        val request = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(DisconnectVPN::class.java.name, request.component?.className)
        val dialog = Robolectric.buildActivity(DisconnectVPN::class.java, request).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Presses the confirm button of DisconnectVPN's dialog; idling afterwards lets it set its
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        // Hands that RESULT_OK to home, which is expected to stop the tunnel, clear the status and
        // show the interstitial.
        shadowOf(home).receiveResult(request, shadowOf(dialog).resultCode, null)
        assertTrue(Host.settle { home.isShowFullAds })
        assertFalse(VpnStatus.isVPNActive())
        assertEquals("", home.tvStatus.text)
    }

    @Test
    fun resumeShowsLiveConnection() {
        launchConnected()
        controller.pause()
        // Cleared so the check after resume shows the status rewritten from the live connection.
        home.tvStatus.text = ""
        controller.resume()
        assertTrue(connected)

        // Gives a server to fail over to, so the check below tells a stop apart from a move to the
        // next server.
        home.listCurrentVpn = listOf(server("a", "JP", "x"))
        // Puts the tunnel into retry before resuming, so the tap meets the connecting state.
        VpnStatus.updateStateString("RECONNECTING", "1", 0, ConnectionStatus.LEVEL_CONNECT_RETRY)
        controller.pause().resume()
        home.fab.performClick() // "tab button to stop connecting" stops, without fail-over
        assertFalse(home.isWaitingNextVpn || VpnStatus.isVPNActive())
    }

    @Test
    fun menuOpensEachScreenOrIntent() {
        launch()
        fun select(id: Int): Intent? {
            // Runs the menu item and returns the activity intent it started, or null if it started
            // none.
            home.toolbar.menu.performIdentifierAction(id, 0)
            return shadowOf(home).nextStartedActivity
        }
        assertEquals("market://details?id=ae.alrolin.fast.nowvpn", select(R.id.action_rate)?.dataString)
        assertTrue(PreferencesHelper.shared.getBooleanValue("isRated"))

        val ip = Robolectric.buildActivity(CurrentIPActivity::class.java, select(R.id.action_ip)).setup().get()
        assertTrue(Host.settle { ip.tvIP.text == "127.0.0.1" && ip.tvCountry.text == "Vietnam" })

        val policy = Robolectric.buildActivity(PolicyActivity::class.java, select(R.id.action_policy)).setup().get()
        assertEquals(policy.getString(R.string.policy), (shadowOf(policy).contentView as TextView).text.toString())

        // Registers a mail app so the feedback mail intent finds a handler.
        shadowOf(home.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Compose" } })
        assertEquals("Feedback app BlueVPN", select(R.id.action_feedback)?.getStringExtra(Intent.EXTRA_SUBJECT))

        val share = select(R.id.action_share)
        // Share goes through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, share?.action)
        assertEquals(Intent.ACTION_SEND, share?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
    }

    @Test
    fun backHidesLoadingThenLeaves() {
        launch()
        home.loading.visibility = View.VISIBLE
        // The first back press only hides the visible loading view; the second finishes the
        // screen.
        home.onBackPressed()
        assertEquals(View.GONE, home.loading.visibility)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun cachesAnswerInsideThirtyMinutesAndStaleRowsWhenNetworkFails() {
        val now = System.currentTimeMillis()
        // A country list 20 minutes old is within thirty minutes, so launch fetches nothing and
        // the table stays empty for two seconds.
        dao.updateFBConfig(FBConfig().apply { lastUpdateCountry = now - 20 * MINUTE })
        controller = Host.launch()
        assertFalse(Host.settle(2) { dao.getAllCountry().isNotEmpty() })

        // JP servers fetched 20 minutes ago are used at once: the list is set before
        // runVpnOfCountry returns, with no settle.
        dao.addVPN(listOf(server("cached.jp", "JP", "x")))
        dao.updateTimeUpdate(CountryTimeUpdate().apply { countryShort = "JP"; lastUpdate = now - 20 * MINUTE })
        home.runVpnOfCountry(Country("Japan", "JP"))
        assertEquals(listOf("cached.jp"), home.listCurrentVpn?.map { it.hostName })

        // Germany's fresh cache is empty: the network is asked, and it has no server there.
        dao.updateTimeUpdate(CountryTimeUpdate().apply { countryShort = "DE"; lastUpdate = now })
        home.listCurrentVpn = null
        home.runVpnOfCountry(Country("Germany", "DE"))
        // Still null when the call returns, since Germany's answer comes from the network
        // afterwards.
        assertNull(home.listCurrentVpn)
        assertTrue(Host.settle { notice() == "Sorry, we can't find any vpn of Germany now." })

        dao.addVPN(listOf(server("stale.kr", "KR", "x")))
        // 31 minutes is past thirty, so a fetch is tried. The dead URL set next makes it fail, and
        // the stale row stays in use.
        dao.updateTimeUpdate(CountryTimeUpdate().apply { countryShort = "KR"; lastUpdate = now - 31 * MINUTE })
        HomeActivity.serverUrl = "http://127.0.0.1:1/api"
        home.runVpnOfCountry(Country("Korea Republic of", "KR"))
        assertTrue(Host.settle { home.listCurrentVpn?.map { it.hostName } == listOf("stale.kr") })
    }

    @Test
    fun retryCountOfTwoMovesToNextServer() {
        launch()
        home.listCurrentVpn = listOf(server("a", "JP", "x"), server("b", "JP", "x"))
        // Retry count "1" only shows the retrying notice; count "2" sets isWaitingNextVpn, with
        // server b left to move to.
        VpnStatus.updateStateString("RECONNECTING", "1", 0, ConnectionStatus.LEVEL_CONNECT_RETRY)
        assertFalse(home.isWaitingNextVpn)
        assertEquals("tab button to stop retrying", home.tvNotice.text)
        VpnStatus.updateStateString("RECONNECTING", "2", 0, ConnectionStatus.LEVEL_CONNECT_RETRY)
        assertTrue(home.isWaitingNextVpn)
    }

    @Test
    fun configErrorIsReportedAndPasswordWaitsForInput() {
        launch()
        // The callback asserts a profile, so config "x" is expected to parse. openVPN then reports
        // its error in a dialog whose OK leaves the screen open.
        server("bad", "JP", "x").importToVpnProfile { home.openVPN(it!!) }
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(home.isFinishing)
        assertEquals("", home.tvStatus.text)
        // auth-user-pass with no stored user name should stop at waiting for input, with no
        // service start carrying a profile.
        server("pw", "JP", "remote 127.0.0.1 1194\nauth-user-pass\n").importToVpnProfile { home.openVPN(it!!) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, VpnStatus.mLastLevel)
        assertNull(shadowOf(Host.app).nextStartedService?.takeIf { it.hasExtra(OpenVPNService.EXTRA_PROFILE) })
    }
}
