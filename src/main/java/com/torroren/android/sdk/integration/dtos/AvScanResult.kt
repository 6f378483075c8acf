package com.torroren.android.sdk.integration.dtos

import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.avas.dtos.IncidentSection
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.legacy.CoreLegacy
import java.io.Serializable

/**
 * The outcome of a scan, handed to [IAvFlowDelegate.avScanDidCompleteWithResult] and to the result
 * screens.
 *
 * @property isAuthentic True only for [AuthenticationResult.AUTHENTIC].
 * @property sessionId Id of the scan session on the verification backend.
 * @property slid Id of the scanned label.
 * @property codeRawType Kind of code read from the label (legacy scan only).
 * @property codeRawData Raw bytes of the code read from the label (legacy scan only).
 * @property codeRawText Text of the code read from the label (legacy scan only).
 * @property authenticationResult The verdict.
 * @property attestationToken Attestation of the verdict, where attestation is used.
 * @property resultAction What the result page should offer.
 * @property resultUrl URL of the result page, for [IAvFlowDelegate.AvScanResultAction.URL].
 * @property campaignAction How the campaign is shown.
 * @property campaignUrl URL of the campaign, if the label has one.
 * @property incidentSections Sections of an incident report for this label.
 */
class AvScanResult(
    val isAuthentic: Boolean,
    val sessionId: String,
    val slid: String,
    val codeRawType: CoreLegacy.CodeRawType?,
    val codeRawData: ByteArray?,
    val codeRawText: String?,
    val authenticationResult: AuthenticationResult,
    val attestationToken: String?,
    val resultAction: IAvFlowDelegate.AvScanResultAction,
    val resultUrl: String?,
    val campaignAction: IAvFlowDelegate.AvScanCampaignAction,
    val campaignUrl: String?,
    val incidentSections: List<IncidentSection>?
) : Serializable
