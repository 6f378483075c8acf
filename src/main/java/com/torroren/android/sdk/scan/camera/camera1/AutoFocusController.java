/*
 * Drives a repeating auto-focus loop on a legacy android.hardware.Camera around a point chosen by
 * the caller. setFocusArea builds one rectangle around the point, writes it as both the focus area
 * and the metering area into the camera parameters, and starts a focus run. Each onAutoFocus
 * completion schedules another run after a 2 second background delay, so focusing repeats until
 * stopFocus. The stopped, focusing and focusRequested flags and the single pending delay task are
 * shared by the caller's thread, the camera callback and the AsyncTask pool. Runs do nothing until
 * setFocusArea has set focusRequested.
 */
package com.torroren.android.sdk.scan.camera.camera1;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.torroren.android.sdk.integration.configs.AvCameraConfig;

import app.device.ScreenMetrics;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

@Deprecated
public class AutoFocusController implements Camera.AutoFocusCallback {

    /**
     * Half-sides of the focus rectangle in Camera.Area coordinates (-1000..1000), fixed once by
     * the constructor.
     */
    private int sideX;
    private int sideY;

    /**
     * Last requested focus centre in the same coordinate space; focusX sets the rectangle's
     * vertical span and focusY its horizontal span.
     */
    private double focusX;
    private double focusY;

    /**
     * stopped blocks new delay tasks; focusing is true between a camera.autoFocus call and its
     * callback and prevents overlapping calls; focusRequested stays false until the first
     * setFocusArea.
     */
    private boolean stopped;
    private boolean focusing;
    private boolean focusRequested = false;

    private Camera camera;

    private Camera.Area focusArea;
    private Camera.Area meteringArea;

    /**
     * At most one pending delay task; null when none is pending, which is how scheduleAutoFocus
     * avoids starting duplicates.
     */
    private AsyncTask<?,?,?> focusTask;

    private List<Camera.Area> focusAreas = null;
    private List<Camera.Area> meteringAreas = null;

    public AutoFocusController(Camera camera, AvCameraConfig config, int orientation ) {

        this.camera = camera;

        // k is the preview layout's height-to-width ratio, so the Y half-side keeps the area
        // about square on screen. At 90 or 270 (landscape) the ratio is inverted.
        float k = ScreenMetrics.getPreviewLayoutHeight() / ScreenMetrics.getPreviewLayoutWidth();

        if(orientation == 90 || orientation == 270) {
            k = ScreenMetrics.getPreviewLayoutWidth() / ScreenMetrics.getPreviewLayoutHeight();
        }

        // Example: softwareZoomFactor 1.5 and k 2 give sideX 450 and sideY 225.
        this.sideY = (int)(300 * config.softwareZoomFactor() / k);
        this.sideX = (int)(300 * config.softwareZoomFactor());
    }

    /**
     * Waits 2 seconds on a pool thread, then tries a focus run; an interrupt such as the one from
     * cancel(true) is logged and the run is skipped.
     */
    private final class FocusDelayTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object ... params) {
            try {
                Thread.sleep(2000);
                runAutoFocus();
            } catch(InterruptedException e) {
                AppLogger.Companion.logError(e.getMessage());
            }
            return null;
        }

    }

    /**
     * focusTask is assigned only after executeOnExecutor returns, so a rejected execution leaves
     * it null and a later call can try again.
     */
    private synchronized void scheduleAutoFocus() {

        if(stopped) {
            return;
        }

        if(focusTask == null) {
            AsyncTask<?,?,?> newTask = new FocusDelayTask();
            try {
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                focusTask = newTask;
            } catch (RejectedExecutionException e) {
                AppLogger.Companion.logError(e.getMessage());
                AppLogger.Companion.logTrace(AutoFocusController.class, "Could not request auto focus");
            }
        }
    }

    private void setFocusing(boolean value) {
        focusing = value;
    }

    /**
     * Interrupts a delay task that is still sleeping and clears focusing, so the next runAutoFocus
     * may call camera.autoFocus even if an earlier callback never arrived.
     */
    private synchronized void cancelOutstandingTask() {
        if (focusTask != null) {
            AppLogger.Companion.logTrace(AutoFocusController.class, "cancelOutstandingTask");
            if (focusTask.getStatus() != AsyncTask.Status.FINISHED) {
                focusTask.cancel(true);
            }
            focusTask = null;
            setFocusing(false);
        }
    }

    /**
     * Called from the delay task's pool thread and from setFocusArea. Clearing focusTask first
     * lets the next scheduleAutoFocus start a fresh delay; autoFocus is called only when not
     * stopped and no run is in flight.
     */
    private synchronized void runAutoFocus() {

        if (focusRequested){
            focusTask = null;
            if (!stopped && !focusing) {
                try {
                    AppLogger.Companion.logTrace(getClass(), "is isFocusing");
                    camera.autoFocus(this);
                    // Set only after autoFocus returns, so a throwing call leaves focusing false
                    // and the retry below can proceed.
                    setFocusing(true);
                } catch (Exception e) {
                    AppLogger.Companion.logError(e.getMessage());
                    AppLogger.Companion.logTrace(AutoFocusController.class, "Unexpected exception while isFocusing");
                    // A failed call keeps the loop alive by retrying after the delay.
                    scheduleAutoFocus();
                }
            }
        }
    }

    public void setFocusArea(float valueX, float valueY, int orientation) {

        try {

            this.focusX = valueX;
            this.focusY = valueY;

            AppLogger.Companion.logTrace(getClass(), "Focus to x: " + focusX + " y:" + focusY + " side_x:" + sideX + " side_y:" + sideY);

            // New lists on each call, so the parameters always carry exactly one area each,
            // replacing any earlier one.
            focusAreas = new ArrayList<>();
            meteringAreas = new ArrayList<>();

            // focusY spans left/right and focusX spans top/bottom. For example, focusX 0, focusY
            // 200 and both sides 300 give Rect(-100, -300, 500, 300). Sides past the -1000..1000
            // range that Camera.Area accepts are cut at its edge.
            Rect rectangle = new Rect(Math.max(-1000, (int)(focusY - sideY)), Math.max(-1000, (int)(focusX - sideX)), Math.min(1000, (int)(focusY + sideY)), Math.min(1000, (int)(focusX + sideX)));

            // Corners still out of range (a focus point outside the range) are only logged.
            if(Math.abs(rectangle.left) > 1000 || Math.abs(rectangle.top) > 1000 || Math.abs(rectangle.right) > 1000 || Math.abs(rectangle.bottom) > 1000)
            {
                AppLogger.Companion.logError("Focus Metering Point is wrong!");
            }

            AppLogger.Companion.logTrace("FOCUS on T: " + rectangle.left + " L: " + rectangle.top + " B: " + rectangle.right + " R: " + rectangle.bottom);

            // 1000 is the highest weight Camera.Area accepts.
            focusArea = new Camera.Area(rectangle, 1000);
            meteringArea = new Camera.Area(rectangle, 1000);

            focusAreas.add(focusArea);
            meteringAreas.add(meteringArea);

            // Each area type is applied only if the device reports support for it; setParameters
            // runs either way.
            Camera.Parameters camParams = camera.getParameters();
            if (camParams.getMaxNumFocusAreas() > 0) {
                camParams.setFocusAreas(focusAreas);
            } else {
                AppLogger.Companion.logWarning("no support for setting focus-area");
            }

            if (camParams.getMaxNumMeteringAreas() > 0) {
                camParams.setMeteringAreas(meteringAreas);
            } else {
                AppLogger.Companion.logWarning("no support for setting metering-area");
            }

            camera.setParameters(camParams);

        } catch(Exception e) {

            AppLogger.Companion.logError(e.getMessage());
            AppLogger.Companion.logTrace("Unexpected exception while setting camera areas");
        }

        // Set even when applying the areas threw, so the focus loop still starts. A pending delay
        // task is cancelled first, so it does not start a second focus chain.
        focusRequested = true;
        cancelOutstandingTask();
        runAutoFocus();
    }

    /**
     * Clears stopped and focusing, then queues a delayed run; that run focuses only once
     * setFocusArea has set focusRequested.
     */
    public synchronized void startFocus()
    {
        AppLogger.Companion.logTrace(AutoFocusController.class, "startFocus");

        stopped = false;
        setFocusing(false);

        scheduleAutoFocus();
    }

    /**
     * A camera.autoFocus call already in flight is not cancelled; its callback finds stopped set
     * and schedules nothing further.
     */
    public synchronized void stopFocus()
    {
        stopped = true;

        if (focusRequested) {
            cancelOutstandingTask();
        }
    }

    /**
     * success is not read; every completion, good or bad, queues the next run after the delay,
     * which keeps the loop going.
     */
    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera)
    {
        setFocusing(false);
        scheduleAutoFocus();
    }
}
