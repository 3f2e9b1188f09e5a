/*
 * Example program for the thermal-camera SDK, run under Robolectric (README names the command):
 * discovery, the simulated camera, frame processing, a PNG of a rendered image, save and load.
 */
package com.zentetor.flironesdk.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.zentetor.flironesdk.Device;
import com.zentetor.flironesdk.Frame;
import com.zentetor.flironesdk.FrameProcessor;
import com.zentetor.flironesdk.LoadedFrame;
import com.zentetor.flironesdk.RenderedImage;
import com.zentetor.flironesdk.SimulatedDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * This path is relative to the working directory. run() creates it and writes msx.png,
     * frame.img and loaded-rainbow.png into it.
     */
    private static final File OUT = new File("target/sdk-example");

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The return value is ignored, so a directory that already exists is fine.
        OUT.mkdirs();
        System.out.println("Supported devices: " + Device.getSupportedDeviceClasses(context));

        // The capacity is one and the stream delegate uses offer, which drops a frame instead of
        // blocking while the queue is full. Only the first frame that arrives is kept.
        final BlockingQueue<Frame> frames = new ArrayBlockingQueue<>(1);
        // Discovery and the simulated device share this delegate. It only prints what it hears,
        // and it ignores automatic-tuning changes.
        Device.Delegate delegate = new Device.Delegate() {
            @Override
            public void onDeviceConnected(Device device) {
                System.out.println("Connected: " + device.getClass().getSimpleName());
            }

            @Override
            public void onDeviceDisconnected(Device device) {
                System.out.println("Disconnected: " + device.getClass().getSimpleName());
            }

            @Override
            public void onTuningStateChanged(Device.TuningState state) {
                System.out.println("Tuning: " + state);
            }

            @Override
            public void onAutomaticTuningChanged(boolean enabled) {
            }
        };
        // Discovery stays running for the whole example and is stopped at the very end.
        Device.startDiscovery(context, delegate);

        // The simulated device reads its frames from the in-memory zip that sampleFrames builds.
        SimulatedDevice device = new SimulatedDevice(delegate, context, new ByteArrayInputStream(sampleFrames()), 80f);
        device.setPowerUpdateDelegate(new Device.PowerUpdateDelegate() {
            @Override
            public void onBatteryChargingStateReceived(Device.BatteryChargingState state) {
                System.out.println("Charging: " + state);
            }

            @Override
            public void onBatteryPercentageReceived(byte percentage) {
                System.out.println("Battery: " + percentage + "%");
            }
        });
        // Tuning states reported by this call arrive through the delegate's onTuningStateChanged
        // and are printed.
        device.performTuning();
        device.startFrameStream(new Device.StreamDelegate() {
            @Override
            public void onFrameReceived(Frame frame) {
                frames.offer(frame);
            }
        });
        // This waits up to five seconds for the first frame. The stream is stopped right after,
        // because one frame is all the rest of the example uses.
        Frame frame = frames.poll(5, TimeUnit.SECONDS);
        device.stopFrameStream();

        // Each processFrame call delivers its rendered image here through onFrameProcessed.
        final BlockingQueue<RenderedImage> images = new ArrayBlockingQueue<>(4);
        FrameProcessor processor = new FrameProcessor(context, new FrameProcessor.Delegate() {
            @Override
            public void onFrameProcessed(RenderedImage image) {
                images.offer(image);
            }
        }, EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image));
        processor.setImagePalette(RenderedImage.Palette.Iron);
        processor.processFrame(frame);
        RenderedImage image = null;
        // The processor delivers its result through the main looper, which stays paused under
        // Robolectric until idled. Each pass runs the pending callbacks and then waits 50 ms. With
        // up to 100 passes this allows roughly five seconds.
        for (int i = 0; i < 100 && image == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            image = images.poll(50, TimeUnit.MILLISECONDS);
        }
        writePng(image.getBitmap(), new File(OUT, "msx.png"));

        File saved = new File(OUT, "frame.img");
        // The frame is saved with the processor's current settings, which use the Iron palette at
        // this point. LoadedFrame then reads back the preview type and palette stored in the file.
        frame.save(saved, processor);
        LoadedFrame loaded = new LoadedFrame(saved);
        System.out.println("Loaded " + saved + ": " + loaded.getPreviewImageType() + ", " + loaded.getPreviewPalette());
        // Switching to Rainbow before reprocessing the loaded frame makes the second PNG differ
        // from the first.
        processor.setImagePalette(RenderedImage.Palette.Rainbow);
        processor.processFrame(loaded);
        writePng(images.poll().getBitmap(), new File(OUT, "loaded-rainbow.png"));

        Thread.sleep(2100);
        Device.stopDiscovery();
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        // try-with-resources closes the file even if compress throws. The quality argument of 100
        // is ignored for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * One frame: a warm disc on a cool background (120 x 160 little-endian 16-bit values), and
     * a visual picture of the same scene.
     */
    private static byte[] sampleFrames() throws IOException {
        // 120 × 160 pixels at two bytes each gives 38,400 bytes.
        byte[] thermal = new byte[120 * 160 * 2];
        Bitmap visual = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 120; x++) {
                // This is a disc of radius 35 centred on (60, 80), and the strict < leaves its rim
                // outside. For example, (95, 80) gives 35² = 1225, which is not less than 1225, so
                // that pixel is background.
                boolean disc = (x - 60) * (x - 60) + (y - 80) * (y - 80) < 35 * 35;
                // The disc is 1,500 above the background, and both rise by 3 per row. The highest
                // value is at the bottom of the disc, y = 114: 30800 + 342 = 31142. This stays
                // well within 16 bits.
                int value = (disc ? 30800 : 29300) + y * 3;
                // The low byte is written before the high byte (little-endian). For example, 30800
                // is 0x7850, so it is stored as 0x50 then 0x78.
                thermal[2 * (y * 120 + x)] = (byte) value;
                thermal[2 * (y * 120 + x) + 1] = (byte) (value >> 8);
                // The visual picture shows the same disc, light grey on dark grey.
                visual.setPixel(x, y, disc ? Color.LTGRAY : Color.DKGRAY);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try block writes the archive's directory.
        // This must happen before toByteArray reads the bytes, or the archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("scene.raw"));
            zip.write(thermal);
            zip.putNextEntry(new ZipEntry("scene_vis.png"));
            // compress writes into the entry opened just above, so the PNG becomes the content of
            // scene_vis.png.
            visual.compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        return bytes.toByteArray();
    }
}
