/*
 * Shows a splash layout, initializes Mobile Ads and loads an interstitial, whose outcome decides
 * when MainActivity starts. On a successful load, MainActivity starts, the splash finishes and the
 * interstitial is shown over it. On a failed load, a Timer waits 14385 ms and then does the same
 * on the UI thread. The timer is shared with onDestroy, which cancels it. startMainActivity is
 * internal so other classes in the module can start the switch.
 */
package com.brilavel.noobs.base

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.brilavel.noobs.R

import java.util.Timer
import java.util.TimerTask

class SplashScreenActivity : AppCompatActivity()  {
    private lateinit var mInterstitialSplash:InterstitialAd
    /**
     * One timer per activity; once onDestroy cancels it, no task can be scheduled on it again.
     */
    private val timer = Timer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        MobileAds.initialize(this)
        loadInter()
    }

    // A splash that is left or rotated away starts nothing later.
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    internal fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash so Back from MainActivity does not return to it.
        finish()
    }

    private fun loadInter() {
        mInterstitialSplash = InterstitialAd(this)
        mInterstitialSplash.adUnitId = getString(R.string.ad_id_interstitial)

        mInterstitialSplash.adListener = object: AdListener() {
            override fun onAdLoaded() {
                // MainActivity is started before the ad is shown, so the interstitial appears over
                // it.
                this@SplashScreenActivity.startMainActivity()
                if (mInterstitialSplash.isLoaded) {
                    mInterstitialSplash.show()
                }

            }

            override fun onAdFailedToLoad(errorCode: Int) {
                timer.schedule(object: TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so starting the activity is
                        // posted to the UI thread.
                        this@SplashScreenActivity.runOnUiThread {
                            this@SplashScreenActivity.startMainActivity()
                            if (mInterstitialSplash.isLoaded) {
                                mInterstitialSplash.show()
                            }
                        }
                    }
                }, 14385)
            }
        }

        mInterstitialSplash.loadAd(AdRequest.Builder().build())
    }
}
