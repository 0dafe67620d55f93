package ae.alrolin.fast.nowvpn

/** What an interstitial reports to the listener set with BaseActivity.setAdsListener. */
enum class AdsStatus {
    LOADED, FAILED, OPENED, CLOSED
}
