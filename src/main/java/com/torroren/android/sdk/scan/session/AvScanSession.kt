/*
 * Runs one scan session that links camera frames and locations to a CoreV7 engine and an
 * AvasClient, and reports progress and results to an optional delegate. The constructor builds the
 * AVAS Configuration from the scan config and persisted settings, then creates both clients with
 * this object as their delegate. start() starts the AVAS client and a stepper thread. AVAS events
 * and frames are posted to the core under stepLock through runOnCore, which wakes that thread to
 * call step(). The core answers through coreHostCall, and its first participant_result sets
 * finished, so the loop exits at its next check. stop() clears the delegate, joins the stepper
 * thread and shuts AVAS down; the core is finalized under the lock once the loop ends.
 */
package com.torroren.android.sdk.scan.session

import android.content.Context
import android.location.Location
import app.log.AppLogger
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.scan.session.avas.AvasDeviceMapBuilder
import com.torroren.avas.AvasClient
import com.torroren.avas.IAvasDelegate
import com.torroren.avas.dtos.AttestationMode
import com.torroren.avas.dtos.AvasState
import com.torroren.avas.dtos.Configuration
import com.torroren.avas.dtos.DebugFlags
import com.torroren.avas.dtos.DynamicConfiguration
import com.torroren.avas.dtos.ErrorCode
import com.torroren.avas.dtos.GeoLocation
import com.torroren.avas.dtos.GeoLocationSource
import com.torroren.avas.dtos.LabelData
import com.torroren.avas.dtos.ParticipantResult
import com.torroren.avas.dtos.UrlUpdate
import com.torroren.avas.dtos.Version
import com.torroren.avcore.CoreV7
import com.torroren.avcore.ICoreDelegate
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.dtos.FrameEncoding
import com.torroren.avcore.dtos.HostCall
import com.torroren.avcore.dtos.InitializationData
import com.torroren.avcore.dtos.Viewport
import com.torroren.commons.dtos.PieceOfIntelligence
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Acts as ScanFrameSink for camera input, IAvasDelegate for service events and ICoreDelegate for
 * core callbacks; the internal constructor limits creation to this module.
 */
class AvScanSession internal constructor(
    private val context: Context,
    iScanSessionDelegate: IScanSessionDelegate?,
    private val scanConfig: AvScanConfig,
    private var avasDeviceMapBuilder: AvasDeviceMapBuilder
) : ScanFrameSink, IAvasDelegate, ICoreDelegate {

    /**
     * Parsed by exact enum name from the core's distance_rating string, so the core must send
     * these names verbatim.
     */
    enum class DistanceRating {
        TOO_FAR, TOO_CLOSE, EXPECTED
    }

    /**
     * Mutable so that stop() can null it, after which every delegate?. call in this class becomes
     * a no-op.
     */
    private var delegate = iScanSessionDelegate
    /**
     * Stays ERROR unless participantResult replaces it; avasSessionEnded builds the final result
     * from whatever value it holds at that moment.
     */
    private var authResult = AuthenticationResult.ERROR
    /**
     * Last state reported by avasStateChanged; receiveLocation forwards locations only while it is
     * READY.
     */
    private var avasState: AvasState? = null
    private var labelData: LabelData? = null

    // Session identifiers
    private var sessionId: String? = null

    private var stepperThread: Thread? = null

    /**
     * Guards stepPending and stopped, serializes runOnCore blocks, and is held while the core is
     * finalized.
     */
    private val stepLock = ReentrantLock()
    /**
     * Signalled by runOnCore when work is posted and by stopStepper on shutdown; the stepper
     * thread waits on it.
     */
    private var stepCondition = stepLock.newCondition()
    private var stepPending = false
    private var stopped = false

    // controls the forwarding of telemetry to AVAS
    private var telemetryEnabled = AtomicBoolean(false)
    /**
     * Set once by the first participant_result; after that runOnCore drops work and the stepper
     * loop exits.
     */
    private var finished = AtomicBoolean(false)
    /**
     * Shared one-shot flag, so the delegate gets at most one notice: either the first core
     * exception or the will-complete result.
     */
    private var errorReported = AtomicBoolean(false)

    /**
     * Counts frames the core has asked for: one per frame_wanted call, plus one at the first TCC.
     * receiveFrame passes frames only while it is above zero.
     */
    private var pendingFrames = AtomicInteger(0)

    /**
     * Persists endpoints, their hash and the install id across sessions.
     */
    private var settings = AvSdkSettings(context)

    /**
     * A missing key fails construction with a RuntimeException before any client is created.
     */
    private val apiKey =
        scanConfig.apiKey()
            ?: throw RuntimeException(
                """
                    SDK API key not set.
                    Please set the apiKey in the SDK configuration."""
            )

    /**
     * The "client" role string matches the one passed to the AVAS Configuration below.
     */
    private val initData =
        InitializationData(
            "client",
            InitializationData.PidController(0.0, 0.3, 0.0)
        )

    private val configuration: Configuration
    private var core: CoreV7
    private var avasClient: AvasClient


    init {

        val debugFlags = DebugFlags(true)

        // A null or empty certificate list becomes an empty array, so Configuration never receives
        // null.
        val sessionCertificateV11 = if (!scanConfig.sessionCertificateV11().isNullOrEmpty()) {
            scanConfig.sessionCertificateV11()
        } else {
            emptyArray<String>()
        }

        // reset the stored endpoints when the configured testing endpoints changed
        if (settings.avasEndpointsV11ApiHash != scanConfig.testingEndpoints()?.hashCode() ?: 0) {
            settings.avasEndpointsV11 = ArrayList<String>()
            settings.avasEndpointsV11ApiHash = scanConfig.testingEndpoints()?.hashCode() ?: 0
        }

        // An empty list is refilled from the testing endpoints when any are configured, otherwise
        // from the defaults.
        if (settings.avasEndpointsV11.isEmpty()) {
            settings.avasEndpointsV11 = if (!scanConfig.testingEndpoints().isNullOrEmpty()) {
                scanConfig.testingEndpoints()!!
            } else {
                settings.avasEndpointsV11Defaults
            }
        }

        val avasEndpoints = settings.avasEndpointsV11.toTypedArray()

        // The install id saved by a previous session's avasSessionStarted; it is refreshed when
        // this session starts.
        val currentInstallId = settings.recentInstallId
        val avcoreVersion = Version(
            CoreV7.productName(),
            CoreV7.version(),
            CoreV7.gitCommit()
        )
        val avasVersion = Version(
            "TorroRenSDK-Android",
            "8.1.0",
            "d1dce9b70a5a43848ba78d2294c3eccfb274c2a3"
        )
        val deviceMap = avasDeviceMapBuilder.build().toTypedArray()

        // Converts by ordinal, so both attestation enums must list their modes in the same order.
        val attestationMode = AttestationMode.fromInteger(scanConfig.attestationMode().ordinal)

        configuration = Configuration(
            debugFlags,
            sessionCertificateV11,
            avasEndpoints,
            currentInstallId,
            apiKey,
            "client",
            avcoreVersion,
            avasVersion,
            deviceMap,
            attestationMode,
            scanConfig.attestationCert()
        )

        core = CoreV7(initData, this)
        avasClient = AvasClient(configuration, this)
    }

    /**
     * Combines the core's verdict with AVAS label data and the optional URL updates into the
     * object handed to the delegate. A missing sessionId or slid yields an empty string.
     */
    private fun buildResult(
        authenticationResult: AuthenticationResult,
        labelData: LabelData?,
        attestationToken: String,
        urlUpdates: UrlUpdate?
    ): AvScanResult {
        // slid is rendered in base 36 and upper-cased, so a slid of 35 becomes "Z".
        val isAuthentic = authenticationResult == AuthenticationResult.AUTHENTIC
        return AvScanResult(
            isAuthentic = isAuthentic,
            sessionId = sessionId ?: "",
            slid = labelData?.slid?.toString(36)?.uppercase(Locale.ROOT) ?: "",
            codeRawType = null,
            codeRawData = null,
            codeRawText = null,
            authenticationResult = authenticationResult,
            attestationToken = attestationToken,
            resultAction = if (authenticationResult == AuthenticationResult.AUTHENTIC ||
                authenticationResult == AuthenticationResult.COUNTERFEIT
            ) {
                // Only AUTHENTIC and COUNTERFEIT consult the label's result URLs. A URL starting
                // with "skip" gives SKIP, one starting with "default_" gives STATIC, any other
                // gives URL, and no match falls back to STATIC. Every other verdict gives
                // UNDEFINED.
                val urlScheme = labelData?.resultUrls?.firstOrNull { it.authenticationResult == authenticationResult }
                if (urlScheme?.url?.startsWith("skip") == true) {
                    IAvFlowDelegate.AvScanResultAction.SKIP
                } else if (urlScheme?.url?.startsWith("default_") == true) {
                    IAvFlowDelegate.AvScanResultAction.STATIC
                } else if (urlScheme != null) {
                    IAvFlowDelegate.AvScanResultAction.URL
                } else {
                    IAvFlowDelegate.AvScanResultAction.STATIC
                }
            } else {
                IAvFlowDelegate.AvScanResultAction.UNDEFINED
            },
            resultUrl = urlUpdates?.let { uu -> uu.resultUrls.firstOrNull { it.authenticationResult == authenticationResult }?.url } ?: labelData?.resultUrls?.firstOrNull { it.authenticationResult == authenticationResult }?.url,
            campaignAction = IAvFlowDelegate.AvScanCampaignAction.IN_APP_BROWSER,
            campaignUrl = urlUpdates?.campaignUrl ?: labelData?.campaignUrl,
            incidentSections = labelData?.incidentSections?.toList()
        )
    }

    /**
     * Safe to call twice, since the stopped flag returns early. The join happens outside the lock
     * because the loop must reacquire it to exit and finalize the core. It must not run on the
     * stepper thread, or join would wait on itself.
     */
    private fun stopStepper() {
        stepLock.withLock {
            if (stopped) {
                // already stopped
                return
            }
            stopped = true
            stepCondition.signalAll()
        }
        stepperThread?.join()
    }

    /**
     * Missing keys read as empty strings through optString.
     */
    private class AuthResultJson(json: String) : JSONObject(json) {
        val authResult = optString("auth_result")
        val errorCode = optString("error_code")
        val msg = optString("msg")
    }

    /**
     * A missing distance_rating gives null, while a value matching no DistanceRating name makes
     * first() throw NoSuchElementException.
     */
    private class FrameStatsJson(json: String) : JSONObject(json) {
        val ftGrayMean = optDouble("ft_gray_mean")
        val isProcessable = optBoolean("processable")
        val interpolationFactor = optDouble("interpolation_factor")
        val overexp = optDouble("overexp")
        val sharpness = optDouble("sharpness")
        val distanceRating: DistanceRating? = optString("distance_rating").let { if (it.isEmpty()) null else DistanceRating.values().first { d -> d.toString() == it } }
    }

    /**
     * Run a block on the core and trigger the stepper loop. Once the loop has ended the core is
     * finalized, so the block is dropped; holding the lock keeps the finalize from running during
     * the block.
     */
    private fun runOnCore(fn: (CoreV7) -> Unit) {
        stepLock.withLock {
            if (stopped || finished.get()) {
                return
            }
            // stepPending is set after the block, so the loop steps once more even when it is
            // already awake.
            invokeOnCore(fn)
            // trigger the stepper loop
            stepPending = true
            stepCondition.signalAll()
        }
    }

    /**
     * Any exception from the core is logged. Only the first one, across the whole session, reaches
     * the delegate as UNKNOWN; the session itself keeps running.
     */
    private fun invokeOnCore(fn: (CoreV7) -> Unit) {
        try {
            fn.invoke(core)
        } catch (e: Exception) {
            AppLogger.logError(AvScanSession::class.java, "Error in Core: ", e)
            if (!errorReported.getAndSet(true)) {
                delegate?.scanSessionUnexpectedError(
                    IAvFlowDelegate.AvScanError.UNKNOWN,
                    "Core raised an exception."
                )
            }
        }
    }

    /**
     * Runs at most once per session because of finished.getAndSet. auth_result must name an
     * AuthenticationResult constant exactly, or valueOf throws.
     */
    private fun participantResult(jsonArgs: String) {
        if (!finished.getAndSet(true)) {
            val args = AuthResultJson(jsonArgs)
            authResult = AuthenticationResult.valueOf(args.authResult)
            // send participant result; AVAS may end the session at once, and the result built then
            // reads authResult
            if (telemetryEnabled.get()) {
                avasClient.sendParticipantResult(jsonArgs)
            }
            // A canceled scan still completes through AVAS but produces no will-complete notice.
            if (authResult == AuthenticationResult.CANCELED) {
                // Do not inform the delegate if canceled
            } else if (!errorReported.getAndSet(true)) {
                delegate?.scanSessionWillCompleteWithResult(authResult)
            }
        }
    }

    /**
     * A missing exposure arrives as NaN and a missing unit as an empty string.
     */
    private fun adjustExposure(jsonArgs: String) {
        val args = ExposureJson(jsonArgs)
        delegate?.scanSessionAdjustExposure(args.exposure, args.unit)
    }

    private fun torchSwitch(jsonArgs: String) {
        // A missing target_state reads as false, which asks for the torch off.
        delegate?.scanSessionTorchSwitch(TorchJson(jsonArgs).targetState)
    }

    /**
     * The core passes the literal text "null" when no frame stats exist; the delegate then gets a
     * null rating.
     */
    private fun labelDetected(jsonArgs: String) {
        // unwrap the json argument if it is "null" in the core call
        val json = if (jsonArgs == "null") {
            null
        } else {
            jsonArgs
        }
        delegate?.scanSessionLabelDetected(json?.let { FrameStatsJson(it).distanceRating })
    }

    /**
     * Runs on the stepper thread and holds the lock except while step() executes, so runOnCore can
     * post work meanwhile. It ends when stopped or finished is set.
     */
    private fun stepLoop() {
        stepLock.withLock {
            while (!stopped && !finished.get()) {
                if (stepPending) {
                    stepPending = false
                    // withLock holds the lock once, so this unlock fully releases it during step()
                    // and the relock restores the balance before withLock exits.
                    stepLock.unlock()
                    invokeOnCore { it.step() }
                    stepLock.lock()
                }

                // don't sleep if we received stop() during processing
                if (!stepPending && !stopped) {
                    // await releases the lock while waiting. Because the while condition is
                    // rechecked, a spurious wake-up only repeats the checks.
                    stepCondition.await()
                }
            }
        }
    }

    // ScanFrameSink

    override fun receiveLocation(location: Location) {
        AppLogger.logTrace(AvScanSession::class.java, "sendGeoLocation")

        // The provider name is matched case-insensitively against the enum names, so "GPS" and
        // "gps" both map to GPS; a null or unknown provider maps to UNKNOWN.
        val source = location.provider?.lowercase(Locale.ROOT).let {
            when {
                it == GeoLocationSource.FUSED.toString().lowercase(Locale.ROOT) -> GeoLocationSource.FUSED
                it == GeoLocationSource.GEOIP.toString().lowercase(Locale.ROOT) -> GeoLocationSource.GEOIP
                it == GeoLocationSource.GPS.toString().lowercase(Locale.ROOT) -> GeoLocationSource.GPS
                it == GeoLocationSource.NETWORK.toString().lowercase(Locale.ROOT) -> GeoLocationSource.NETWORK
                else -> GeoLocationSource.UNKNOWN
            }
        }
        // Locations that arrive before AVAS reaches READY, or after it leaves that state, are
        // dropped.
        if (avasState == AvasState.READY) {
            val geo = GeoLocation(source, location.latitude, location.longitude, 0.0)
            avasClient.sendGeoLocation(geo)
        }
    }

    /** Forward the frame to the core's stepper. */
    override fun receiveFrame(
        frameEncoding: FrameEncoding,
        imageData: ByteArray,
        height: Int, width: Int, viewport: Viewport,
        captureInfo: CaptureInfo
    ) {
        // only pass frames to the core if requested
        if (pendingFrames.get() == 0) {
            return
        }
        AppLogger.logTrace(AvScanSession::class.java, "sendFrame")

        // captureInfo is serialized to JSON with null fields omitted before it goes to the core
        // with the pixel data.
        runOnCore {
            val mapper = jacksonObjectMapper()
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
            it.postFrame(
                frameEncoding,
                imageData,
                height,
                width,
                viewport,
                mapper.writeValueAsString(captureInfo)
            )
        }
        // Decremented even when runOnCore dropped the frame. For example, a count of 1 lets one
        // frame through and drops to 0, so later frames are skipped until the core asks again.
        pendingFrames.decrementAndGet()
    }

    // IAvasDelegate

    override fun avasDynamicConfigReceived(config: DynamicConfiguration) {
        AppLogger.logTrace(AvScanSession::class.java, "avasDynamicConfigReceived")
    }

    /**
     * A malformed URL becomes null instead of failing the error report.
     */
    override fun avasError(code: ErrorCode, error: String, url: String?) {
        AppLogger.logTrace(AvScanSession::class.java, "avasError $code:$error")
        val urlObj = url?.let {
            try {
                URL(it)
            } catch (e: MalformedURLException) {
                null
            }
        }

        // Network errors and timeouts are reported as a lost connection. INVALID_API_KEY and
        // UPDATE_REQUIRED map to OUTDATED, POLICY_VIOLATION keeps its own code, and anything else
        // maps to UNKNOWN.
        if (code == ErrorCode.NETWORK_ERROR || code == ErrorCode.TIMEOUT) {
            delegate?.scanSessionConnectionLostError()
        } else {
            delegate?.scanSessionUnexpectedError(
                when(code) {
                    ErrorCode.INVALID_API_KEY, ErrorCode.UPDATE_REQUIRED -> IAvFlowDelegate.AvScanError.OUTDATED
                    ErrorCode.POLICY_VIOLATION -> IAvFlowDelegate.AvScanError.POLICY_VIOLATION
                    else -> IAvFlowDelegate.AvScanError.UNKNOWN
                },
                "$code:$error",
                urlObj)
        }
    }

    override fun avasLabelDataReceived(labelData: LabelData) {
        AppLogger.logTrace(AvScanSession::class.java, "avasLabelDataReceived")
        // Kept for buildResult, which reads its slid, result URLs, campaign URL and incident
        // sections.
        this.labelData = labelData
        delegate?.scanSessionAuthenticationStarted(labelData)
    }

    override fun avasParticipantLeftReceived(role: String) {
        AppLogger.logTrace(AvScanSession::class.java, "avasParticipantLeftReceived")
        runOnCore {
            it.participantLeft(role)
        }
    }

    override fun avasParticipantResultReceived(pr: ParticipantResult) {
        AppLogger.logTrace(AvScanSession::class.java, "avasParticipantResultReceived")
        runOnCore {
            it.participantResult(pr)
        }
    }

    override fun avasPoiReceived(poi: PieceOfIntelligence) {
        AppLogger.logTrace(AvScanSession::class.java, "avasPoiReceived")
        runOnCore {
            it.receivePoI(poi)
        }
    }

    override fun avasSessionEnded(attestationToken: ByteArray, urlUpdate: UrlUpdate?) {
        AppLogger.logTrace(AvScanSession::class.java, "avasSessionEnded")

        // If no participant result arrived, the result still reports the initial ERROR verdict.
        // The token bytes are decoded as US-ASCII.
        delegate?.scanSessionDidCompleteWithResult(
            buildResult(
                authResult,
                labelData,
                attestationToken.toString(Charsets.US_ASCII),
                urlUpdate
            )
        )
    }

    override fun avasSessionStarted(nodeId: String, sessionId: String, installId: String) {
        AppLogger.logTrace(AvScanSession::class.java, "avasSessionStarted")
        // Persisted so the next session's Configuration carries this install id.
        settings.recentInstallId = installId
        this.sessionId = sessionId
        delegate?.scanSessionReadyToScan()
    }

    override fun avasStateChanged(state: AvasState) {
        AppLogger.logTrace(AvScanSession::class.java, "avasStateChanged $state")
        avasState = state
        // A dead AVAS connection is reported to the core as isolation of this participant.
        if (state == AvasState.DEAD) {
            runOnCore { it.participantIsolated() }
        }
    }

    override fun avasTccReceived(tcc: String) {
        AppLogger.logTrace(AvScanSession::class.java, "avasTccReceived")
        // forward the TCC to the core
        runOnCore { it.updateTcc(tcc) }
        // Only the first TCC enables telemetry and requests the first frame; later TCCs just
        // update the core.
        if (!telemetryEnabled.getAndSet(true)) {
            AppLogger.logTrace(AvScanSession::class.java, "received initial TCC")
            pendingFrames.incrementAndGet()
        }
    }

    private fun requestFrame() {
        // signal that we want to receive a frame
        pendingFrames.incrementAndGet()
    }

    private fun onFrameProcessed() {
    }

    private fun sendTelemetry(data: String) {
        if (telemetryEnabled.get()) {
            avasClient.sendTelemetry(data)
        }
    }

    /**
     * Returns true for the seven known call names and false for any other name.
     */
    override fun coreHostCall(hostCall: HostCall): Boolean {
        AppLogger.logTrace(AvScanSession::class.java, "coreHostCall: ${hostCall.name}")
        val args = hostCall.argumentsJson
        return when (hostCall.name) {
            "participant_result" -> {
                participantResult(args)
                true
            }
            "frame_wanted" -> {
                requestFrame()
                true
            }
            "label_detected" -> {
                labelDetected(args)
                true
            }
            "adjust_exposure" -> {
                adjustExposure(args)
                true
            }
            "torch_switch" -> {
                torchSwitch(args)
                true
            }
            "frame_processed" -> {
                onFrameProcessed()
                true
            }
            "telemetry" -> {
                sendTelemetry(args)
                true
            }
            else -> false
        }
    }

    override fun corePoiPublished(poi: PieceOfIntelligence) {
        AppLogger.logTrace(AvScanSession::class.java, "corePoiPublished")
        // PoIs are forwarded whatever the telemetry flag says, unlike telemetry data.
        avasClient.sendPoI(poi)
    }

    override fun start() {
        AppLogger.logTrace(AvScanSession::class.java, "start")
        avasClient.start()
        // The thread finalizes the core under stepLock, so no runOnCore block can still be using
        // it at that point.
        stepperThread = thread {
            Thread.currentThread().name = "com.torroren.libavcore.stepper"
            stepLoop()
            // explicitly finalize the core once the stepper loop has ended
            stepLock.withLock { core.finalize() }
        }
    }

    /**
     * The delegate is cleared first so that no callbacks reach the caller during shutdown. Then
     * the stepper is joined and AVAS is shut down.
     */
    override fun stop() {
        AppLogger.logTrace(AvScanSession::class.java, "stop")
        delegate = null
        stopStepper()
        avasClient.shutdown()
    }

    private class ExposureJson(json: String) : JSONObject(json) {
        val exposure = optDouble("exposure")
        val unit = optString("unit")
    }

    /**
     * A missing target_state reads as false.
     */
    private class TorchJson(json: String) : JSONObject(json) {
        val targetState = optBoolean("target_state")
    }
}
