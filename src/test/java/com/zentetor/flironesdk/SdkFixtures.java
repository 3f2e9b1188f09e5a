/*
 * Builds the frames and recorders the SDK tests share. values gives a 120 by 160 gradient and
 * thermalBytes packs it little-endian. visualPng draws the matching 240 by 320 picture. frame
 * wraps both as a camera frame, and framesZip stores them as zip entries for the simulated camera.
 * Events implements the device, stream, power and processor delegates. Device callbacks go into a
 * thread-safe queue that tests poll with timeouts, and rendered images go into a list that
 * awaitImages waits on by pumping the main looper.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sample frames for the SDK's tests, and delegates that record what they hear.
 */
final class SdkFixtures {

    /**
     * Thermal size; the visual picture is twice this on each side.
     */
    static final int WIDTH = 120;
    static final int HEIGHT = 160;

    private SdkFixtures() {
    }

    /**
     * Thermal values rising from the top left corner, base at (0, 0).
     */
    static short[] values(int base) {
        short[] values = new short[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Each step right adds 10 and each step down adds 5, so base 29000 reaches 30985
                // at (119, 159). The short cast would wrap sums above 32767, which the bases used
                // here stay below.
                values[y * WIDTH + x] = (short) (base + 10 * x + 5 * y);
            }
        }
        return values;
    }

    static byte[] thermalBytes(short[] values) {
        // Two bytes per value, low byte first: 29000 = 0x7148 is written as 0x48, 0x71.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The short view takes the buffer's little-endian order, which is already set when it is
        // created.
        buffer.asShortBuffer().put(values);
        return buffer.array();
    }

    /**
     * A PNG, twice the thermal size: a white square on a dark red ground.
     */
    static byte[] visualPng() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH * 2, HEIGHT * 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(128, 0, 0));
        // The square spans x 60..179 and y 100..219, which at thermal scale is x 30..89, y
        // 50..109.
        for (int y = 100; y < 220; y++) {
            for (int x = 60; x < 180; x++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded colours match exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Pairs of a thermal entry and a "vis" entry, one pair for each base.
     */
    static byte[] framesZip(int... bases) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < bases.length; i++) {
                // Entry i holds frame i's thermal bytes and is followed by its _vis.png picture.
                zip.putNextEntry(new ZipEntry("frame" + i + ".raw"));
                zip.write(thermalBytes(values(bases[i])));
                zip.putNextEntry(new ZipEntry("frame" + i + "_vis.png"));
                zip.write(visualPng());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A frame as the camera sends it, with its visual picture.
     */
    static RBPFrame frame(int base) {
        return NativeFrame.fromBytes(WIDTH, HEIGHT, thermalBytes(values(base)), visualPng()).newFrame();
    }

    static final class Events implements Device.Delegate, Device.StreamDelegate, Device.PowerUpdateDelegate,
            FrameProcessor.Delegate {
        /**
         * Device callbacks arrive on other threads, so they go into a blocking queue that tests
         * poll with timeouts.
         */
        final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        final List<RenderedImage> images = new ArrayList<>();

        /**
         * Waits until the delegate has the given number of images, which arrive on the main looper.
         */
        void awaitImages(int count) throws InterruptedException {
            // Tries up to 250 times at 20 ms, about 5 s, idling the main looper each pass. The
            // assert also fails if more images than count arrived.
            for (int i = 0; i < 250 && images.size() < count; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(count, images.size());
        }

        @Override
        public void onDeviceConnected(Device device) {
            heard.add("connected");
        }

        @Override
        public void onDeviceDisconnected(Device device) {
            heard.add("disconnected");
        }

        @Override
        public void onTuningStateChanged(Device.TuningState state) {
            heard.add(state);
        }

        @Override
        public void onAutomaticTuningChanged(boolean enabled) {
            heard.add("automatic tuning " + enabled);
        }

        @Override
        public void onFrameReceived(Frame frame) {
            heard.add(frame);
        }

        @Override
        public void onBatteryChargingStateReceived(Device.BatteryChargingState state) {
            heard.add(state);
        }

        @Override
        public void onBatteryPercentageReceived(byte percentage) {
            // Widened to int so the recorded Integer equals int literals such as 50; a boxed Byte
            // would not.
            heard.add((int) percentage);
        }

        @Override
        public void onFrameProcessed(RenderedImage image) {
            images.add(image);
        }
    }
}
