/*
 * Shows a scan result's campaign URL in an AdvancedWebView or hands it to another app, and lets
 * both the page and the user go back to the scan screen through the fragment-handling delegate.
 * onCreate reads the arguments written by newInstance. onStart then wires the listener, both
 * client inner classes, the navigation buttons and the JavaScript bridges, and calls openUrl,
 * which routes the URL by pattern, prefix or suffix. The page callbacks show and hide the loading
 * panel, AvWebChromeClient swaps the web view for full-screen custom views and holds a geolocation
 * prompt in two shared fields until onRequestPermissionsResult answers it, and AvWebViewClient
 * decides which navigations leave the web view.
 */
package app.campaign.web

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import app.log.AppLogger
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce
import com.torroren.android.sdk.commons.ui.webview.AdvancedWebView
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment

import java.net.URISyntaxException
import java.util.Locale

/**
 * Implements AdvancedWebView.Listener, so once onStart calls setListener the page start, progress
 * and finish events reach this fragment; it is open so subclasses can override
 * addJavascriptInterfaces.
 */
open class CampaignWebFragment : Fragment(), AdvancedWebView.Listener {
    companion object {
        /**
         * Bundle keys written by newInstance and read back in onCreate; both values are stored as
         * Serializable.
         */
        const val BRANDING = "branding"
        const val SCAN_RESULT = "scanResult"
        /**
         * Request code that onRequestPermissionsResult matches to answer a held geolocation
         * prompt; any other code goes to the superclass.
         */
        protected const val PERMISSIONS_REQUEST_OPTIONAL = 101

        /**
         * Puts branding and scan result into the arguments before the fragment is attached, so
         * onCreate can cast them back.
         */
        fun newInstance(branding: AvBranding, scanResult: AvScanResult): AvCampaignFragment {
            val bundle = Bundle().apply {
                putSerializable(BRANDING, branding)
                putSerializable(SCAN_RESULT, scanResult)
            }

            return AvCampaignFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Both delegates are lateinit and must be assigned before the first click, back press, openUrl
     * run or bridge call that uses them; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var campaignDelegate: IAvCampaignDelegate
    internal lateinit var fragmentHandlingDelegate: IAvFragmentHandlingDelegate

    /**
     * Filled in onCreate from the arguments; openUrl reads campaignUrl from it, and the incident
     * bridges pass the whole result to campaignDelegate.
     */
    internal lateinit var scanResult: AvScanResult
    internal lateinit var branding: AvBranding

    /**
     * The first onPageFinished sets it to true and nothing here resets it, so only the first
     * finished page hides the loading panel through that path.
     */
    protected var redirectUrlOpen: Boolean = false

    /**
     * Holds one geolocation prompt between AvWebChromeClient requesting the permission and
     * onRequestPermissionsResult answering it; each new prompt clears both fields first.
     */
    var geoLocationRequestOrigin: String? = null
    var geoLocationCallback: GeolocationPermissions.Callback? = null

    /**
     * Non-null exactly while a full-screen custom view is shown; AvWebChromeClient uses it to
     * refuse a second view and to ignore a hide when nothing is shown.
     */
    private var customVideoView: View? = null
    private var avWebChromeClient: AvWebChromeClient? = null
    private var avWebViewClient: AvWebViewClient? = null

    /**
     * Passes the result on to the web view; requireView throws if the fragment has no view at that
     * moment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Enabled callback tied to this fragment's lifecycle. Back steps through web history first
        // and opens the scan fragment only when no history is left; after following two links, two
        // presses go back and the third returns to scanning.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val awv = requireView().findViewById<AdvancedWebView>(R.id.advancedWebView)
                if (awv?.canGoBack() == true) {
                    awv.goBack()
                }
                else {
                    fragmentHandlingDelegate.avOpenScanFragment()
                }
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * The casts throw if either key is missing, because a null value cannot be cast to a non-null
     * type. The window flags go on the host activity's window, and nothing in this class clears
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        branding = arguments?.getSerializable(BRANDING) as AvBranding
        scanResult = arguments?.getSerializable(SCAN_RESULT) as AvScanResult

        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.av_fragment_campaign_webview, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDownloadRequested(
        url: String,
        suggestedFilename: String,
        mimeType: String,
        contentLength: Long,
        contentDisposition: String,
        userAgent: String
    ) {}

    override fun onExternalPageRequest(url: String) {}

    override fun onPageError(
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {}

    /**
     * onPageStarted shows the panel for every page, but this hides it only after the first load,
     * so later pages depend on onProgressChanged reaching 100.
     */
    override fun onPageFinished(url: String) {
        if (!redirectUrlOpen) {
            redirectUrlOpen = true

            val loadingPanel: RelativeLayout? = requireView().findViewById(R.id.loadingPanel)
            loadingPanel?.visibility = View.INVISIBLE
        }
    }

    override fun onPageStarted(url: String, favicon: Bitmap?) {
        val loadingPanel: RelativeLayout? = requireView().findViewById(R.id.loadingPanel)
        loadingPanel?.visibility = View.VISIBLE
    }

    /**
     * Undoes onResume: brings the action bar back and locks the activity to portrait while the
     * fragment is not in front.
     */
    override fun onPause() {
        super.onPause()

        (activity as AppCompatActivity?)?.supportActionBar?.show();
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Only a progress value of 100 hides the panel, so a load that stops below 100 leaves the
     * spinner showing.
     */
    override fun onProgressChanged(newProgress: Int) {
        val loadingPanel: RelativeLayout? = requireView().findViewById(R.id.loadingPanel)
        loadingPanel?.visibility = if (newProgress == 100) View.INVISIBLE else View.VISIBLE
    }

    protected open fun addJavascriptInterfaces() {
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun performClick() {
                campaignDelegate.avIncidentRequest(scanResult)
            }
        }, "avIncidentReport")

        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun dismissAndReportIncident() {
                campaignDelegate.avIncidentRequest(scanResult)
            }

            @JavascriptInterface
            fun dismissAndContactUs() {
                campaignDelegate.avContactUsRequest()
            }
        }, "TorroRenSDK")
    }

    /**
     * Only the first result is checked, because a single permission is requested; an empty array,
     * as on a cancelled request, leaves the held callback unanswered. A grant answers with retain
     * true, so the WebView remembers the origin, while a denial is not retained.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_OPTIONAL) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //allow
                    this.geoLocationCallback?.invoke(geoLocationRequestOrigin, true, true)
                }
                else {
                    // Permission Denied
                    this.geoLocationCallback?.invoke(geoLocationRequestOrigin, false, false)
                }
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Hides the action bar and lets the user rotate freely while the fragment is in front; onPause
     * reverses both.
     */
    override fun onResume() {
        super.onResume()

        (activity as AppCompatActivity?)?.supportActionBar?.hide();
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    /**
     * Runs on every start, so each return from the background replaces both clients, sets the
     * bridges again and reloads the campaign through openUrl.
     */
    override fun onStart() {
        super.onStart()

        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).setDesktopMode(true, true)
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).setListener(this, this);

        avWebChromeClient = AvWebChromeClient()
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).setWebChromeClient(avWebChromeClient)

        avWebViewClient = AvWebViewClient()
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).setWebViewClient(avWebViewClient!!)

        requireView().findViewById<RelativeLayout>(R.id.loadingPanel)?.visibility = View.VISIBLE
        // Branding colours need a Context; without one the spinner keeps its default drawable and
        // the bar keeps its layout colour.
        context?.let {
            val doubleBounce = DoubleBounce()
            doubleBounce.color = branding.resultWebViewProgress(it)
            requireView().findViewById<ProgressBar>(R.id.pbWebViewResult).indeterminateDrawable = doubleBounce
            requireView().findViewById<View>(R.id.navigationBar).setBackgroundColor(branding.colorPrimary(it))
        }

        requireView().findViewById<AppCompatButton>(R.id.btnRescan).setOnClickListener {
                fragmentHandlingDelegate.avOpenScanFragment()
            }

        requireView().findViewById<AppCompatButton>(R.id.btnBackward).setOnClickListener {
            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).goBack()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnForward).setOnClickListener {
            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).goForward()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnReload).setOnClickListener {
            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).reload()
        }

        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).setDesktopMode(true, true)
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).setListener(this, this);

        addJavascriptInterfaces()

        openUrl()
    }

    /**
     * Branch order decides the route. Video patterns are checked first and the host prefixes
     * before the PDF suffix, so a store link ending in .pdf still goes to another app. A null
     * campaignUrl becomes empty and takes the final plain-load branch.
     */
    fun openUrl()
    {
        var url = scanResult.campaignUrl ?: ""

        if (Regex("(.*)youtube(.*)").matches(url) || Regex("youtube://(.*)").matches(url) || Regex("(.*)youtu.be(.*)").matches(url)) {
            try {
                val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(youtubeIntent)
                fragmentHandlingDelegate.avOpenScanFragment()
            }
            catch (e: ActivityNotFoundException) {
                AppLogger.logError(e.message)
                e.printStackTrace()
                AppLogger.logWarning("No youtube app installed")
                requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(url)
            }
        }
        else if (url.lowercase(Locale.ENGLISH).startsWith("torroren-sdk:system-browser:")) {
            // The prefix is matched case-insensitively but cut by its length of 28 characters, so
            // the remaining URL keeps its original case.
            val systemBrowserUrl = url.substring("torroren-sdk:system-browser:".length)
            val intentSystemBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(systemBrowserUrl))
            startActivity(intentSystemBrowser)

            fragmentHandlingDelegate.avOpenScanFragment()
        }
        else if (url.lowercase(Locale.ENGLISH).startsWith("https://web.zappar.com")) {
            // These host branches pass the original campaignUrl, not the lowercased copy, to an
            // outside app and then return to the scan screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scanResult.campaignUrl)))
            fragmentHandlingDelegate.avOpenScanFragment()
        }
        else if (url.lowercase(Locale.ENGLISH).startsWith("https://partner-demo.example")) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scanResult.campaignUrl)))
            fragmentHandlingDelegate.avOpenScanFragment()
        }
        else if (url.lowercase(Locale.ENGLISH).startsWith("https://play.google.com/store/apps")) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scanResult.campaignUrl)))
            fragmentHandlingDelegate.avOpenScanFragment()
        }
        else if (url.lowercase(Locale.ENGLISH).startsWith("https://apps.appinchina.com.cn/")) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scanResult.campaignUrl)))
            fragmentHandlingDelegate.avOpenScanFragment()
        }
        else if (url.lowercase(Locale.ENGLISH).endsWith(".pdf")) {
            if (!url.lowercase(Locale.ENGLISH).contains("docs.google.com/gview?embedded=true&url=")) {
                url = "https://docs.google.com/gview?embedded=true&url=$url"

                AppLogger.logWarning("Campaign Activity override url:" + url)
            }

            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(url)
            return
        }
        else {
            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(url)
            return
        }

        // Every branch above that hands the URL to another app also loads it in the web view
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(url)
    }


    /**
     * Returning false lets the WebView load the URL itself, and true means this client handled or
     * dropped it. Other schemes are tried in order: any app for the raw URI, then, for intent:
     * URLs, the parsed intent, its browser_fallback_url and finally the market page for its
     * package.
     */
    inner class AvWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            AppLogger.logTrace("CampaignActivity, shouldOverrideUrlLoading: " + url)

            // Checked before the http test, because these links are https and would otherwise stay
            // in the web view.
            if (url.lowercase(Locale.ENGLISH).startsWith("https://play.google.com/store/apps") ||
                url.lowercase(Locale.ENGLISH).startsWith("https://apps.appinchina.com.cn/")) {

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                this@CampaignWebFragment.startActivity(intent)
                this@CampaignWebFragment.fragmentHandlingDelegate.avOpenScanFragment()

                return true
            } else if (url.startsWith("http")) {
                return false
            } else {
                val uri = Uri.parse(url)

                // Try to handle this url with any app installed on the phone....
                activity?.packageManager?.let { packageManager ->
                    val intent = Intent(Intent.ACTION_VIEW).setData(uri)

                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                        fragmentHandlingDelegate.avOpenScanFragment()
                        return true
                    }
                }

                // If not app was found to handle urls... is this a intent url?
                if (url.startsWith("intent:")) {
                    try {
                        // Adding BROWSABLE and clearing component and selector means only
                        // activities that accept browsable links can resolve the parsed intent,
                        // not a component named in the URL.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null

                        activity?.packageManager?.let { packageManager ->
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                                fragmentHandlingDelegate.avOpenScanFragment()
                                return true
                            }
                        }

                        // A fallback URL carried in the intent's extras is loaded in this same web
                        // view instead of leaving the app.
                        intent.extras?.getString("browser_fallback_url")?.let {
                            webView.loadUrl(it)
                            return true
                        }

                        // Builds a store-details query from the intent's package, so the user can
                        // install an app that could open the link.
                        val marketIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()))

                        activity?.packageManager?.let { packageManager ->
                            if (marketIntent.resolveActivity(packageManager) != null) {
                                startActivity(marketIntent)
                                fragmentHandlingDelegate.avOpenScanFragment()
                                return true
                            }
                        }

                    } catch (e: URISyntaxException) {
                        AppLogger.logError("URISyntaxException", e)
                    }
                }

                // Returning true cancels the navigation even when nothing handled it, so the
                // current page stays shown.
                return true
            }
        }
    }

    inner class AvWebChromeClient : WebChromeClient() {
        private var customViewCallback: CustomViewCallback? = null

        /**
         * Clearing the fields first drops any earlier prompt that was never answered. A missing
         * context counts as denied and leads to a permission request. An existing grant is
         * answered without retaining, so the page will prompt again next time.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            geoLocationRequestOrigin = null
            geoLocationCallback = null

            if (context?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ?: PackageManager.PERMISSION_DENIED == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false)
            }
            else {
                geoLocationRequestOrigin = origin
                geoLocationCallback = callback
                requestPermissions(arrayOf<String>(android.Manifest.permission.ACCESS_FINE_LOCATION), PERMISSIONS_REQUEST_OPTIONAL);
            }
        }

        /**
         * Reverses onShowCustomView in the opposite order. The early return ignores hides when
         * nothing is shown, and onCustomViewHidden tells the WebView that full screen has ended.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()

            if (customVideoView == null) return

            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).visibility = View.VISIBLE

            requireView().findViewById<View>(R.id.navigationBar).visibility = View.VISIBLE

            requireView().findViewById<FrameLayout>(R.id.customViewContainer)?.visibility = View.GONE

            customVideoView?.visibility = View.GONE

            requireView().findViewById<FrameLayout>(R.id.customViewContainer)?.removeView(customVideoView)
            customViewCallback!!.onCustomViewHidden()

            customVideoView = null
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            AppLogger.logTrace("onPermissionRequest");
            // Pages get no device resources (camera, microphone, ...), as no user has allowed them.
            request.deny();
        }

        /**
         * The requested orientation is ignored, so both overloads share one path.
         */
        override fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback) {
            onShowCustomView(view, callback)
        }
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one custom view is shown at a time; a second request is closed at once through
            // its own callback.
            if (customVideoView != null) {
                callback.onCustomViewHidden()
                return
            }
            customVideoView = view

            // Hiding the web view and the navigation bar leaves the container as the only visible
            // content.
            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).visibility = View.GONE

            requireView().findViewById<View>(R.id.navigationBar).visibility = View.GONE

            requireView().findViewById<FrameLayout>(R.id.customViewContainer)?.visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.customViewContainer)?.addView(view)

            customViewCallback = callback
        }
    }
}
