/*
 * Full-screen kiosk activity that starts the local server through Ds.start and shows its player
 * page in a WebView. The page is loaded over loopback, so its requests count as local for the
 * /api/local endpoints. Load errors schedule a reload after 3 seconds on the main-thread handler,
 * and onDestroy clears those callbacks. System bars are hidden again on every resume and focus
 * gain, and Back does nothing.
 */
package de.cyvobex.player

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {

    private lateinit var web: WebView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Points at the loopback address so the page can use the loopback-only API.
     */
    private val url = "http://127.0.0.1:$HTTP_PORT/player?device=1"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bildschirm bleibt an, Vollbild / Immersiv.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Runs before the WebView loads the URL. If the server is not yet reachable, the retry in
        // onReceivedError covers it.
        Ds.start(this)

        web = WebView(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false   // Autoplay ohne Geste
            // Together with the server's no-store header, every load fetches the current page.
            cacheMode = WebSettings.LOAD_NO_CACHE      // immer ohne WebView-Cache laden
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        web.webViewClient = object : WebViewClient() {
            // Bei einem Ladefehler nach 3 s erneut laden.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Each failed load schedules another reload, so retries go on every 3 seconds
                // until a load succeeds.
                handler.postDelayed({ web.loadUrl(url) }, 3000)
            }
        }
        web.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        // Pauses and resumes the WebView together with the activity.
        web.onResume()
        hideSystemUi()
    }

    override fun onPause() { super.onPause(); web.onPause() }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        // Sticky immersive mode lets a swipe show the bars briefly, after which they hide again.
        // Focus changes call this again to be sure.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    // Zurück-Taste macht nichts (Player bleibt aktiv).
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* bewusst leer */ }

    override fun onDestroy() {
        // Drops pending reloads so none run against the destroyed WebView.
        handler.removeCallbacksAndMessages(null)
        web.destroy()
        super.onDestroy()
    }
}
