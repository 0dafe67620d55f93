/*
 * Gives the screens their ad handling. A subclass turns interstitials on by overriding
 * isUseInterAds, then calls setupInterAds, loadInterstitialAd and showInterstitialAd in that
 * order. Until setupInterAds has created the ad, loading and showing do nothing and
 * isInterstitialLoaded gives false, since all three go through the nullable field. Each load,
 * fail, open and close event becomes an AdsStatus passed to report.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.helper.Config
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/** The app's screens: the banner listener and one interstitial whose events go to the listener set last. */
abstract class BaseActivity : AppCompatActivity() {
    private var interstitialAd: InterstitialAd? = null
    private var adsListener: ((AdsStatus) -> Unit)? = null

    /**
     * Overrides nothing, so banner events are received and ignored.
     */
    val adsBannerListener = object : AdListener() {}

    open fun setConnectedVPN(uuid: String?) {
    }

    open fun isUseInterAds(): Boolean = false

    fun adRequestBuild(): AdRequest = AdRequest.Builder().build()

    fun setupInterAds() {
        // Screens that keep the default false return here, and interstitialAd stays null.
        if (!isUseInterAds()) return
        interstitialAd = InterstitialAd(this).apply {
            adUnitId = Config.getInterstitialId()
            adListener = object : AdListener() {
                override fun onAdLoaded() = report(AdsStatus.LOADED)
                override fun onAdFailedToLoad(errorCode: Int) = report(AdsStatus.FAILED)
                override fun onAdOpened() = report(AdsStatus.OPENED)
                override fun onAdClosed() = report(AdsStatus.CLOSED)
            }
        }
    }

    private fun report(status: AdsStatus) {
        // Events that arrive before setAdsListener is called are dropped, not queued.
        adsListener?.invoke(status)
    }

    fun loadInterstitialAd() {
        // Skips the request while an ad is already loaded, so calling this again after LOADED
        // sends nothing.
        interstitialAd?.let { if (!it.isLoaded) it.loadAd(adRequestBuild()) }
    }

    /** True when an interstitial is ready and the caller wants to show one. */
    fun isInterstitialLoaded(wantToShow: Boolean): Boolean = wantToShow && interstitialAd?.isLoaded == true

    fun setAdsListener(listener: (AdsStatus) -> Unit) {
        adsListener = listener
    }

    fun showInterstitialAd() {
        interstitialAd?.show()
    }
}
