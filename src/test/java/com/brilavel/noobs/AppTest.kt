/*
 * Runs the app's activities under Robolectric and checks what each screen shows, stores and hands
 * on. Each test starts activities with start, which sets them up and idles the main looper. The
 * looper has to run because the ad stubs report loads through posted tasks. Tests then read views,
 * the favorites kept in SharedPreferences, the intents started for results and the results sent
 * back. Card index i is expected to show skins[i], the asset files sorted by name.
 */
package com.brilavel.noobs

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.brilavel.noobs.base.FavSkinsActivity
import com.brilavel.noobs.base.MainActivity
import com.brilavel.noobs.base.OneSkinActivity
import com.brilavel.noobs.base.SplashScreenActivity
import com.google.android.gms.ads.NativeExpressAdView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Robolectric gives each test a fresh application, so stored favorites start empty, as
     * favoriteListReadsEmptyStorageAndKeepsWhatItWrites asserts.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The path is relative, so tests must run from the module root, and !! throws if the folder is
     * missing; listOf(false, true, false) in two tests expects exactly three files here.
     */
    private val skins = File("src/main/assets").list()!!.sorted()

    /**
     * Advances the main looper's clock by millis and runs every task due by then; with 0 it runs
     * only the tasks already queued.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * setup() takes the activity through create, start and resume; the idle after it runs posted
     * work such as the stub ads' onAdLoaded.
     */
    private fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).setup().get().also { idle() }

    /**
     * Tests call this before starting an activity when the activity should read the favorites, and
     * after it when standing in for another screen that stored them.
     */
    private fun favorites(vararg filenames: String) = FavoriteList(app).apply {
        getList()
        filenames.forEach { addSkin(it) }
    }

    /** The cards on screen, once a frame is drawn. */
    private fun cards(activity: Activity): List<View> {
        // childCount counts only laid-out children, so a grid longer than the screen would return
        // fewer cards than there are skins.
        idle(100)
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * The cast throws unless the figure was set as a BitmapDrawable.
     */
    private fun View.image(id: Int) = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
    private fun View.toggle() = findViewById<ToggleButton>(R.id.ic_fav)
    /**
     * Gives the resource id the drawable was loaded from, which lets tests tell which favorite
     * icon is shown.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    /** Taps the view and returns the intent that the activity starts for its result. */
    private fun tap(activity: Activity, view: View): Intent {
        view.performClick()
        idle()
        // nextStartedActivityForResult removes the intent it returns from the queue; if the click
        // started nothing, it is null and .intent throws.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Opens the skin screen the way the grid does, from the card of the given skin. */
    private fun openSkin(index: Int): Pair<MainActivity, OneSkinActivity> {
        val main = start(MainActivity::class.java)
        // The skin screen is built from the very intent the card tap produced, so its extras are
        // the ones the grid sends.
        return main to start(OneSkinActivity::class.java, tap(main, cards(main)[index]))
    }

    /** Whether the figure has the colour of the skin's body. */
    private fun showsSkin(figure: Bitmap, filename: String) =
        figure.getPixel(80, 150) == BitmapFactory.decodeFile("src/main/assets/$filename").getPixel(24, 26)

    @Test
    fun splashStartsTheGridAndFinishes() {
        val splash = start(SplashScreenActivity::class.java)
        // nextStartedActivity, not the for-result queue: the test expects the splash to start the
        // grid with a plain start.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun gridShowsACardPerSkinWithItsFiguresAndStoredFavorites() {
        // Stored before the grid starts, so only card 1 should come up checked.
        favorites(skins[1])
        val cards = cards(start(MainActivity::class.java))
        assertEquals(skins.size, cards.size)
        cards.forEachIndexed { i, card ->
            assertEquals(app.getString(R.string.skin_name), card.findViewById<TextView>(R.id.skin_name_tv).text)
            assertTrue(showsSkin(card.image(R.id.front), skins[i]))
            assertTrue(showsSkin(card.image(R.id.back), skins[i]))
            assertEquals(i == 1, card.toggle().isChecked)
        }
    }

    @Test
    fun cardToggleStoresAndRemovesTheFilename() {
        val toggle = cards(start(MainActivity::class.java))[2].toggle()
        toggle.performClick()
        // A new FavoriteList reads back from storage, so this checks what was written rather than
        // memory.
        assertArrayEquals(arrayOf(skins[2]), FavoriteList(app).getList())
        assertTrue(toggle.isChecked)
        toggle.performClick()
        assertArrayEquals(arrayOf<String>(), FavoriteList(app).getList())
    }

    @Test
    fun cardTapOpensTheSkinScreenWithTheSkin() {
        favorites(skins[0])
        val (main, skin) = openSkin(0)
        val card = cards(main)[0]
        assertEquals(skins[0], skin.intent.getStringExtra("filename"))
        assertTrue(skin.intent.getBooleanExtra("fav", false))
        // sameAs compares pixels, so the skin screen must draw the same figures as the card.
        assertTrue(card.image(R.id.front).sameAs(skin.window.decorView.image(R.id.front)))
        assertTrue(card.image(R.id.back).sameAs(skin.window.decorView.image(R.id.back)))
        assertEquals(R.drawable.ic_button_in_fav, skin.findViewById<ImageView>(R.id.fav_button).resId())
    }

    @Test
    fun cardTapWaitsUpToThreeSecondsForAnUnloadedInterstitial() {
        val main = start(MainActivity::class.java)
        val cards = cards(main)
        cards[0].performClick()
        // Consumes the first started intent, so the assertion below reads the one from the second
        // tap.
        shadowOf(main).nextStartedActivityForResult
        // No idle() runs between the taps, so any loadAd posted after the first ad was shown has
        // not run yet.
        cards[1].performClick() // the ad shown by the first tap is not loaded again yet
        assertEquals(View.VISIBLE, main.findViewById<FrameLayout>(R.id.loadingLayout).visibility)
        // The wait is real time, not the looper clock, then idle() runs what has become due; 3500
        // ms is past the three seconds named in the test.
        Thread.sleep(3500)
        idle()
        assertEquals(skins[1], shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("filename"))
        assertEquals(View.GONE, main.findViewById<FrameLayout>(R.id.loadingLayout).visibility)
    }

    @Test
    fun favoriteListReadsEmptyStorageAndKeepsWhatItWrites() {
        val list = FavoriteList(app)
        assertArrayEquals(arrayOf<String>(), list.getList())
        list.addSkin("a.png")
        list.addSkin("b.png")
        list.removeSkin("a.png")
        assertArrayEquals(arrayOf("b.png"), FavoriteList(app).getList())
        // Mode 0 is MODE_PRIVATE; the list is expected to be stored as a JSON array string under
        // the same name as its file.
        assertEquals("[\"b.png\"]", app.getSharedPreferences(FAVORITE, 0).getString(FAVORITE, null))
    }

    @Test
    fun gridResultUpdatesTheSkinAndRebuildsTheGrid() {
        val main = start(MainActivity::class.java)
        val adapter = main.findViewById<RecyclerView>(R.id.rv).adapter
        // Written straight to storage, as the skin screen would have done before returning.
        favorites(skins[1])
        val result = Intent().putExtra("filename_fav_state", skins[1]).putExtra("file_fav_state", true)
        // RESULT_CANCELED: the grid is expected to rebuild whatever the result code is.
        shadowOf(main).callOnActivityResult(0, Activity.RESULT_CANCELED, result)
        idle()
        // The grid is expected to set a new adapter rather than update the old one.
        assertNotSame(adapter, main.findViewById<RecyclerView>(R.id.rv).adapter)
        assertEquals(listOf(false, true, false), cards(main).map { it.toggle().isChecked })
    }

    @Test
    fun skinScreenFavoriteTogglesOpensTheRaterOnceAndReturnsTheState() {
        // rated is a static flag, so each test that depends on the rater sets it first.
        MainActivity.rated = false
        val (main, skin) = openSkin(1)
        val favButton = skin.findViewById<ImageView>(R.id.fav_button)
        favButton.performClick()
        idle()
        assertArrayEquals(arrayOf(skins[1]), FavoriteList(app).getList())
        assertEquals(R.drawable.ic_button_in_fav, favButton.resId())
        val rater = ShadowDialog.getLatestDialog()
        assertTrue(rater.isShowing)
        rater.dismiss()
        favButton.performClick()
        idle()
        assertArrayEquals(arrayOf<String>(), FavoriteList(app).getList())
        assertEquals(R.drawable.ic_button_not_in_fav, favButton.resId())
        // getLatestDialog still returns the dismissed rater, so not showing means the second tap
        // opened no new one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        shadowOf(skin).clickMenuItem(android.R.id.home)
        assertTrue(skin.isFinishing)
        val result = shadowOf(skin).resultIntent
        assertEquals(skins[1], result.getStringExtra("filename_fav_state"))
        // The default is true, so this also fails if the extra is missing.
        assertFalse(result.getBooleanExtra("file_fav_state", true))
        cards(main)[1].toggle().isChecked = true // a stale card, which only a rebuild redraws
        shadowOf(main).callOnActivityResult(0, shadowOf(skin).resultCode, result)
        idle()
        assertFalse(cards(main)[1].toggle().isChecked)
    }

    @Test
    fun saveCopiesTheSkinToDownloadsAfterTheRewardedAd() {
        // Granted up front, so the first tap saves at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val skin = openSkin(2).second
        skin.findViewById<View>(R.id.download_button).performClick()
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), skins[2])
        // The saved file must match the asset byte for byte.
        assertArrayEquals(File("src/main/assets/${skins[2]}").readBytes(), file.readBytes())
        assertTrue(file.toString() in ShadowMediaScannerConnection.getSavedPaths())
        val download = shadowOf(app.getSystemService(DownloadManager::class.java)).getCompletedDownload(0)
        assertEquals(file.toString(), download.path)
        assertEquals("image/png", download.mimeType)
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        file.delete()
        // Runs the posted loadAd; the stub's show() leaves its ad unloaded, so the second tap can
        // save only after a new ad has loaded.
        idle()
        skin.findViewById<View>(R.id.download_button).performClick() // a new rewarded ad was loaded
        assertTrue(file.exists())
    }

    @Test
    fun saveWithoutPermissionsRequestsThemAndWritesOnceTheyAreGranted() {
        val skin = openSkin(2).second
        skin.findViewById<View>(R.id.download_button).performClick()
        val request = shadowOf(skin).lastRequestedPermission
        // 123 is the request code the skin screen is expected to use.
        assertEquals(123, request.requestCode)
        assertEquals(
            setOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            request.requestedPermissions.toSet())
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), skins[2])
        assertFalse(file.exists())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // IntArray(2) holds two zeros, PERMISSION_GRANTED, one per permission; the shadow grant
        // above lets any later permission check pass too.
        skin.onRequestPermissionsResult(123, request.requestedPermissions, IntArray(2))
        assertTrue(file.exists())
    }

    @Test
    fun favoritesScreenListsTheFavoritesAndDropsOnesUnfavoritedOnTheSkinScreen() {
        MainActivity.rated = true
        // The favorites screen is expected to list them in stored order, so cards[0] shows
        // skins[2].
        favorites(skins[2], skins[0])
        val main = start(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.favorites)
        idle()
        val favs = start(FavSkinsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
        val cards = cards(favs)
        assertEquals(2, cards.size)
        assertTrue(showsSkin(cards[0].image(R.id.front), skins[2]))
        assertTrue(showsSkin(cards[1].image(R.id.back), skins[0]))

        cards[0].toggle().performClick()
        assertArrayEquals(arrayOf(skins[0]), FavoriteList(app).getList())
        // The result is expected to be set as soon as the toggle is clicked, before the screen
        // closes.
        assertEquals(skins[2], shadowOf(favs).resultIntent.getStringExtra("filename_fav_state"))

        val skin = start(OneSkinActivity::class.java, tap(favs, cards[1]))
        assertEquals(skins[0], skin.intent.getStringExtra("filename"))
        skin.findViewById<View>(R.id.fav_button).performClick()
        skin.onBackPressed()
        shadowOf(favs).callOnActivityResult(0, shadowOf(skin).resultCode, shadowOf(skin).resultIntent)
        idle()
        // Unfavoriting on the skin screen and coming back is expected to drop the card, leaving
        // none.
        assertEquals(0, cards(favs).size)
        shadowOf(main).callOnActivityResult(0, shadowOf(favs).resultCode, shadowOf(favs).resultIntent)
        // No idle() is needed here because cards() idles first.
        assertEquals(listOf(false, false, false), cards(main).map { it.toggle().isChecked })
    }

    @Test
    fun favoritesScreenOpensEmptyWithNoFavorites() {
        assertEquals(0, cards(start(FavSkinsActivity::class.java)).size)
    }

    @Test
    fun skinScreenShowsTheNativeAdLoadedAndMuted() {
        val ad = openSkin(0).second.findViewById<NativeExpressAdView>(R.id.adView)
        assertEquals(View.VISIBLE, ad.visibility)
        assertEquals("Ad", ad.text)
        // videoOptions is set only by the app, so !! fails if the skin screen never sets it.
        assertTrue(ad.videoOptions!!.startMuted)
    }
}
