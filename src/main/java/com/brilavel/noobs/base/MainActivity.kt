/*
 * Builds a browsable grid of skins from the PNG files at the root of the app's assets, shows it in
 * pages and puts an interstitial ad in front of each screen change. onCreate must run its steps in
 * order: it opens the favorites store, collects the asset names, decodes each PNG into front and
 * back previews with a favorite flag, and only then builds the adapter from those items and loads
 * the ad. The items list and the favorites store are shared by the click handlers and by
 * onActivityResult. When another screen returns, onActivityResult syncs the flags from the store
 * and rebuilds the adapter.
 */
package com.brilavel.noobs.base

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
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

/**
 * A skin tap and any menu item both go through showInterstitial with request code 0, so results
 * from either screen arrive in onActivityResult the same way.
 */
class MainActivity : AppCompatActivity() {


    private lateinit var favoriteList: FavoriteList
    private val itemsNames = mutableListOf<String>()
    private val items = mutableListOf<Skin>()
    lateinit var mInterstitialAd: InterstitialAd
    private lateinit var skinAdapter: SkinAdapter
    /**
     * Passes the skin's previews, filename and favorite flag to the detail screen; what that
     * screen returns is handled in onActivityResult.
     */
    private val downloadClick = { item: Skin ->
        val intent = Intent(applicationContext, OneSkinActivity::class.java).apply {
            putExtra("front", item.frontPreview)
            putExtra("back", item.backPreview)
            putExtra("filename", item.filename)
            putExtra("fav", item.inFav)

        }
        showInterstitial(intent, 0)

    }

    /**
     * The choice is made from the stored favorites, not from item.inFav, so the flag and the store
     * end up matching even if the flag was stale.
     */
    private val favClick = { item: Skin ->
        if (favoriteList.getList().contains(item.filename)) {
            item.inFav = false
            favoriteList.removeSkin(item.filename)

        } else {
            item.inFav = true
            favoriteList.addSkin(item.filename)
        }
    }

    companion object {
        var rated = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        favoriteList = FavoriteList(applicationContext)
        makeItemsNamesList()
        makeItemsList()
        initAdapter()
        initAds()
    }

    private fun initAdapter() {
        // With 75 skins this gives chunks of 30, 30 and 15. Chunk 0 is shown at once, uploadItems
        // then adds chunk 1 when k is 0 and chunk 2 when k is 1, and does nothing once k reaches
        // 2.
        val chunks = items.chunked(30)
        var k = 0
        // k and chunks are local to this call, so a rebuild through clearAdapter starts paging
        // again from chunk 0.
        skinAdapter = object : SkinAdapter(downloadClick, favClick) {
            override fun uploadItems() {
                // Stops once the last chunk has been scheduled; k never goes past chunks.size - 1.
                if (k < chunks.size - 1) {
                    findViewById<FrameLayout>(R.id.rv_loading_layout).visibility =
                        View.VISIBLE

                    // The next chunk is taken now, as k moves on before this block runs
                    val next = chunks[k + 1]
                    findViewById<RecyclerView>(R.id.rv).postDelayed({
                        addItems(next)
                        findViewById<FrameLayout>(R.id.rv_loading_layout).visibility =
                            View.GONE
                    }, 1000)
                    k++
                }
            }
        }

        skinAdapter.addItems(chunks[0])

        val inFavDrawable = resources.getDrawable(R.drawable.ic_button_in_fav)
        val notInFavDrawable = resources.getDrawable(R.drawable.ic_button_not_in_fav)

        // Both drawables are handed to the adapter before it is attached to the list.
        skinAdapter.loadImages(inFavDrawable, notInFavDrawable)

        val rv = findViewById<RecyclerView>(R.id.rv)

        rv.adapter = skinAdapter

    }

    private fun initAds() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.ad_id_interstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * requestCode and resultCode are ignored; work is done only when the returning screen set
     * result data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val filename = data.getStringExtra("filename_fav_state")
            val isInFav = data.getBooleanExtra("file_fav_state", false)
            val skin = items.find { it.filename == filename }
            skin!!.inFav = isInFav
            // The favorites screen may have changed several skins, so all are read again.
            val favorites = favoriteList.getList()
            items.forEach { it.inFav = favorites.contains(it.filename) }
            clearAdapter()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        return true

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        showInterstitial(Intent(this, FavSkinsActivity::class.java), 0)
        return true
    }

    /**
     * The loading overlay covers the screen until the next activity is started. If an ad is ready,
     * the activity starts and the ad is shown at once; otherwise the launch waits 3000 ms and
     * shows the ad only if it has loaded by then.
     */
    private fun showInterstitial(intent: Intent, requestCode: Int){
        findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        if (mInterstitialAd.isLoaded) {
            startActivityForResult(intent, requestCode)
            mInterstitialAd.show()
            findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.GONE
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")

            // TimerTask runs on a background thread, so the launch and the view changes are posted
            // back with runOnUiThread.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        startActivityForResult(intent, requestCode)
                        if (mInterstitialAd.isLoaded) {
                            mInterstitialAd.show()
                        }
                        findViewById<FrameLayout>(R.id.loadingLayout).visibility =
                            View.GONE
                    }
                }
            }, 3000)

            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }
        // A new ad request is made after every call, in both branches, so an ad is being fetched
        // for the next navigation.
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Empties the adapter and builds a new one from items, so updated inFav flags are drawn again
     * and paging restarts from the first chunk.
     */
    private fun clearAdapter() {
        skinAdapter.clear()
        initAdapter()
    }

    private fun makeItemsNamesList() {//создать список со всеми скинами
        try {
            // Only root-level names that contain ".png" are kept; an IOException while listing
            // leaves itemsNames empty.
            val list = applicationContext.assets.list("")!!
            if (list.isNotEmpty()) {
                for (f in list) {
                    if (f.contains(".png") && !f.contains("/")) {
                        itemsNames.add(f)
                    }
                }
            }

        } catch (e: IOException) {
        }

    }

    private fun makeItemsList() { // создать список скинов
        // создаем скины
        val favorites = favoriteList.getList()
        for (skinName in itemsNames) {
            try {
                // Every skin gets the same display name from this string resource, so only
                // filename tells skins apart.
                val skinPrefix = getString(R.string.skin_name)
                val ims: InputStream =
                    applicationContext.assets.open(skinName)
                val src = BitmapFactory.decodeStream(ims)
                ims.close()

                // Both previews are rendered at scale 10 with the ALEX model for every file.
                val frontPreview = SkinRenderer.getSkinPreview(
                    src,
                    SkinRenderer.Side.FRONT,
                    10,
                    BasicSkin.Model.ALEX
                )
                val backPreview = SkinRenderer.getSkinPreview(
                    src,
                    SkinRenderer.Side.BACK,
                    10,
                    BasicSkin.Model.ALEX
                )
                // The favorites list is read once before the loop, so each skin's flag reflects
                // the store as it was when loading began.
                val isInFav = favorites.contains(skinName)
                items.add(Skin(name = skinPrefix, frontPreview = frontPreview, backPreview = backPreview, filename = skinName, inFav = isInFav))
            } catch (e: IOException) {
                // A file that fails to open is logged and skipped, so items can be shorter than
                // itemsNames.
                Log.e("TAG", e.toString())
            }
        }
    }
}
