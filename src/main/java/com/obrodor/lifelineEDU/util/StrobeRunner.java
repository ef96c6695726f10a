/*
 * Toggles the camera flash between torch and off every 100 ms on whichever thread runs it, until
 * requestStop is set. It then switches the flash off and releases the camera. isRunning and
 * requestStop are volatile flags shared with the threads that start, watch and stop the loop.
 * getInstance creates the instance lazily on first use.
 */
package com.obrodor.lifelineEDU.util;

import android.hardware.Camera;
import android.util.Log;

/**
 * Flashes the camera light on and off while the siren plays, on its own thread, until
 * requestStop is set. One instance serves the whole app.
 */
public class StrobeRunner implements Runnable {

    private static StrobeRunner instance;

    public volatile boolean requestStop = false;
    public volatile boolean isRunning = false;

    public static StrobeRunner getInstance() {
        if (instance == null) {
            instance = new StrobeRunner();
        }
        return instance;
    }

    @Override
    public void run() {
        // A run started while isRunning is already set returns at once, without opening the
        // camera.
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Clearing requestStop here discards any stop that was requested before this run began.
        requestStop = false;
        Camera cam = null;
        try {
            cam = Camera.open();
            // Both parameter sets are read once and reused, so each toggle is a single
            // setParameters call. lit starts false, so the first pass turns the torch on.
            Camera.Parameters on = cam.getParameters();
            Camera.Parameters off = cam.getParameters();
            on.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            off.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            boolean lit = false;
            while (!requestStop) {
                lit = !lit;
                cam.setParameters(lit ? on : off);
                Thread.sleep(100);
            }
            cam.setParameters(off);
        } catch (Exception e) {
            Log.e("StrobeRunner", e.toString());
        } finally {
            if (cam != null) {
                cam.release();
            }
            isRunning = false;
        }
    }
}
