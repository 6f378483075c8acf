/*
 * Wraps a native library: the constructor and every public operation run in native code from
 * avcore-wrapper, and the Java side only forwards its arguments.
 */
package com.torroren.avas;

import com.torroren.avas.dtos.Configuration;
import com.torroren.avas.dtos.GeoLocation;
import com.torroren.commons.dtos.PieceOfIntelligence;

/**
 * This class is the AVAS client that is used for communication with the AVAS core
 */
public class AvasClient {
    static {
        // Runs once at class initialization, so the library is loaded before any native method,
        // including nativeConstructor, can be called.
        System.loadLibrary("avcore-wrapper");
    }
    public AvasClient(Configuration config, IAvasDelegate delegate)
    {
        // Configuration and delegate go straight to native code; no Java field keeps them.
        nativeConstructor(config, delegate);
    }

    public native void start();
    public native void sendTelemetry(final String telemetryData);
    public native void sendParticipantResult(final String pr);
    public native void sendGeoLocation(final GeoLocation gl);
    public native void sendPoI(final PieceOfIntelligence poi);
    public native void shutdown();

    private native void nativeConstructor(Configuration config, IAvasDelegate delegate);

    /**
     * Java code here never reads or writes these fields.
     */
    private long avasDelegatePtr;
    private long avasPtr;
}
