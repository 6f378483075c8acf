package com.torroren.android.sdk.scan.camera3;

import android.view.View;

/**
 * Camera operations used by the scan screen: the preview view, focus, exposure, torch and release.
 * CameraHandler implements them with the android.hardware.Camera API.
 */
public interface CameraControl
{
   /**
    * The backing {@link android.view.View} containing the input view,
    * e.g., {@link android.view.SurfaceView} or
    * {@link android.view.TextureView}
    *
    * @return The view instance
    */
   View getView();

   /**
    * Set a particular area of interest on the screen of the device.
    *
    * @param x
    *           The x position of the point
    * @param y
    *           The y position of the point
    */
   void focusAt(float x, float y);

   /**
    * Triggers a new auto focus cycle.
    */
   void triggerAutoFocus();

   /**
    * Sets the current exposure value of the device.
    *
    * @param value
    *           Factor applied to the camera's exposure compensation range
    */
   void setExposure(double value);

   /**
    * Enables or disables the torch (flash) for the device.
    *
    * @param onOff
    *           {@code true} to enable the torch, {@code false} to disable
    *           it
    */
   void setTorch(boolean onOff);

   /**
    * Stops focussing and releases the camera.
    */
   void release();

   /**
    * Restarts the auto focus cycle.
    */
   void tapToFocus();
}
