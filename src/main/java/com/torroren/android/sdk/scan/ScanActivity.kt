/*
 * Hosts the scan flow in one content frame, swapping scan, result, campaign and error fragments
 * through the support fragment manager's back stack. The activity's own branding and scanConfig
 * feed every fragment it opens, and the locale applied to the base context. On start, or on a new
 * intent, an empty back stack gets a fresh scan screen. Fragments report back through the delegate
 * callbacks: a finished scan pushes a result screen, and an unrecoverable error either opens an
 * external URL or pushes an error screen.
 */
package com.torroren.android.sdk.scan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.content.Context
import android.graphics.Color
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.torroren.android.sdk.R
import com.torroren.android.sdk.integration.AvLocale
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.android.sdk.integration.views.scan.AvScanFragment
import app.log.AppLogger
import java.net.URL

/**
 * A reference activity which provides an easy interface for authentication.
 * This view is responsible for showing the scan and result pages.
 */
open class ScanActivity(var branding: AvBranding = AvBranding(), var scanConfig: AvScanConfig = AvScanConfig()) :
    AppCompatActivity(),
    IAvFlowDelegate,
    IAvFragmentHandlingDelegate,
    IAvCampaignDelegate {

    /**
     * Clears the title and icon and makes the toolbar transparent. This must run after
     * setSupportActionBar, or the supportActionBar calls do nothing.
     */
    protected open fun customizeActionBar() {
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setIcon(null)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Runs before onCreate. The locale from scanConfig is applied to the context here, so
     * resources load in the configured locale from the start.
     */
    public override fun attachBaseContext(context: Context) {
        super.attachBaseContext(AvLocale.reconfigureContextWithLocale(context, scanConfig.localeConfig()))
    }

    /**
     * Clear the back stack.
     */
    protected fun clearFragmentStack() {
        // Popping after state is saved throws IllegalStateException, so the stack is left as is in
        // that case.
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * Called from both onStart and onNewIntent. The count check keeps repeated starts from
     * stacking extra scan screens.
     */
    protected fun intentBundleHandling() {
        // Show the scan screen when nothing is on the back stack yet
        if (supportFragmentManager.backStackEntryCount == 0) {
            avOpenScanFragment()
        }
    }

    override fun onBackPressed() {
        // With scan and result entries (count 2), back pops the result. With only the scan entry
        // (count 1), the task goes to the background, so the back stack never empties.
        if (supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            moveTaskToBack(true)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.av_activity_scan)

        // This flag is needed for the status and navigation bar colours below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = branding.universalPrimaryDark(this)
        window.navigationBarColor = branding.universalPrimaryDark(this)

        setSupportActionBar(findViewById(R.id.toolbar))
        customizeActionBar()
    }

    /**
     * setIntent makes later getIntent calls return the newest intent instead of the one that first
     * launched the activity.
     */
    public override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        setIntent(newIntent)
        intentBundleHandling()
    }

    public override fun onPause() {
        super.onPause()
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    public override fun onResume() {
        super.onResume()
    }

    public override fun onStart() {
        super.onStart()
        intentBundleHandling()
    }

    protected open fun openFragment(fragment: Fragment) {

        for (i in 0 until supportFragmentManager.backStackEntryCount) {
            AppLogger.Default.log(javaClass, "Found fragment: " + supportFragmentManager.getBackStackEntryAt(i).name)
        }

        // replace swaps the fragment in content_frame, and the back stack entry is named after
        // fragment.tag. commitAllowingStateLoss lets this run after state is saved, but the
        // transaction may be lost if the activity is recreated.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content_frame, fragment, fragment.tag)
            .addToBackStack(fragment.tag)
            .commitAllowingStateLoss()
    }

    override fun avContactUsRequest() {
        // Intentionally empty
    }

    override fun avGuideRequest() {
        // Intentionally empty
    }

    override fun avIncidentRequest(avScanResult: AvScanResult) {
        // Intentionally empty
    }

    override fun avOpenCampaignFragment(campaignFragment: AvCampaignFragment) {
        openFragment(campaignFragment)
    }

    /**
     * The stack is cleared first, so the scan screen becomes the only entry.
     */
    override fun avOpenScanFragment() {
        clearFragmentStack()
        openFragment(AvScanFragment.newInstance(branding, scanConfig))
    }

    override fun avScanDidCompleteWithResult(scanResult: AvScanResult) {
        openFragment(AvResultFragment.newInstance(branding, scanResult))
    }

    override fun avUnrecoverableError(scanError: IAvFlowDelegate.AvScanError, errorUrl: URL?) {
        // A non-null URL is opened with ACTION_VIEW, and no fragment is pushed. Without one, the
        // error screen gets the configured app store URL.
        if (errorUrl != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(errorUrl.toString())))
        } else {
            openFragment(AvResultErrorFragment.newInstance(branding, scanError, scanConfig.appStoreURL()))
        }
    }
}
