/*
 * Runs the home screen that finds, starts and watches a VPN tunnel for a country picked at random
 * from two fixed ones or chosen in the country list. A country's server list is read from the
 * local database while it is under 30 minutes old, otherwise fetched from ApiService; it is
 * shuffled, and its first entry is imported into a VpnProfile, saved in ProfileManager and
 * launched once the system grants VPN permission. Connection events come back through updateState,
 * which moves to the next server when one fails or times out and deletes failed hosts from the
 * database. listCurrentVpn, isWaitingNextVpn and currentVpnProfile hold the state of the attempt
 * in progress, and the service bound in onResume and unbound in onPause supplies mService for
 * stopping tunnels.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.helper.Config
import ae.alrolin.fast.nowvpn.helper.VersionManager
import ae.alrolin.fast.nowvpn.helper.load
import ae.alrolin.fast.nowvpn.helper.showConfirm
import ae.alrolin.fast.nowvpn.helper.showNotice
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.httpGet
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.blinkt.openvpn.R
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.Preferences
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections

import kotlinx.android.synthetic.main.activity_home2.*

import org.jetbrains.anko.startActivityForResult
import org.json.JSONException
import org.json.JSONObject

import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper
import vn.zenity.football.manager.encrypt.decryptMsg

/**
 * Receives tunnel state through updateState once the service binding registers it as a VpnStatus
 * listener; onDestroy removes it.
 */
class HomeActivity : BaseActivity(), VpnStatus.StateListener {
    companion object {
        /**
         * Request code for the system VPN permission screen; launchVPN also calls onActivityResult
         * with it directly when permission is already held.
         */
        val START_VPN_PROFILE = 70
        /**
         * Request code for ListCountryActivity, whose OK result carries the chosen country in the
         * "code" extra.
         */
        val START_SELECT_COUNTRY = 12
        /**
         * Request code for the DisconnectVPN confirmation; an OK result may be followed by an
         * interstitial.
         */
        const val DISCONNECT_CODE = 157
        const val imagePath = "file:///android_asset/flags/%s.png"
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. This is the age limit for the cached
         * country and server lists.
         */
        val minute30 = 30 * 60 * 1000L
        /**
         * Filled from ApiService in onCreate and shuffled, so its first element is a random pick
         * for serverUrl.
         */
        var listServer: ArrayList<String> = ArrayList()
        var listServerFirebase: ArrayList<String> = ArrayList()
        /**
         * Starts as decryptMsg applied to a fixed string; onCreate replaces it with the first
         * shuffled entry when the matching ApiService list is not empty.
         */
        var serverUrl: String = "7B4DE797EA56C9740A918B19B563BC474F2F376BB8ED215C69837FB9F9E53BC3".decryptMsg()
        var serverFirebase: String = "AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76AF6A61C054F8979EFF069847483B72D5F5F8EA604D43D05109F6E65E4960A4C74".decryptMsg()
        var isUsingFirebase = true
    }

    /**
     * Profile currently being launched; openNextVPNInList uses its mHostName to tell which server
     * just failed.
     */
    private var currentVpnProfile: VpnProfile? = null
    /**
     * True from the moment openNextVPNInList starts a switch until the next profile is imported
     * and opened, so the NOTCONNECTED reported by stopping the old tunnel does not advance the
     * list a second time.
     */
    internal var isWaitingNextVpn: Boolean = false
    /**
     * Remaining candidate servers of the current attempt, shuffled. Null means no attempt is
     * running, so a failing state only disconnects; it is set to null as soon as a tunnel
     * connects.
     */
    internal var listCurrentVpn: List<VPNObject>? = null

    /**
     * Cleared at LEVEL_START and set on the first LEVEL_CONNECTING_NO_SERVER_REPLY_YET of an
     * attempt.
     */
    private var isServerDidNotReply = false
    private val isUseInterAds: Boolean = true
    /**
     * Becomes true after an interstitial is shown from the connect, country or disconnect flows;
     * the country card and the disconnect result show one only while it is false.
     */
    var isShowFullAds: Boolean = false

    private var failedLoadAdCount = 0
    private var isFBLoadFailed = false

    private var mTransientAuthPW: String? = null
    private var mTransientCertOrPCKS12PW: String? = null
    /**
     * Pending public IP lookup; cancelled when a tunnel connects, so a late reply cannot overwrite
     * the connected status, and in onDestroy.
     */
    private var requestIP: CancellableRequest? = null
    /**
     * Service handle, present only while bound; every stopVPN call goes through a safe call, so
     * with no binding it does nothing.
     */
    protected var mService: IOpenVPNServiceInternal? = null
    /**
     * Set after an su command exits with 0, after which launchVPN skips the chown command for this
     * activity instance.
     */
    private var mCmfixed = false

    /**
     * Callbacks of the country and server requests check self.get() and return early once
     * onDestroy has cleared it.
     */
    var self = WeakReference<HomeActivity>(this)
    /**
     * Server list request; cancelled before each new server load and in onDestroy.
     */
    private var requestVPN: CancellableRequest? = null
    /**
     * Country list request; cancelled before each new country load, by the fab while finding, and
     * in onDestroy.
     */
    private var requestCountry: CancellableRequest? = null

    /**
     * Binding callback: on connect it registers this activity for state changes and wraps the
     * binder as mService; on disconnect mService goes back to null.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            VpnStatus.addStateListener(this@HomeActivity)
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
            this@HomeActivity.onVPNServiceConnected()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            this@HomeActivity.onVPNServiceConnected(false)
        }
    }

    override fun setConnectedVPN(uuid: String?) {

    }

    /**
     * Returns a new lambda on each read; on CLOSED it calls the base loadInterstitialAd so a fresh
     * ad can be loaded after one has been shown.
     */
    val interAdsListener: (AdsStatus) -> Unit
        get() {
            return { status ->
                when (status) {
                    AdsStatus.CLOSED -> {
                        super.loadInterstitialAd()
                    }
                    else -> {
                    }
                }
            }
        }

    override fun isUseInterAds(): Boolean {
        return isUseInterAds
    }

    /**
     * Picks the API and server URLs before the base onCreate, then builds the view, ads, toolbar
     * menu and button handlers, and starts the country load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        listServer = ApiService.listServer
        listServerFirebase = ApiService.listServerFirebase
        Collections.shuffle(listServerFirebase)
        Collections.shuffle(listServer)

        // An empty list keeps the default from decryptMsg; otherwise the shuffled order makes the
        // pick random, e.g. [a, b, c] may shuffle to [c, a, b] and give c.
        if (listServer.isNotEmpty()) serverUrl = listServer[0]
        if (listServerFirebase.isNotEmpty()) serverFirebase = listServerFirebase[0]

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home2)

        loadAds()
        setupInterAds()
        setAdsListener(interAdsListener)
        loadInterstitialAd()

        toolbar.inflateMenu(R.menu.home)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_rate -> {
                    launchMarket()
                    // showRateApp reads this flag and no longer prompts once it is set.
                    PreferencesHelper.shared.putValue("isRated", true)
                }
                R.id.action_ip -> startActivity(Intent(this, CurrentIPActivity::class.java))
                R.id.action_policy -> startActivity(Intent(this, PolicyActivity::class.java))
                R.id.action_feedback -> composeEmail("Feedback app BlueVPN")
                R.id.action_share -> shareApp()
            }
            true
        }

        // With no config row lastUpdateCountry counts as 0, so the age is the whole clock value
        // and always exceeds 30 minutes; the server list is then refreshed and the country list
        // loaded again in its callback.
        val fbConfig = VPNDB.getInstance().vpnDao().getFBConfig()
        val now = System.currentTimeMillis()
        if (now - (fbConfig?.lastUpdateCountry
                        ?: 0L) > minute30) ApiService.shared().getListServerFirebase { getListCountry() }

        // Runs at once as well; a fresh cache answers without a request, and a later call cancels
        // this one's pending request before starting its own.
        getListCountry()

        // A tap on the overlay only hides it; the attempt behind it keeps running.
        loading.setOnClickListener {
            loading.visibility = View.GONE
        }

        fab.setOnClickListener { _ ->
            // Matching on the fragment "onnecting" catches both "Connecting to VPN Server" and
            // "tab button to stop connecting", whatever the case of the first letter. While either
            // is shown, a tap cancels the attempt instead of starting a new one.
            // The server list is dropped first, so the NOTCONNECTED that stopping reports does not
            // move on to the next server.
            if (tvNotice.text.contains("onnecting")) {
                listCurrentVpn = null
                disconnectVpn()
                resetStartView()
                return@setOnClickListener
            }

            // "inding" likewise matches "Finding server" and "tab button to stop finding", which
            // stays shown while the service starts the tunnel. A tap here cancels the pending
            // country and server requests and stops a tunnel that has already been started.
            if (tvNotice.text.contains("inding")) {
                cancelListenerListCountry()
                cancelListenerVpn()
                listCurrentVpn = null
                disconnectVpn()
                return@setOnClickListener
            }
            // With a tunnel up, the tap opens the confirmation screen, and the result comes back
            // under DISCONNECT_CODE.
            if (VpnStatus.isVPNActive()) {
                val intent = Intent(this, DisconnectVPN::class.java)
                startActivityForResult(intent, DISCONNECT_CODE)
                return@setOnClickListener
            } else {
                // When an interstitial is ready, the connection starts 500 ms after the ad closes;
                // otherwise it starts at once.
                if (isInterstitialLoaded(!isShowFullAds)) {
                    setAdsListener { status ->
                        if (status == AdsStatus.CLOSED) {
                            fab.postDelayed({
                                connectRandom()
                            }, 500)
                            isShowFullAds = true
                        }
                    }
                    showInterstitialAd()
                } else connectRandom()
            }
        }
        reloadCurrentIp()
        // The country list opens 10 ms after the ad closes, and only the first time while no full
        // ad has yet been shown; later taps open it directly.
        cardCountry.setOnClickListener { _ ->
            if (!isShowFullAds && isInterstitialLoaded(!isShowFullAds)) {
                setAdsListener { status ->
                    if (status == AdsStatus.CLOSED) {
                        fab.postDelayed({
                            startActivityForResult<ListCountryActivity>(START_SELECT_COUNTRY)
                        }, 10)
                        isShowFullAds = true
                    }
                }
                showInterstitialAd()
            } else {
                startActivityForResult<ListCountryActivity>(START_SELECT_COUNTRY)
            }
        }

        VersionManager.shared.fetchStoreVersion(this)
    }

    /**
     * True for a connection started by the fab, false once a country is chosen from the list;
     * openNextVPNInList uses it to decide between trying another random country and giving up.
     */
    internal var isRandomCountry = true
    internal fun connectRandom() {
        showFindingServer()
        isRandomCountry = true
        // The countries come from a fixed JSON array of two entries; a parse failure gives an
        // empty list, which leads to the notice below.
        val listCountries: ArrayList<Country> = try {
            Gson().fromJson("[{\"score\": 238155088, \"code\": \"JP\", \"name\": \"Japan\"}, {\"score\": 135863617, \"code\": \"KR\", \"name\": \"Korea Republic of\"}]", object : TypeToken<ArrayList<Country>>() {}.type)
        } catch (ignore: Exception) {
            ArrayList()
        }

        if (listCountries.isEmpty()) {
            resetStartView()
            showNotice(this, "Sorry, we can't find any country now.")
        } else {
            // currentTimeMillis() % 2 gives 0 or 1. With two countries size 2 is larger than both,
            // so an even clock value picks Japan and an odd one picks Korea; a one-entry list with
            // value 1 would fall back to millis % 1, which is 0.
            val randomNumber = System.currentTimeMillis() % 2L
            runVpnOfCountry(listCountries[(if (listCountries.size > randomNumber) randomNumber else System.currentTimeMillis() % listCountries.size).toInt()])
        }
    }

    /**
     * Back first closes the loading overlay and only leaves the screen when the overlay is already
     * hidden.
     */
    override fun onBackPressed() {
        if (loading.visibility == View.VISIBLE) loading.visibility = View.GONE
        else super.onBackPressed()
    }

    /**
     * The banner is created only while adsArea has no child, so repeated calls do not stack
     * several banners.
     */
    private fun loadAds() {
        if (adsArea.childCount == 0) {
            val adView = AdView(this).apply {
                setAdSize(AdSize.LARGE_BANNER)
                adUnitId = Config.getBannerId()
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }
            adsArea.addView(adView)
            adView.loadAd(adRequestBuild())
            adView.adListener = adsBannerListener
        }
    }

    /**
     * Loads the country's servers, keeps them shuffled in listCurrentVpn and opens the first after
     * its asynchronous import. An empty list shows a notice and disconnects; a null list leaves
     * listCurrentVpn null, sets the connecting texts and opens nothing.
     */
    internal fun runVpnOfCountry(country: Country) {
        getListVPNOfCountry(country) {
            listCurrentVpn = it?.shuffled()
            if (it?.isEmpty() == true) {
                showNotice(this, "Sorry, we can't find any vpn of ${country.name} now.")
                disconnectVpn()
            } else {
                tvNotice.text = "Connecting to VPN Server"
                tvStatus.text = "Stop connecting"
                listCurrentVpn?.get(0)?.importToVpnProfile {
                    it?.let {
                        openVPN(it)
                        // Cleared only after openVPN, so state changes that arrive while the
                        // import runs do not start another switch.
                        isWaitingNextVpn = false
                    }
                }
            }
        }
    }

    /**
     * Same flow as runVpnOfCountry, but for the servers stored under the "vpnbook" key.
     */
    internal fun runVpnOfVPNBook() {
        getListVPNBook {
            listCurrentVpn = it?.shuffled()

            if (it?.isEmpty() == true) {
                showNotice(this, "Sorry, we can't find any vpn of VPNBook now.")
                disconnectVpn()
            } else {
                tvNotice.text = "Connecting to VPN Server"
                tvStatus.text = "Stop connecting"
                listCurrentVpn?.get(0)?.importToVpnProfile {
                    it?.let {
                        openVPN(it)
                        isWaitingNextVpn = false
                    }
                }
            }
        }
    }

    internal fun cancelListenerListCountry() {
        requestCountry?.cancel()
    }

    /**
     * Answers true from the cache while the country list is under 30 minutes old; e.g. 10 minutes
     * gives 600000 < 1800000. Otherwise it fetches the list, replaces every stored country, stamps
     * the config and answers true; a failed fetch answers false and leaves the cache as it is.
     */
    private fun getListCountry(listener: ((Boolean) -> Unit)? = null) {
        cancelListenerListCountry()
        var config = VPNDB.getInstance().vpnDao().getFBConfig()
        val now = System.currentTimeMillis()
        if (now - (config?.lastUpdateCountry
                        ?: 0L) < minute30) listener?.invoke(true)
        else {
            requestCountry = ApiService.shared().loadCountries {
                if (self.get() == null) return@loadCountries

                if (it == null) listener?.invoke(false)
                else {
                    // Deleting before adding makes the new reply replace the whole table instead
                    // of merging with stale rows.
                    VPNDB.getInstance().vpnDao().deleteAllCountry()
                    VPNDB.getInstance().vpnDao().addCountry(it)

                    // On first run there is no config row, so one is created to hold the time
                    // stamp.
                    if (config == null) config = FBConfig()
                    config?.lastUpdateCountry = System.currentTimeMillis()
                    config?.let {
                        VPNDB.getInstance().vpnDao().updateFBConfig(it)
                    }
                    listener?.invoke(true)
                }
            }
        }
    }

    internal fun cancelListenerVpn() {
        requestVPN?.cancel()
    }

    /**
     * A fresh and non-empty cache is served without a request; a stale or empty one triggers a
     * fetch. On success the rows and the time stamp are replaced; on failure the stored rows are
     * returned even when stale, and they may be empty.
     */
    private fun getListVPNOfCountry(country: Country, listener: ((List<VPNObject>?) -> Unit)?) {
        cancelListenerVpn()
        val timeUpdate = VPNDB.getInstance().vpnDao().getTimeUpdateOfCountry(country.code)
        val now = System.currentTimeMillis()
        // A country without a time record counts as updated at 0 and is therefore always stale.
        if (now - (timeUpdate?.lastUpdate ?: 0L) < minute30) {
            val list = VPNDB.getInstance().vpnDao().getVPNOfCountry(country.code)
            if (list.isNotEmpty()) {
                listener?.invoke(list)
                return
            }
        }
        requestVPN = ApiService.shared().loadVPNOfCountry(country.code) {
            if (self.get() == null) return@loadVPNOfCountry
            // A failed request falls back to whatever rows the database holds for this country.
            if (it == null) listener?.invoke(VPNDB.getInstance().vpnDao().getVPNOfCountry(country.code))
            else {
                val newTimeUpdate = CountryTimeUpdate()
                newTimeUpdate.countryShort = country.code
                newTimeUpdate.lastUpdate = System.currentTimeMillis()
                // The time stamp is written before the rows are swapped and before the listener
                // runs.
                VPNDB.getInstance().vpnDao().updateTimeUpdate(newTimeUpdate)

                VPNDB.getInstance().vpnDao().deleteVPNOfCountry(country.code)
                VPNDB.getInstance().vpnDao().addVPN(it)
                listener?.invoke(it)
            }
        }
    }

    /**
     * The "vpnbook" variant of getListVPNOfCountry, with its own DAO queries for reading and
     * deleting rows but the same time record table and rules.
     */
    private fun getListVPNBook(listener: ((List<VPNObject>?) -> Unit)?) {
        cancelListenerVpn()
        val timeUpdate = VPNDB.getInstance().vpnDao().getTimeUpdateOfCountry("vpnbook")
        val now = System.currentTimeMillis()
        if (now - (timeUpdate?.lastUpdate ?: 0L) < minute30) {
            val list = VPNDB.getInstance().vpnDao().getVPNBook()
            if (list.isNotEmpty()) {
                listener?.invoke(list)
                return
            }
        }
        requestVPN = ApiService.shared().loadVPNOfCountry("vpnbook") {
            if (self.get() == null) return@loadVPNOfCountry
            if (it == null) listener?.invoke(VPNDB.getInstance().vpnDao().getVPNBook())
            else {
                val newTimeUpdate = CountryTimeUpdate()
                newTimeUpdate.countryShort = "vpnbook"
                newTimeUpdate.lastUpdate = System.currentTimeMillis()
                VPNDB.getInstance().vpnDao().updateTimeUpdate(newTimeUpdate)

                VPNDB.getInstance().vpnDao().deleteVPNBook()
                VPNDB.getInstance().vpnDao().addVPN(it)
                listener?.invoke(it)
            }
        }
    }

    /**
     * Makes the imported profile current and saves it and the profile list in ProfileManager
     * before launchVPN checks and starts it.
     */
    internal fun openVPN(importedProfile: VpnProfile) {
        currentVpnProfile = importedProfile

        val pm = getPM()
        pm.addProfile(currentVpnProfile)
        pm.saveProfile(this, currentVpnProfile)
        pm.saveProfileList(this)

        showFindingServer()
        launchVPN()
    }

    private fun getPM(): ProfileManager {
        return ProfileManager.getInstance(this)
    }

    /**
     * Removes the state listener, cancels every pending request and clears self, so callbacks that
     * still arrive return early.
     */
    override fun onDestroy() {
        VpnStatus.removeStateListener(this)
        cancelListenerListCountry()
        cancelListenerVpn()
        self.clear()
        requestIP?.cancel()
        super.onDestroy()
    }

    /**
     * Binds the service on each resume to match the unbind in onPause, then restores the connected
     * or connecting texts for a tunnel that is already active. Any RuntimeException in the block
     * is swallowed and the view stays as it was.
     */
    override fun onResume() {
        try {
            super.onResume()
            self = WeakReference(this)
            val intent = Intent(this, OpenVPNService::class.java)
            intent.action = OpenVPNService.START_SERVICE
            this.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (VpnStatus.isVPNActive()) {
                if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED) {
                    tvStatus?.text = "Connected - ${VpnStatus.getYourIP()}"
                    tvNotice.text = getString(R.string.tab_button_to_disconnect)
                    btnPower.setImageResource(R.drawable.btn_disconnect)
                } else {
                    tvNotice?.text = "tab button to stop connecting"
                    tvStatus?.text = "Connecting to VPN Server"
                }
            }
        } catch (e: RuntimeException) {
        }
    }

    override fun onPause() {
        super.onPause()
        unbindService(connection)
    }

    private fun onVPNServiceConnected(isConnected: Boolean = true) {
    }

    /**
     * Asks the service to stop with false, whereas openNextVPNInList passes true when another
     * profile follows, and always resets the view, even without a binding or when the remote call
     * fails.
     */
    internal fun disconnectVpn() {
        try {
            mService?.stopVPN(false)
        } catch (e: RemoteException) {
            VpnStatus.logException(e)
        }
        resetStartView()
    }

    /**
     * Handles every state change on the UI thread. A connected tunnel updates the view and drops
     * the candidate list; an inactive or NOTCONNECTED state either moves to the next candidate or
     * disconnects; two or more counted timeouts also move on; a retry updates the labels.
     */
    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) {
        Log.d("updateState", "updateState: $state $logmessage ${level?.name}")
        runOnUiThread {
            if (level == ConnectionStatus.LEVEL_START) isServerDidNotReply = false
            if (VpnStatus.isVPNActive() && level == ConnectionStatus.LEVEL_CONNECTED) {
                requestIP?.cancel()
                loading.visibility = View.GONE
                tvNotice.text = getString(R.string.tab_button_to_disconnect)
                tvStatus.text = "Connected - ${VpnStatus.getYourIP()}"
                btnPower.setImageResource(R.drawable.btn_disconnect)
                enableLoadingAnimation(false)
                enableButtonAnimation(true)
                // With the list dropped, a later drop of this tunnel leads to disconnectVpn
                // instead of trying other servers.
                listCurrentVpn = null
            }
            if (VpnStatus.isVPNActive() &&
                    level != ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET &&
                        !isServerDidNotReply) {
                    isServerDidNotReply = true
                }
            } else {
                // While a switch is pending the event belongs to the tunnel being replaced and is
                // ignored.
                if (!isWaitingNextVpn) {
                    if (listCurrentVpn == null) disconnectVpn()
                    else {
                        if (listCurrentVpn?.isNotEmpty() == true) {
                            openNextVPNInList()
                        } else disconnectVpn()
                    }
                }
            }

            // logmessage is read as a count: "2" or more moves to the next server, while "1", an
            // empty or a non-numeric message counts as 0 and keeps waiting, and only when no
            // switch is pending and nothing is connected.
            if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == ConnectionStatus.LEVEL_CONNECT_RETRY) {
                if ((logmessage?.toIntOrNull() ?: 0) >= 2) {
                    // timeout
                    if (!isWaitingNextVpn && !VpnStatus.isConnected()) {
                        if (listCurrentVpn == null) disconnectVpn()
                        else {
                            if (listCurrentVpn?.isNotEmpty() == true) {
                                openNextVPNInList()
                            } else disconnectVpn()
                        }
                    }
                }

            }

            // Only LEVEL_CONNECT_RETRY changes the labels here; other levels keep whatever the
            // steps above set.
            if (VpnStatus.isVPNActive()) {
                when (level) {
                    ConnectionStatus.LEVEL_CONNECT_RETRY -> {
                        tvNotice.text = "tab button to stop retrying"
                        tvStatus.text = "Connection retrying"
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Drops the failed server from the list and from the database, so a later cache read will not
     * offer it. With candidates left it stops the current tunnel and opens the next one; with none
     * left it gives up for a chosen country or starts over with a random one. E.g. hosts [A, B, C]
     * with A failing become [B, C], A is deleted and B is imported.
     */
    private fun openNextVPNInList() {
        isWaitingNextVpn = true
        // Filtering by host name removes every entry sharing that host, not just the first.
        listCurrentVpn = listCurrentVpn?.filter { it.hostName != currentVpnProfile?.mHostName }
        currentVpnProfile?.mHostName?.let {
            VPNDB.getInstance().vpnDao().deleteVPN(it)
        }

        if ((listCurrentVpn?.size ?: 0) > 0) {
            try {
                mService?.stopVPN(true)
            } catch (e: RemoteException) {
            }
            listCurrentVpn?.get(0)?.importToVpnProfile {
                it?.let {
                    openVPN(it)
                    isWaitingNextVpn = false
                }
            }
        } else {
            // The give-up branch clears isWaitingNextVpn itself; in the random branch it stays
            // true until the new country's import opens a profile.
            if (!isRandomCountry) {
                isWaitingNextVpn = false
                showNotice(this, "Sorry, we can't connect any VPN server of country now.")
                disconnectVpn()
            } else {
                val listCountries: List<Country> = listOf(
                        Country("Japan", "JP"),
                        Country("Korea Republic of", "KR"))

                if (listCountries.isEmpty()) {
                    disconnectVpn()
                } else {
                    // The same index rule as connectRandom, so the country just exhausted can be
                    // picked again.
                    val randomNumber = System.currentTimeMillis() % 2L
                    runVpnOfCountry(listCountries[(if (listCountries.size > randomNumber) randomNumber else System.currentTimeMillis() % listCountries.size).toInt()])
                }
            }
        }
    }

    /**
     * Puts the screen back to idle. Because tvStatus ends up empty, the IP lookup started at the
     * end is allowed to show its result.
     */
    internal fun resetStartView() {
        loading.visibility = View.GONE
        tvStatus.text = ""
        tvNotice.text = "(tap button to connect)"
        tvCountryName.text = "Select country"
        ivCountryFlag.setImageResource(R.mipmap.ic_launcher)
        enableLoadingAnimation(false)
        enableButtonAnimation(true)
        btnPower.setImageResource(R.drawable.btn_connect)
        reloadCurrentIp()
    }

    /**
     * Fetches public location data as JSON and joins two fields: country X and query Y give "X -
     * Y", query alone gives " - Y". A failed request has no data and changes nothing, and invalid
     * JSON is only printed.
     */
    private fun reloadCurrentIp() {
        val url = "http://ip-api.com/json"
        requestIP = url.httpGet().responseString { _, _, result ->
            val (data, _) = result
            if (data == null) return@responseString
            try {
                var myIP = ""
                val jsonObject = JSONObject(data)
                if (jsonObject.has("country")) myIP += jsonObject.getString("country")
                if (jsonObject.has("query")) myIP += " - ${jsonObject.getString("query")}"
                // The public country and IP are shown only while no tunnel is active and no attempt
                // shows its status, in the form "country - query".
                if (!VpnStatus.isVPNActive() && tvStatus.text.isEmpty()) {
                    tvNotice.visibility = View.VISIBLE
                    tvNotice.text = myIP
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stops on a profile error (showing a dialog) or on a missing profile (silently).
     * VpnService.prepare returns an intent only when the user still has to grant permission; a
     * null intent, or any exception in this block, goes straight to onActivityResult as if the
     * grant had succeeded.
     */
    private fun launchVPN() {
        val vpnok = currentVpnProfile?.checkProfile(this)
        if (vpnok != R.string.no_error_found) {
            if (vpnok != null)
                showConfigErrorDialog(vpnok)

            return
        }

        try {
            val intent = VpnService.prepare(this)
            val prefs = Preferences.getDefaultSharedPreferences(this)
            val useCM9Fix = prefs.getBoolean("useCM9Fix", false)
            val loadTunModule = prefs.getBoolean("loadTunModule", false)
            // Both root commands are switched on only by the stored preferences and default to
            // off.
            if (loadTunModule) executeSUcmd("insmod /system/lib/modules/tun.ko")

            if (useCM9Fix && !mCmfixed) executeSUcmd("chown system /dev/tun")

            if (intent != null) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
                try {
                    startActivityForResult(intent, START_VPN_PROFILE)
                } catch (ane: ActivityNotFoundException) {
                    VpnStatus.logError(R.string.no_vpn_support_image)
                }

            } else {
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
            }
        } catch (e: Exception) {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
        }

    }

    /**
     * Runs the command through su -c and waits for it to exit on the calling thread. Any exit code
     * of 0 sets mCmfixed, the insmod command included; interruption and I/O errors are logged.
     */
    private fun executeSUcmd(command: String) {
        val bin = "su"
        try {
            val sudo = ProcessBuilder(bin, "-c", command)
            if (sudo.start().waitFor() == 0) {
                mCmfixed = true
            }
        } catch (e: InterruptedException) {
            VpnStatus.logException("SU command", e)
        } catch (e: IOException) {
            VpnStatus.logException("SU command", e)
        }

    }

    /**
     * Shows the error string returned by checkProfile; OK and cancel both reset the view.
     */
    private fun showConfigErrorDialog(vpnok: Int) {
        val d = AlertDialog.Builder(this)
        d.setTitle(R.string.config_error_found)
        d.setMessage(vpnok)
        d.setPositiveButton(android.R.string.ok) { _, _ ->
            resetStartView()
        }
        d.setOnCancelListener {
            resetStartView()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The dismiss listener is registered only on LOLLIPOP_MR1 and later. OK and cancel
            // still reset the view on every version.
            d.setOnDismissListener { resetStartView() }
        }
        d.show()
    }

    /**
     * Sets the "Finding server" texts that the fab handler matches with "inding", and hides the
     * connect-state animations.
     */
    internal fun showFindingServer() {
        loading.visibility = View.VISIBLE
        tvStatus.text = "Finding server"
        tvNotice.text = "tab button to stop finding"
        btnPower.setImageResource(R.drawable.btn_connect)
        enableLoadingAnimation()
        enableButtonAnimation(false)
    }

    /**
     * Three request codes are handled: the disconnect confirmation, the country list and the VPN
     * permission; any other code only reaches the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == DISCONNECT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // After a confirmed disconnect an interstitial is shown 500 ms later, and only
                // while no full ad has yet been shown.
                if (!isShowFullAds) {
                    fab?.postDelayed({
                        if (isInterstitialLoaded(true)) {
                            showInterstitialAd()
                            isShowFullAds = true
                        }
                    }, 500)
                }
            }
            return
        } else if (requestCode == START_SELECT_COUNTRY) {
            if (resultCode == Activity.RESULT_OK) {
                runOnUiThread {
                    // Stops the current tunnel first; the new attempt starts 1000 ms later.
                    disconnectVpn()
                    showFindingServer()
                    tvStatus.postDelayed({
                        showFindingServer()
                        // A chosen country makes openNextVPNInList give up once its servers are
                        // exhausted.
                        isRandomCountry = false
                        val code = data?.getStringExtra("code")
                        if (code == null) resetStartView()
                        else {
                            // "vpnbook" has no country row and is routed to its own server list.
                            if (code == "vpnbook") {
                                runVpnOfVPNBook()
                                return@postDelayed
                            }

                            // The code is looked up among the cached countries; an unknown code
                            // resets the view.
                            val selectedCountry = VPNDB.getInstance().vpnDao().getCountryByCode(code)
                            if (selectedCountry != null) {
                                ivCountryFlag.load(String.format(imagePath, selectedCountry.code.toLowerCase()))
                                tvCountryName.text = selectedCountry.name

                                showFindingServer()
                                runVpnOfCountry(selectedCountry)
                            } else resetStartView()
                        }
                    }, 1000)
                }

            }
            return
        }
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // needUserPWInput returns 0 when no password is missing; with no current profile
                // needPw is null, which also differs from 0 and leads to the password state.
                val needPw = currentVpnProfile?.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW)
                if (needPw != 0) {
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
                } else {
                    // Records the profile as most recently used before starting the OpenVPN
                    // service with it.
                    ProfileManager.updateLRU(this, currentVpnProfile)

                    VPNLaunchHelper.startOpenVpn(currentVpnProfile, baseContext)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A refused permission is reported as NOTCONNECTED; on Android N and later a
                // warning is logged as well.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    VpnStatus.logError(R.string.nought_alwayson_warning)
                }
            }
        }
    }

    /**
     * Opens a web page in a browser, with a toast when no app can open it.
     */
    private fun whatYourIp() {
        val uris = "https://www.whatismyip.com/"

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uris))

        try {
            startActivity(intent)
        } catch (ane: ActivityNotFoundException) {
            val toast = Toast.makeText(this, "unable to find your IP", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Opens this package's store page through the market scheme, with a toast when no store app
     * can handle it.
     */
    private fun launchMarket() {
        val uris = "market://details?id=$packageName"

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uris))

        try {
            startActivity(intent)
        } catch (ane: ActivityNotFoundException) {
            val toast = Toast.makeText(this, "unable to find market app", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Starts an email app only when one resolves the mailto intent; otherwise nothing happens and
     * no message is shown.
     */
    private fun composeEmail(subject: String) {
        val to = "support@mail.example"
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Shares a store link built from packageName through the system chooser.
     */
    private fun shareApp() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing App")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName")
        startActivity(Intent.createChooser(shareIntent, "Share URL"))
    }

    /**
     * Does nothing once isRated is set. Rate opens the store and sets isRated, Never only clears
     * isShowRate, and Close just dismisses the dialog.
     */
    private fun showRateApp() {
        if (PreferencesHelper.shared.getBooleanValue("isRated")) return

        this@HomeActivity.showConfirm("If you love our App, please take a moment to rate it. It won't take more than a minute (Only once time). Thank for your support!", getString(R.string.app_name),
                "Rate", { dialog ->
            launchMarket()
            PreferencesHelper.shared.putValue("isRated", true)
            PreferencesHelper.shared.putValue("isShowRate", false)
            dialog.dismiss()
        }, "Close", { dialog ->
            dialog.dismiss()
        }, "Never", { dialog ->
            PreferencesHelper.shared.putValue("isShowRate", false)
            dialog.dismiss()
        })
    }

    private fun enableButtonAnimation(isEnable: Boolean = true) {
    }

    private fun enableLoadingAnimation(isEnable: Boolean = true) {
    }
}
