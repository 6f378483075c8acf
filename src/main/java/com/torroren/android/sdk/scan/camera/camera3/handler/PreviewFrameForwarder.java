package com.torroren.android.sdk.scan.camera.camera3.handler;

import android.hardware.Camera;

import com.torroren.android.sdk.scan.camera3.CameraDelegate;
import com.torroren.avcore.legacy.CoreLegacy;

import app.device.ScreenMetrics;

/**
 * Passes each Camera1 preview buffer to the delegate as NV21, with the frame size taken from
 * ScreenMetrics.
 */
public class PreviewFrameForwarder implements Camera.PreviewCallback {
   private CameraDelegate frameCallback;

   /**
    *
    * @param frameCallback frameCallback to handle
    */
   public PreviewFrameForwarder(CameraDelegate frameCallback) {
      this.frameCallback = frameCallback;
   }

   @Override
   public void onPreviewFrame(byte[] data, Camera camera) {
      // CameraHandler stores the chosen preview size as the ScreenMetrics preview width and
      // height, so these match the buffer dimensions.
      frameCallback.cameraFrameCallback(data, CoreLegacy.FrameEncoding.NV21,
                                        (int) ScreenMetrics.getPreviewWidth(),
                                        (int) ScreenMetrics.getPreviewHeight());
   }
}
