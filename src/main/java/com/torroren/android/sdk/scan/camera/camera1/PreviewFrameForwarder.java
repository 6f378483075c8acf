/*
 * Implements the legacy camera preview callback. Each frame buffer is passed to the CameraDelegate
 * as NV21 with the size fixed at construction. It also carries a Camera1CaptureInfo built from the
 * exposure and torch values that other code writes into the public fields.
 */
package com.torroren.android.sdk.scan.camera.camera1;

import android.hardware.Camera;

import com.torroren.android.sdk.scan.camera.CameraDelegate;
import com.torroren.avcore.dtos.FrameEncoding;

/**
 * When using the Camera1 API, this class is used to forward the frames to the callback.
 */
public class PreviewFrameForwarder implements Camera.PreviewCallback {

    private CameraDelegate callback;

    private int width;
    private int height;

    /**
     * Null means not set since this forwarder was created; each frame gets a new info object from
     * the current values.
     */
    public Integer exposureCompensation = null;
    public Boolean torchOn = null;

    public PreviewFrameForwarder(CameraDelegate callback, int width, int height) {

        this.callback = callback;

        this.width = width;
        this.height = height;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // NV21 is the legacy API's default preview format, and the configuring code does not
        // change it.
        this.callback.onFrameCaptured(FrameEncoding.NV21, data, this.width, this.height, new Camera1CaptureInfo(this.exposureCompensation, this.torchOn));
    }
}
