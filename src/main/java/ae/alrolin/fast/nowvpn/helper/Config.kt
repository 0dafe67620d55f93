package ae.alrolin.fast.nowvpn.helper

/** Ad unit ids: the ad network's public test units. */
object Config {
    fun getBannerId() = "ca-app-pub-3940256099942544/6300978111"

    fun getInterstitialId() = "ca-app-pub-3940256099942544/1033173712"
}
