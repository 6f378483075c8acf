/*
 * Runs a repeating auto-focus cycle on a Camera and sets one focus and metering area around a
 * touch point. setFocusArea maps a touch on the preview view into Camera.Area coordinates, applies
 * them and calls startAutoFocus. Unless focus is locked, each onAutoFocus result schedules the
 * next attempt through a background task that waits 500 ms. scheduleAutoFocus creates a task only
 * when none is recorded, and startAutoFocus calls autoFocus only when not busy. No cycle runs
 * until the first setFocusArea sets areasSet.
 */
package com.torroren.android.sdk.scan.camera.camera3.handler;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;

import app.device.ScreenMetrics;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class LegacyFocusMeteringManager implements Camera.AutoFocusCallback
{
   /**
    * Half-sizes of the area in Camera.Area units, fixed in the constructor.
    */
   private int  sideX;
   private int  sideY;
   private double normalizedX;
   private double normalizedY;
   private double focusX;
   private double focusY;
   private List<Camera.Area> focusAreas = null;
   private Camera.Area       focusArea;
   private Camera.Area meteringArea;
   private List<Camera.Area> meteringAreas = null;
   private Camera            camera;
   /**
    * While true, scheduleAutoFocus and startAutoFocus start nothing.
    */
   private boolean           focusLocked;
   /**
    * Stays false until the first setFocusArea, so startAutoFocus calls autoFocus only after an
    * area has been applied or attempted.
    */
   private boolean           areasSet     = false;
   /**
    * True from an autoFocus call until its onAutoFocus result or a cancel, which stops a second
    * call while one is pending.
    */
   private boolean           autoFocusBusy;
   /**
    * The delayed task waiting to start the next cycle, or null.
    */
   private AsyncTask<?, ?, ?> focusTask;

   public LegacyFocusMeteringManager(
      Camera camera,
      AvCameraConfig config,
      int rotation
   )
   {
      this.camera = camera;
      float layoutWidth = ScreenMetrics.getPreviewLayoutWidth();
      float layoutHeight  = ScreenMetrics.getPreviewLayoutHeight();
      // These hold the preview layout size set by CameraHandler. Scaling sideY by the
      // aspect ratio keeps the area about square on screen. For example, zoom 1.0 at 1080x1920
      // gives ratio 1.78, so sideX is 300 and sideY is 168.
      float ratio = isLandscape(rotation)
                  ? layoutWidth / layoutHeight
                  : layoutHeight / layoutWidth;
      sideY = (int) (config.softwareZoomFactor() * 300.0 / ratio);
      sideX = (int) (config.softwareZoomFactor() * 300.0);
   }

   /**
    * If the executor rejects the task, focusTask stays null and the chain stops until something
    * schedules again.
    */
   private synchronized void scheduleAutoFocus()
   {
      if (!focusLocked)
      {
         if (focusTask == null)
         {
            AsyncTask<Object, Object, Object> currentTask = new LegacyFocusMeteringManager.FocusDelayTask();
            try
            {
               currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
               focusTask = currentTask;
            }
            catch (RejectedExecutionException e)
            {
               AppLogger.Companion.logError(e.getMessage());
               AppLogger.Companion.logTrace("Camera1FocusMeteringManager:Could not request auto focus");
            }
         }
      }
   }

   /**
    * cancel(true) interrupts the sleep, which FocusDelayTask catches, so that task never reaches
    * startAutoFocus. Clearing busy lets the next startAutoFocus call autoFocus at once, even
    * before an earlier result arrives.
    */
   private synchronized void cancelOutstandingTask()
   {
      if (focusTask != null)
      {
         AppLogger.Companion.logTrace("Camera1FocusMeteringManager:cancelOutstandingTask");
         if (focusTask.getStatus() != AsyncTask.Status.FINISHED)
         {
            focusTask.cancel(true);
         }
         focusTask = null;
         setAutoFocusBusy(false);
      }
   }

   /**
    * At rotation 90 or 270 (landscape), touch axes are swapped relative to the camera axes.
    */
   private boolean isLandscape(int rotation)
   {
      return rotation == 90 || rotation == 270;
   }

   /**
    * Waits 500 ms on a pool thread, then calls startAutoFocus, which takes this manager's lock.
    */
   private final class FocusDelayTask extends AsyncTask<Object, Object, Object>
   {

      @Override
      protected Object doInBackground(Object... objects)
      {
         try
         {
            Thread.sleep(500L);
            startAutoFocus();
         }
         catch (InterruptedException e)
         {
            AppLogger.Companion.logError(e.getMessage());
         }
         return null;
      }
   }

   private void setAutoFocusBusy(boolean autoFocusBusy)
   {
      this.autoFocusBusy = autoFocusBusy;
   }

   /**
    * Each call replaces both area lists with one new area. For example, on a 1080x1920 layout in
    * portrait, a touch at (270, 960) gives normalized values 0.25 and 0.5.
    */
   public void setFocusArea(
      float touchX,
      float touchY,
      int rotation
   )
   {

      try
      {

         // Touch positions divided by the layout size give 0..1, with axes swapped for rotation 90
         // or 270.
         if (!isLandscape(rotation))
         {
            normalizedX = touchX / ScreenMetrics.getPreviewLayoutWidth();
            normalizedY = touchY / ScreenMetrics.getPreviewLayoutHeight();
         }
         else
         {
            normalizedY = touchX / ScreenMetrics.getPreviewLayoutWidth();
            normalizedX = touchY / ScreenMetrics.getPreviewLayoutHeight();
         }

         focusX = (normalizedX - 0.5) * 2.0 * 1000; // lowest value -1000, highest 1000
         focusY = (normalizedY - 0.5) * 2.0 * 1000;

         AppLogger.Companion.logTrace("Focus to x: " + focusX + " y:" + focusY
                               + " side_x:" + sideX
                               + " side_y:" + sideY);

         // Left and right come from focusY, and top and bottom come from focusX. With focusX -500,
         // focusY 0, sideX 300 and sideY 168, the rect is (-168, -800, 168, -200). Sides past the
         // -1000..1000 range that Camera.Area accepts are cut at its edge.
         int left = Math.max(-1000, (int) (focusY - sideY));
         int top = Math.max(-1000, (int) (focusX - sideX));
         int right = Math.min(1000, (int) (focusY + sideY));
         int bottom = Math.min(1000, (int) (focusX + sideX));
         focusAreas = new ArrayList<>();
         meteringAreas = new ArrayList<>();

         Rect areaRect = new Rect(left, top, right, bottom);

         //Checking for wrong rectangle
         if (Math.abs(areaRect.left) > 1000 || Math.abs(areaRect.top) > 1000
             || Math.abs(areaRect.right) > 1000 || Math.abs(areaRect.bottom) > 1000)
         {
            AppLogger.Companion.logError("Focus Metering Point is wrong!");
         }

         AppLogger.Companion.logTrace("FOCUS on "
                               + "T: " + areaRect.left
                               + " L: " + areaRect.top
                               + " B: " + areaRect.right
                               + " R: " + areaRect.bottom);

         // 1000 is the largest weight Camera.Area accepts; with a single area the weight has
         // nothing to compete with.
         focusArea = new Camera.Area(areaRect, 1000);
         meteringArea = new Camera.Area(areaRect, 1000);
         focusAreas.add(focusArea);
         meteringAreas.add(meteringArea);

         Camera.Parameters parameters = camera.getParameters();

         // Each kind of area is applied only when the camera reports support, so the other kind
         // can still be set.
         if (parameters.getMaxNumFocusAreas() > 0)
         {
            parameters.setFocusAreas(focusAreas);
            CoreLegacy.telemetryValue(TelemetryKey.A_SUPPORT_CAMERA_FOCUS_AREA.toString(), ":TRUE");
         }
         else
         {
            CoreLegacy.telemetryValue(TelemetryKey.A_SUPPORT_CAMERA_FOCUS_AREA.toString(), ":FALSE");
            AppLogger.Companion.logWarning("no support for setting focus-area");
         }

         if (parameters.getMaxNumMeteringAreas() > 0)
         {
            parameters.setMeteringAreas(meteringAreas);
            CoreLegacy.telemetryValue(TelemetryKey.A_SUPPORT_CAMERA_EXPOSURE_AREA.toString(), ":TRUE");
         }
         else
         {
            CoreLegacy.telemetryValue(TelemetryKey.A_SUPPORT_CAMERA_EXPOSURE_AREA.toString(), ":FALSE");
            AppLogger.Companion.logWarning("no support for setting metering-area");
         }

         camera.setParameters(parameters);
      }
      catch (Exception e)
      {
         AppLogger.Companion.logError(e.getMessage());
         AppLogger.Companion.logTrace("Unexpected exception while setting camera areas");
      }
      // The focus cycle starts even if applying the areas failed. A pending delayed cycle is
      // cancelled first, so it does not start a second cycle chain.
      areasSet = true;
      cancelOutstandingTask();
      startAutoFocus();
   }

   /**
    * true locks focus and cancels the pending task. false unlocks, clears busy and schedules a
    * cycle after the delay instead of starting one now.
    */
   synchronized void setFocusStartStop(boolean lock)
   {
      AppLogger.Companion.logTrace("Camera1FocusMeteringManager:setFocusStartStop=" + lock);
      if (lock)
      {
         lockFocus();
      }
      else
      {
         focusLocked = false;
         setAutoFocusBusy(false);
         scheduleAutoFocus();
      }
   }

   /**
    * lockFocus cancels a pending task when areas are set. Unlocking then lets startAutoFocus call
    * autoFocus at once, unless an earlier call is still busy.
    */
   synchronized void restartFocus()
   {
      lockFocus();
      focusLocked = false;
      startAutoFocus();
   }

   /**
    * focusTask is cleared first because the finished delayed task also calls this, and later
    * schedules need it null. If autoFocus throws, busy stays false and a retry is scheduled after
    * the delay.
    */
   synchronized void startAutoFocus()
   {
      if (areasSet)
      {
         focusTask = null;
         if (!focusLocked && !autoFocusBusy)
         {
            try
            {
               AppLogger.Companion.logTrace("Camera1FocusMeteringManager:Camera is isFocusing");
               camera.autoFocus(this);
               setAutoFocusBusy(true);
            }
            catch (Exception e)
            {
               AppLogger.Companion.logError(e.getMessage());
               AppLogger.Companion.logTrace("Camera1FocusMeteringManager:Unexpected exception while isFocusing");
               scheduleAutoFocus();
            }
         }
      }
   }

   /**
    * The lock applies even before areas are set, but only once they are set is a pending task
    * cancelled.
    */
   synchronized void lockFocus()
   {
      focusLocked = true;
      if (areasSet)
      {
         cancelOutstandingTask();
      }
   }

   /**
    * The success flag is ignored: every result clears busy and schedules the next attempt 500 ms
    * later, unless focus is locked.
    */
   @Override
   public synchronized void onAutoFocus(boolean success, Camera camera)
   {
      setAutoFocusBusy(false);
      scheduleAutoFocus();
   }
}
