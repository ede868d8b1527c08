/*
 * Shows one skin's front and back images taken from the launching Intent, lets the user toggle
 * that skin in a FavoriteList, and copies the skin's asset file into the public Downloads folder.
 * onCreate reads the extras, wires the favorite and download buttons, and calls initAds. The
 * favorite toggle writes the skin's new state into the result Intent for the caller. A download
 * runs downloadSkin, then the rewarded-ad callbacks, then checkPermissions, then save (directly or
 * through onRequestPermissionsResult). The rewarded flag and the current mRewardedAd are shared
 * across those steps.
 */
package com.brilavel.noobs.base

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.androidsx.rateme.RateMeDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.NativeExpressAdView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.brilavel.noobs.FavoriteList
import com.brilavel.noobs.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class OneSkinActivity : AppCompatActivity() {

    /**
     * Set first in initAds and replaced after every shown ad; the download button reaches it only
     * after onCreate has called initAds.
     */
    private lateinit var mRewardedAd: RewardedAd
    /**
     * Set by onUserEarnedReward and read in onRewardedAdClosed to decide whether the skin is
     * saved.
     */
    private var rewarded = false
    /**
     * Used three ways: as the key in FavoriteList, as the asset name read by save, and as the name
     * of the file written to Downloads.
     */
    private lateinit var filename: String
    private lateinit var frontBitmap: Bitmap
    private lateinit var backBitmap: Bitmap
    /**
     * Starts from the fav extra and is flipped on each favorite tap, so it always holds the state
     * last sent back in the result.
     */
    private var inFav: Boolean = false
    private lateinit var favoriteList: FavoriteList
    private lateinit var mVideoController: VideoController
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_skin)

        // get Intent's params
        this.favoriteList = FavoriteList(this@OneSkinActivity.applicationContext)
        // The casts throw if an extra is absent, so the caller must supply front, back and
        // filename.
        this.frontBitmap = this.intent.getParcelableExtra("front") as Bitmap
        this.backBitmap = this.intent.getParcelableExtra("back") as Bitmap
        this.filename = this.intent.getStringExtra("filename") as String
        // A missing fav extra counts as not a favorite.
        this.inFav = this.intent.getBooleanExtra("fav", false)

        val frontImageView: ImageView = this.findViewById(R.id.front)
        frontImageView.setImageBitmap(this.frontBitmap)

        val backImageView: ImageView = this.findViewById(R.id.back)
        backImageView.setImageBitmap(this.backBitmap)

        // The starting icon follows the extra; the click handler below decides by the stored list
        // instead.
        if (inFav) {
            val skinFav = this.findViewById<ImageView>(R.id.fav_button)
            skinFav.setImageDrawable(resources.getDrawable(R.drawable.ic_button_in_fav))
        }
        else {
            val skinFav = this.findViewById<ImageView>(R.id.fav_button)
            skinFav.setImageDrawable(resources.getDrawable(R.drawable.ic_button_not_in_fav))
        }

        val favButton = this.findViewById<ImageView>(R.id.fav_button)

        favButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {

                // initRater sets rated to true before showing, so the dialog appears at most once
                // while that flag stays set.
                if (MainActivity.rated == false) {
                    this@OneSkinActivity.initRater()
                }

                // Membership is read from the stored list, so the toggle follows what is saved
                // even if inFav disagrees.
                if (filename in this@OneSkinActivity.favoriteList.getList()) {
                    this@OneSkinActivity.favoriteList.removeSkin(filename)

                    val newFavButton = findViewById<ImageView>(R.id.fav_button)
                    newFavButton.setImageDrawable(resources.getDrawable(R.drawable.ic_button_not_in_fav))

                    this@OneSkinActivity.inFav = false
                } else {
                    this@OneSkinActivity.favoriteList.addSkin(filename)
                    val newFavButton = findViewById<ImageView>(R.id.fav_button)
                    newFavButton.setImageDrawable(resources.getDrawable(R.drawable.ic_button_in_fav))

                    this@OneSkinActivity.inFav = true
                }

                // The result is replaced on each tap, so the caller sees only the last state; it
                // comes with RESULT_CANCELED, so the caller must read these extras rather than
                // rely on the result code.
                val resultIntent = Intent()
                resultIntent.putExtra("filename_fav_state", this@OneSkinActivity.filename)
                resultIntent.putExtra("file_fav_state", this@OneSkinActivity.inFav)
                setResult(Activity.RESULT_CANCELED, resultIntent)
            }
        });

        val downloadButton = this.findViewById<Button>(R.id.download_button)

        downloadButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                this@OneSkinActivity.downloadSkin()
            }
        });


        // The double bang throws if the theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        initAds()

    }

    @Suppress("DEPRECATION")
    private fun initAds() {
        val adView = this.findViewById<NativeExpressAdView>(R.id.adView)
        adView.visibility = View.VISIBLE

        // Ad video starts muted.
        findViewById<NativeExpressAdView>(R.id.adView).videoOptions = VideoOptions.Builder().setStartMuted(true).build()

        // The controller is kept in a field so the listener below can ask whether the loaded ad
        // has video.
        findViewById<NativeExpressAdView>(R.id.adView).videoController.apply {
            mVideoController = this
        }
        mVideoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                Log.d("MYLOG", "Video playback is finished.")
                super.onVideoEnd()
            }
        })

        findViewById<NativeExpressAdView>(R.id.adView).setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // Only logs the kind of ad; nothing else depends on it.
                if (mVideoController.hasVideoContent()) {
                    Log.d("MYLOG", "Received an ad that contains a video asset.")
                } else {
                    Log.d("MYLOG", "Received an ad that does not contain a video asset.")
                }
            }

        })

        findViewById<NativeExpressAdView>(R.id.adView).loadAd(AdRequest.Builder().build())

        // The rewarded ad is loaded here and again each time one closes; downloadSkin acts only
        // after a load completes.
        mRewardedAd = RewardedAd(this, getString(R.string.ad_id_rewarded))

        // Both callbacks are empty; downloadSkin learns of a finished load only through isLoaded.
        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdFailedToLoad(errorCode: Int) {

            }

            // Ad successfully loaded
            override fun onRewardedAdLoaded() {

            }
        }

        mRewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)

    }

    private fun initRater() {
        // The flag is set before building the dialog, so a failure while showing still stops
        // further attempts.
        MainActivity.rated = true
        val rateMeDialog = RateMeDialog.Builder(packageName, getString(R.string.app_name))
            .setHeaderBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
            .setBodyBackgroundColor(resources.getColor(R.color.colorPrimary))
            .showAppIcon(R.mipmap.icon)
            .setRateButtonBackgroundColor(resources.getColor(R.color.colorButton))
            .build()

        // Uses the framework fragmentManager, not the support one.
        rateMeDialog.show(fragmentManager, "plain-dialog")
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow behaves exactly like Back.
        super.onBackPressed()
        return true;
    }

    private fun downloadSkin() {
        // If no ad has finished loading, the tap only logs and nothing is saved; the user must tap
        // again later.
        if (mRewardedAd.isLoaded) {
            @Suppress("DEPRECATION")
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    // Ad opened.
                }

                // Saving starts only when the ad closes after a reward was earned. rewarded is
                // never cleared here, so later downloads in this activity save once their ad
                // closes. A shown ad is used up, so the next one is loaded here.
                override fun onRewardedAdClosed() {
                    // Ad closed.
                    mRewardedAd = RewardedAd(this@OneSkinActivity, getString(R.string.ad_id_rewarded))
                    mRewardedAd.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {})
                    if (rewarded)
                        checkPermissions()
                }

                override fun onUserEarnedReward(reward: RewardItem) {
                    // User earned reward.

                    rewarded = true
                }

                // If the ad cannot be shown, the skin is saved anyway without a reward.
                override fun onRewardedAdFailedToShow(errorCode: Int) {
                    // Ad failed to display.

                    checkPermissions()
                }
            }
            // All saving is triggered from the callbacks above, not from this call.
            mRewardedAd.show(this, adCallback)
        } else {
            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
        }

    }

    /**
     * Below Android M storage permissions are granted at install, so save runs at once.
     */
    private fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val read_perm_granted: Int = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            val write_perm_granted: Int = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Both permissions must be granted; if either is missing, both are requested again.
            if (read_perm_granted == PackageManager.PERMISSION_GRANTED && write_perm_granted == PackageManager.PERMISSION_GRANTED) {
                save()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both branches send the same request with code 123, which
                // onRequestPermissionsResult matches.
                this.requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE), 123)
            } else
                this.requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE), 123)
        } else
            save()
    }

    // The answer to the request above: save runs once both permissions are granted.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty array (request cancelled) or a result such as GRANTED, DENIED fails this check,
        // so nothing is saved until the user taps download again.
        if (requestCode == 123 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            save()
    }

    /**
     * The asset named filename is copied to Downloads under the same name, and an existing file
     * there is overwritten.
     */
    private fun save() {
        val extstore = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
        )
        val myfile = File(extstore, this.filename)
        // An IOException at any step goes to the empty catch, ending the save with no toast.
        try {
            extstore.mkdirs()

            val stream_in = this.resources.assets.open(this.filename)
            val fOut = FileOutputStream(myfile)
            // The copy is a single read into a buffer sized by available() and a single write of
            // that buffer.
            val buffer = ByteArray(stream_in.available())
            stream_in.read(buffer)
            fOut.write(buffer)
            stream_in.close()
            fOut.close()
            // Register the file in the media index
            MediaScannerConnection.scanFile(
                this,
                arrayOf(myfile.toString()),
                null, object: MediaScannerConnection.OnScanCompletedListener{
                    override fun onScanCompleted(path: String?, uri: Uri?) {}
                }
            )
            // Lists the file in the system Downloads app with the filename as title, MIME
            // image/png, and the last true requesting a completion notification.
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            downloadManager.addCompletedDownload(
                filename,
                "Downloaded",
                true,
                "image/png",
                myfile.toString(),
                3000,
                true
            )
            // Reached only when every step above succeeded.
            Toast.makeText(
                applicationContext,
                R.string.saved,
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: IOException) {
        }
    }
}
