/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * the app calls. Every ad loads at once, with no network, and reports it on the main thread;
 * showing an ad displays nothing.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

internal fun onMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var adListener = AdListener()
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) = onMainThread {
        isLoaded = true
        adListener.onAdLoaded()
    }

    /** Displays nothing; the ad is used up until the next loadAd. */
    fun show() {
        isLoaded = false
    }
}

class VideoOptions(val startMuted: Boolean) {
    class Builder {
        private var startMuted = false
        fun setStartMuted(startMuted: Boolean) = apply { this.startMuted = startMuted }
        fun build() = VideoOptions(startMuted)
    }
}

class VideoController {
    /** The stand-in's ads hold no video, so the callbacks are never called. */
    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks) {}
    fun hasVideoContent() = false

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}

/** A grey box that says "Ad" once its ad is loaded. */
class NativeExpressAdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var videoOptions: VideoOptions? = null
    val videoController = VideoController()
    private var adListener = AdListener()

    init {
        gravity = Gravity.CENTER
        minHeight = 120
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    fun loadAd(request: AdRequest) = onMainThread {
        text = "Ad"
        adListener.onAdLoaded()
    }
}
