/*
 * Shows the result page of a finished scan in an AdvancedWebView, with a loading panel that covers
 * the page while it loads. onStart runs after onCreateView has built the view: it styles the
 * progress indicator, attaches ResultWebViewClient and this fragment as the listener, then either
 * hands the result URL to an outside activity and switches back to the scan fragment, or loads the
 * URL in the WebView. The listener callbacks show the panel when a page starts and hide it when
 * the first page finishes or progress reaches 100.
 */
package app.result.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce
import com.torroren.android.sdk.commons.ui.webview.AdvancedWebView
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.result.AvResultWebViewFragment
import java.util.Locale

/**
 * Result fragment that displays the result of a previously completed scan in a WebView.
 * App store links are opened outside of the WebView.
 */
open class ResultWebViewFragmentBase : ResultFragment(), AdvancedWebView.Listener
{
    companion object
    {
        const val INIT_ANIMATION_TIME: Long = 500

        const val CAMERA_PERMISSIONS_REQUEST_MANDATORY: Int = 100
        const val LOCATION_PERMISSIONS_REQUEST_OPTIONAL: Int = 101

        /** Utility helper to instantiate the fragment without needing to construct all objects.
         *
         * @param branding the [AvBranding] configuration instance.
         * @param scanResult the previously obtained [AvScanResult].
         * @return a fully initialized and ready to use [AvResultWebViewFragment].
         */
        fun newInstance(branding: AvBranding, scanResult: AvScanResult): AvResultWebViewFragment
        {
            // The returned fragment is an AvResultWebViewFragment, not this base class; its
            // arguments carry the two values under the keys branding and scanResult.
            val bundle = Bundle()
            bundle.putSerializable("branding", branding)
            bundle.putSerializable("scanResult", scanResult)

            val ret = AvResultWebViewFragment()
            ret.arguments = bundle
            return ret
        }
    }

    private lateinit var avWebViewClient: ResultWebViewClient

    // Starts false and becomes true on the first onPageFinished; nothing here resets it.
    protected var redirectUrlOpen = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        this.setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        // Both flags go on the host activity's window, so they apply to the whole window; with no
        // activity attached, the ?. skips them.
        this.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        this.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.av_fragment_result_webview, container, false)
    }

    override fun onDestroy()
    {
        super.onDestroy()
    }

    override fun onDownloadRequested(
        url: String,
        suggestedFilename: String,
        mimeType: String,
        contentLength: Long,
        contentDisposition: String,
        userAgent: String)
    {
        // not supported
    }

    override fun onExternalPageRequest(url: String)
    {
        // not supported
    }

    override fun onPageError(errorCode: Int, description: String, failingUrl: String)
    {
        // not supported
    }

    override fun onPageFinished(url: String)
    {
        // Only the first finished page hides the panel here; later pages rely on onProgressChanged
        // reaching 100 to hide it after onPageStarted showed it again.
        if(!redirectUrlOpen)
        {
            this.redirectUrlOpen = true
            this.view!!.findViewById<RelativeLayout>(R.id.loadingPanel)?.visibility = View.INVISIBLE
        }
    }

    override fun onPageStarted(url: String, favicon: Bitmap?)
    {
        // Every page start, including redirects, shows the panel again.
        this.view!!.findViewById<RelativeLayout>(R.id.loadingPanel)?.visibility = View.VISIBLE
    }

    override fun onPause()
    {
        super.onPause()
    }

    override fun onProgressChanged(newProgress: Int)
    {
        // Only exactly 100 hides the panel; a value such as 80 leaves it shown.
        if(newProgress == 100)
        {
            this.view!!.findViewById<RelativeLayout>(R.id.loadingPanel)?.visibility = View.INVISIBLE
        }
    }

    override fun onResume()
    {
        super.onResume()
    }

    override fun onStart()
    {
        super.onStart()
        // The panel is shown before any load begins, so it covers the WebView until a listener
        // callback hides it.
        this.view!!.findViewById<RelativeLayout>(R.id.loadingPanel).visibility = View.VISIBLE

        val context = context
        if (context != null) {
            // The DoubleBounce indicator takes its color from the branding config; without a
            // context this step is skipped and the bar keeps its default drawable.
            this.view!!.findViewById<ProgressBar>(R.id.pbWebViewResult).indeterminateDrawable =
                DoubleBounce().also {
                        it.setColor(this.branding.resultWebViewProgress(context))
                    }
        }

        // A new client is made on each onStart, so a restart replaces the previous one on the same
        // WebView.
        this.avWebViewClient = ResultWebViewClient()

        this.view!!.findViewById<AdvancedWebView>(R.id.advancedWebView).webViewClient = this.avWebViewClient
        this.view!!.findViewById<AdvancedWebView>(R.id.advancedWebView).setDesktopMode(true, true)
        // This fragment is passed for both arguments; as the Listener it receives the page
        // callbacks above.
        this.view!!.findViewById<AdvancedWebView>(R.id.advancedWebView).setListener(this, this)

        if (this.scanResult.resultUrl!!.lowercase(Locale.ENGLISH).startsWith("https://play.google.com/store/apps")
            || this.scanResult.resultUrl!!.lowercase(Locale.ENGLISH).startsWith("https://apps.appinchina.com.cn/"))
        {
            this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scanResult.resultUrl)))
            this.fragmentHandlingDelegate.avOpenScanFragment()
        }
        else
            this.view!!.findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(this.scanResult.resultUrl.toString())
    }

    /**
     * WebViewClient that opens app store links outside of the WebView and then returns to the scan fragment.
     */
    inner class ResultWebViewClient: WebViewClient()
    {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
        {
            // Uses the same two prefixes as onStart for links followed inside the page; returning
            // true keeps the WebView from loading the store URL itself, and false lets it load any
            // other URL as usual.
            if (url.lowercase(Locale.ENGLISH).startsWith("https://play.google.com/store/apps")
                || url.lowercase(Locale.ENGLISH).startsWith("https://apps.appinchina.com.cn/"))
            {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
                fragmentHandlingDelegate.avOpenScanFragment()
                return true
            }

            return false
        }
    }
}
