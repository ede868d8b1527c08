/*
 * Lists the user's favourite skins: each filename in FavoriteList is opened as an asset, decoded,
 * and rendered into front and back previews, then handed to a SkinAdapter in chunks of 30. Tapping
 * a skin opens OneSkinActivity, which is shown behind an interstitial ad. Toggling a favourite
 * here, or getting a result back from the skin screen, updates the Skin and sets a result intent
 * with the filename and its new state. A result from the skin screen also rebuilds the whole list
 * from FavoriteList. favoriteList must be created before makeItemsList runs, and skinAdapter is
 * only created when there is at least one item.
 */
package com.brilavel.noobs.base

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.brilavel.noobs.BasicSkin
import com.brilavel.noobs.FavoriteList
import com.brilavel.noobs.R
import com.brilavel.noobs.Skin
import com.brilavel.noobs.SkinAdapter
import com.brilavel.noobs.SkinRenderer

import java.io.IOException
import java.io.InputStream
import java.util.Timer
import java.util.TimerTask

class FavSkinsActivity : AppCompatActivity() {
    /**
     * Rebuilt from FavoriteList by makeItemsList. It is emptied first in clearAdapter, so entries
     * are not duplicated.
     */
    private val items = mutableListOf<Skin>()
    private lateinit var skinAdapter: SkinAdapter
    private lateinit var favoriteList: FavoriteList
    lateinit var mInterstitialAd: InterstitialAd

    /**
     * Passes the previews, filename and favourite flag as extras, with request code 0, so
     * OneSkinActivity can show the skin without reloading it.
     */
    private val downloadClick: (skin: Skin) -> Unit = {
        val intent = Intent(applicationContext, OneSkinActivity::class.java)
        intent.putExtra("front", it.frontPreview)
        intent.putExtra("back", it.backPreview)
        intent.putExtra("filename", it.filename)
        intent.putExtra("fav", it.inFav)
        showInterstitialBeforeOneSkin(intent, 0)
    }

    /**
     * The favourite list decides the toggle, not it.inFav, so a stale flag on the Skin cannot flip
     * it the wrong way. The result is always RESULT_CANCELED, and the caller reads only the
     * extras.
     */
    private val favClick: (skin: Skin) -> Unit = {
        if (favoriteList.getList().contains(it.filename)) {
            it.inFav = false
            favoriteList.removeSkin(it.filename)
        }
        else {
            it.inFav = true
            favoriteList.addSkin(it.filename)
        }
        val resultIntent = Intent()
        resultIntent.putExtra("filename_fav_state", it.filename)
        resultIntent.putExtra("file_fav_state", it.inFav)
        setResult(Activity.RESULT_CANCELED, resultIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fav_skins)
        favoriteList = FavoriteList(applicationContext)

        makeItemsList()
        if (items.isNotEmpty())
            initAdapter()
        initAds()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val filename = data.getStringExtra("filename_fav_state")
            val isInFav = data.getBooleanExtra("file_fav_state", false)
            // Matches by filename, and the first match wins.
            val item = items.firstOrNull { it.filename == filename }
            item!!.inFav = isInFav
            // Rebuilding from FavoriteList drops any skin that was unfavourited on the skin
            // screen.
            clearAdapter()
            // Handed on, so the main screen also hears of changes made on the skin screen.
            setResult(Activity.RESULT_CANCELED, data)
        }
    }

    private fun initAdapter() {
        val chunks = items.chunked(30)
        // Index of the last chunk given to the adapter. It is a new local on each initAdapter
        // call, so a rebuild starts again from chunk 0.
        var k = 0
        skinAdapter =
                    object : SkinAdapter(downloadClick, favClick) {
                        // Appends the next chunk of 30 skins after a delay
                        override fun uploadItems() {
                            // The next chunk, chunks[k + 1], is taken before k is incremented, so a
                            // second call within the delay appends the chunk after it. With 65
                            // skins the chunks are 30, 30 and 5; chunk 0 is added below and two
                            // calls append chunks 1 and 2, after which this does nothing.
                            if (k < chunks.size-1) {
                                findViewById<FrameLayout>(R.id.rv_loading_layout).visibility = View.VISIBLE
                                val next = chunks[k + 1]
                                findViewById<RecyclerView>(R.id.rv).postDelayed({
                                    addItems(next)
                                    findViewById<FrameLayout>(R.id.rv_loading_layout).visibility = View.GONE
                                }, 5000L)
                                k++
                            }
                        }
                    }
        // Throws when there are no chunks, so callers only reach this when items is not empty.
        skinAdapter.addItems(chunks[0])
        // Icons drawn for the in-favourites and not-in-favourites states.
        skinAdapter.loadImages(
                resources.getDrawable(R.drawable.ic_button_in_fav),
                resources.getDrawable(R.drawable.ic_button_not_in_fav)
        )
        findViewById<RecyclerView>(R.id.rv).adapter = skinAdapter
    }

    private fun clearAdapter() {
        // Removing every element of the list from itself leaves it empty.
        items.removeAll(items)
        Log.d("TAG", "clearAdapter: $items")
        Log.d("TAG", "clearAdapter: ${favoriteList.getList()}")
        makeItemsList()
        Log.d("TAG", "clearAdapter: $items")
        // The old adapter's items are cleared before initAdapter attaches a fresh adapter that
        // starts at chunk 0.
        skinAdapter.clear()
        if (items.isNotEmpty()) {
            initAdapter()
        }
    }

    private fun makeItemsList() {
        val favList = favoriteList.getList()
        val assetManager = applicationContext.assets
        // Each favourite filename is used as an asset path. Skins that fail to open are logged and
        // skipped, so items can be shorter than the favourite list.
        favList.forEach {
            try {
                val name: String = getString(R.string.skin_name)
                val inputStream: InputStream = assetManager.open(it)
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                val frontPreview =
                        SkinRenderer.getSkinPreview(bitmap, SkinRenderer.Side.FRONT, 10, BasicSkin.Model.ALEX)
                val backPreview =
                        SkinRenderer.getSkinPreview(bitmap, SkinRenderer.Side.BACK, 10, BasicSkin.Model.ALEX)
                // Always true here, because the filename comes from favList itself.
                val state = favList.contains(it)
                Log.d("TAG", "makeItemsList: $it $state")
                items.add(Skin(name, frontPreview, backPreview, it, state))
            } catch (e: IOException) {
                Log.e("TAG", "$e")
            }
        }
    }

    private fun initAds() {
        // Called after the list is built. Any tap needs this ad object to exist first.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.ad_id_interstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    private fun showInterstitialBeforeOneSkin(intent: Intent, requestCode: Int) {
        findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        // When the ad is ready, the skin screen is started and the ad is shown over it straight
        // away.
        if (mInterstitialAd.isLoaded) {
            startActivityForResult(intent, requestCode)
            mInterstitialAd.show()
            findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.GONE
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
            // Give the ad a few seconds to load, then open the skin anyway
            val timer = Timer()
            // TimerTask runs off the main thread, so starting the activity and changing views go
            // through runOnUiThread. With a 3000 ms delay, the ad is shown only if it finished
            // loading in that time.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        startActivityForResult(intent, requestCode)
                        if (mInterstitialAd.isLoaded)
                            mInterstitialAd.show()
                        findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.GONE
                    }
                }
            }, 3000L)
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }
        // Requests another ad after each tap, so a later tap may find one already loaded.
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

}
