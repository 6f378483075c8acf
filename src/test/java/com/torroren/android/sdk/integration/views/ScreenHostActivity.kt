/*
 * A test host activity that implements the fragment-handling, campaign and flow delegate
 * interfaces, so the SDK screens attached to it send their requests here. open puts a fragment
 * into the single FrameLayout and finishes the transaction immediately. Each delegate call either
 * increments a counter or stores its argument, and the tests read these afterwards. scanResult in
 * the companion builds an AvScanResult with fixed fields around one AuthenticationResult.
 */
package com.torroren.android.sdk.integration.views

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment
import com.torroren.avcore.dtos.AuthenticationResult
import java.net.URL

/** Hosts an SDK screen the way ScanActivity does and records what the screens ask of it. */
class ScreenHostActivity : AppCompatActivity(), IAvFragmentHandlingDelegate, IAvCampaignDelegate, IAvFlowDelegate {
    /**
     * generateViewId returns an id that does not collide with the R.id values generated at build
     * time, so the container cannot clash with ids in the SDK layouts.
     */
    private val content = View.generateViewId()
    var scanScreensOpened = 0
    /**
     * Holds the last campaign fragment handed over. It stays null until avOpenCampaignFragment
     * runs, and the timing tests rely on that.
     */
    var campaignFragment: AvCampaignFragment? = null
    val incidents = mutableListOf<AvScanResult>()
    var contactUsRequests = 0
    var guideRequests = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container gets the generated id so that open can replace into it.
        setContentView(FrameLayout(this).apply { id = content })
    }

    fun open(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(content, fragment, fragment.tag)
            .addToBackStack(fragment.tag)
            .commitAllowingStateLoss()
        // Runs the committed transaction now, so the fragment's view exists when open returns.
        // Without it, requireView in the tests would throw.
        supportFragmentManager.executePendingTransactions()
    }

    override fun avOpenScanFragment() { scanScreensOpened++ }
    override fun avOpenCampaignFragment(campaignFragment: AvCampaignFragment) { this.campaignFragment = campaignFragment }
    override fun avIncidentRequest(avScanResult: AvScanResult) { incidents += avScanResult }
    override fun avContactUsRequest() { contactUsRequests++ }
    override fun avGuideRequest() { guideRequests++ }
    /**
     * These callbacks record nothing; no test reads completions or unrecoverable errors.
     */
    override fun avScanDidCompleteWithResult(avScanResult: AvScanResult) {}
    override fun avUnrecoverableError(avScanError: IAvFlowDelegate.AvScanError, errorUrl: URL?) {}

    companion object {
        /**
         * isAuthentic follows from result, and every other field is fixed. resultUrl and
         * campaignUrl default to null.
         */
        fun scanResult(result: AuthenticationResult, resultUrl: String? = null, campaignUrl: String? = null) = AvScanResult(
            isAuthentic = result == AuthenticationResult.AUTHENTIC,
            sessionId = "session-1",
            slid = "SLID1",
            codeRawType = null,
            codeRawData = null,
            codeRawText = null,
            authenticationResult = result,
            attestationToken = "",
            resultAction = IAvFlowDelegate.AvScanResultAction.URL,
            resultUrl = resultUrl,
            campaignAction = IAvFlowDelegate.AvScanCampaignAction.IN_APP_BROWSER,
            campaignUrl = campaignUrl,
            incidentSections = null
        )
    }
}
