/*
 * Stand-in for libmbwrapper, the native library of a phone with a built-in thermal camera. Not in
 * the default robolectric.properties: a run adds it for such a phone alone (@Config(shadows=...)),
 * so everywhere else EmbeddedDevice keeps finding no library, as on a phone without the camera.
 * It streams 60 x 80 thermal frames of a plain scene (a warm spot on a cool wall), with the last
 * visible picture as each frame's visual one.
 */
package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zentetor.flironesdk.usb.UsbCameraConnection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EmbeddedDevice.class)
public class ShadowEmbeddedDevice extends ShadowDevice {

    static final int VISUAL_WIDTH = 480;
    static final int VISUAL_HEIGHT = 640;
    /**
     * The camera's files, as copyCalibrationZip writes them.
     */
    static final String CALIBRATION = "built-in camera calibration";

    private volatile Thread streamThread;
    private volatile Bitmap visual;
    volatile boolean torchOn;

    @Implementation
    protected void initNative() {
    }

    @Implementation
    protected void copyCalibrationZip(String path) {
        try {
            Files.write(Paths.get(path), UsbCameraConnection.cameraFiles(CALIBRATION, "built-in camera lcf map"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static int nativeVisualWidth() {
        return VISUAL_WIDTH;
    }

    @Implementation
    protected static int nativeVisualHeight() {
        return VISUAL_HEIGHT;
    }

    /**
     * Keeps the brightness plane as the visual picture for the next thermal frames.
     */
    @Implementation
    protected void nativeReceivedVisualFrame(ByteBuffer yData, ByteBuffer uData, ByteBuffer vData, long timestamp) {
        int[] pixels = new int[VISUAL_WIDTH * VISUAL_HEIGHT];
        for (int i = 0; i < pixels.length && yData.hasRemaining(); i++) {
            int y = yData.get() & 0xFF;
            pixels[i] = Color.rgb(y, y, y);
        }
        visual = Bitmap.createBitmap(pixels, VISUAL_WIDTH, VISUAL_HEIGHT, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected synchronized void startFrameStreamNative(final Device.StreamDelegate streamDelegate) {
        final int width = device.getThermalFrameWidth();
        final int height = device.getThermalFrameHeight();
        streamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int count = 0; streamThread == Thread.currentThread(); count++) {
                    short[] values = new short[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            boolean spot = Math.abs(x - width / 2) < 8 && Math.abs(y - count % height) < 8;
                            values[y * width + x] = (short) (spot ? 30900 : 29500 + x);
                        }
                    }
                    streamDelegate.onFrameReceived(new NativeFrame(width, height, values, visual).newFrame());
                    try {
                        Thread.sleep(111);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "EmbeddedFrameStream");
        streamThread.start();
    }

    @Implementation
    protected synchronized void stopFrameStreamNative() {
        Thread thread = streamThread;
        streamThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Implementation
    protected void setTorchModeNative(boolean torchMode) {
        torchOn = torchMode;
    }

    @Implementation
    protected void setAutomaticTuning(boolean automatic) {
        automaticTuning(automatic);
    }

    @Implementation
    protected void performTuning() {
        tune();
    }
}
