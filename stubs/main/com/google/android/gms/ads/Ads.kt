/* Stand-in for the ad service's SDK: blank ads that report loaded, opened and closed. Nothing is fetched. */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val LARGE_BANNER = AdSize(320, 100)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

private fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    fun setAdSize(adSize: AdSize) {
        minimumWidth = adSize.width
        minimumHeight = adSize.height
    }

    /**
     * Never fails and ignores the request and adUnitId; the SDK's AdView throws
     * IllegalStateException when the ad size or ad unit ID is unset.
     */
    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.LTGRAY)
        post { adListener?.onAdLoaded() }
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    /** A blank ad opens and closes straight away. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
