package com.torroren.avcore;

import com.torroren.avas.dtos.ParticipantResult;
import com.torroren.avcore.dtos.FrameEncoding;
import com.torroren.avcore.dtos.HostCall;
import com.torroren.avcore.dtos.InitializationData;
import com.torroren.avcore.dtos.Viewport;
import com.torroren.commons.dtos.PieceOfIntelligence;

import org.json.JSONException;
import org.json.JSONObject;

import standin.QrFrames;

/**
 * STAND-IN for the native image analysis core of the new scan flow (class CoreV7 of the library
 * "avcore-wrapper"), which cannot be had.
 *
 * It reads a QR code from the luminance of each posted NV21 frame (ZXing) and makes the host calls
 * AvScanSession expects, all from within step(): a frame without a readable code gives
 * frame_processed and frame_wanted; a frame with a code gives frame_processed, label_detected with
 * a distance rating, and publishes the code to AVAS as a piece of intelligence (topic "code",
 * {"code": text}). AVAS answers with a piece of intelligence of topic "verdict"
 * ({"auth_result": name}); the next step() reports it as participant_result, after which the core
 * asks for nothing more.
 *
 * postFrame, receivePoI and the other inputs may come from any thread; step() runs on the
 * session's stepper thread.
 */
public class CoreV7 {
    /** The stand-in's version; the system property "stub.core.version" replaces it (e.g. "6.3.0"). */
    private static final String VERSION = "7.0.0-stand-in";

    private enum Phase { SEARCHING, AWAITING_VERDICT, DONE }

    private final ICoreDelegate delegate;
    private Phase phase = Phase.SEARCHING;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private String verdict;
    private boolean isolated;

    public CoreV7(InitializationData initData, ICoreDelegate delegate) {
        this.delegate = delegate;
    }

    public static String productName() {
        return "avcore-stand-in";
    }

    public static String version() {
        return System.getProperty("stub.core.version", VERSION);
    }

    public static String gitCommit() {
        return "stand-in";
    }

    /**
     * Keeps the frame for the next step (a copy: the camera may reuse its buffer).
     *
     * @param height the frame's height, as ScanFrameSink.receiveFrame passes it (height before width)
     * @param width  the frame's width
     */
    public synchronized void postFrame(FrameEncoding encoding, byte[] data, int height, int width,
                                       Viewport viewport, String captureInfoJson) {
        if (encoding != FrameEncoding.NV21) {
            throw new IllegalArgumentException("unsupported frame encoding " + encoding);
        }
        frame = data.clone();
        frameWidth = width;
        frameHeight = height;
    }

    /** Handles what arrived since the last step; host calls are made from here only. */
    public void step() {
        byte[] nextFrame;
        int width, height;
        String result;
        synchronized (this) {
            if (phase == Phase.DONE) {
                return;
            }
            result = verdict;
            if (result != null) {
                phase = Phase.DONE;
            }
            nextFrame = phase == Phase.SEARCHING && !isolated ? frame : null;
            frame = null;
            width = frameWidth;
            height = frameHeight;
        }
        if (result != null) {
            JSONObject args = new JSONObject();
            put(args, "auth_result", result);
            put(args, "error_code", "");
            put(args, "msg", "");
            delegate.coreHostCall(new HostCall("participant_result", args.toString()));
            return;
        }
        if (nextFrame == null) {
            return;
        }
        QrFrames.Code code = QrFrames.read(nextFrame, width, height);
        delegate.coreHostCall(new HostCall("frame_processed", "{}"));
        if (code == null) {
            delegate.coreHostCall(new HostCall("frame_wanted", "{}"));
            return;
        }
        synchronized (this) {
            phase = Phase.AWAITING_VERDICT;
        }
        JSONObject rating = new JSONObject();
        put(rating, "distance_rating", code.distanceRating());
        delegate.coreHostCall(new HostCall("label_detected", rating.toString()));
        JSONObject content = new JSONObject();
        put(content, "code", code.text);
        delegate.corePoiPublished(new PieceOfIntelligence("code", content.toString()));
    }

    /** A piece of intelligence from AVAS; the verdict is reported by the next step. */
    public synchronized void receivePoI(PieceOfIntelligence poi) {
        if (phase == Phase.AWAITING_VERDICT && "verdict".equals(poi.topic)) {
            try {
                verdict = new JSONObject(poi.contentJson).getString("auth_result");
            } catch (JSONException e) {
                throw new IllegalArgumentException("verdict without auth_result: " + poi.contentJson, e);
            }
        }
    }

    public synchronized void participantLeft(String participantId) {
    }

    public synchronized void participantResult(ParticipantResult participantResult) {
    }

    /** AVAS is gone: no more frames are analysed. */
    public synchronized void participantIsolated() {
        isolated = true;
    }

    public synchronized void updateTcc(String tcc) {
    }

    /** Releases the core; it makes no call afterwards. */
    @Override
    public synchronized void finalize() {
        phase = Phase.DONE;
        frame = null;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
