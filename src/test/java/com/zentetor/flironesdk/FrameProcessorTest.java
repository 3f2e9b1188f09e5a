/*
 * Checks FrameProcessor on frames built by SdkFixtures. It covers the direct getProcessedFrames
 * path that renders each requested image type, and palette and span locking. It also covers the
 * queued processFrame path, whose images reach the delegate through the main looper, the GL queue
 * options, and calibration data read from a device zip. Each test builds its own processor with an
 * Events recorder as delegate. Emissivity, palette and lock settings persist across calls on one
 * processor, and the palette test relies on that.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameProcessorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Recorder for delegate calls; the queued tests read the images it collects from
     * onFrameProcessed.
     */
    private final SdkFixtures.Events events = new SdkFixtures.Events();

    /**
     * Reads one pixel of RGBA8888 pixelData as a Color int. The bytes are stored R, G, B, A from 4
     * * index, so they are reordered into argb's alpha-first arguments. The & 0xFF undoes Java's
     * signed bytes, turning byte -1 into 255.
     */
    private static int rgba(RenderedImage image, int index) {
        byte[] p = image.pixelData();
        return Color.argb(p[4 * index + 3] & 0xFF, p[4 * index] & 0xFF, p[4 * index + 1] & 0xFF, p[4 * index + 2] & 0xFF);
    }

    @Test
    public void eachImageTypeIsRenderedFromTheFrame() {
        FrameProcessor processor = new FrameProcessor(context, events, EnumSet.of(
                RenderedImage.ImageType.ThermalLinearFlux14BitImage, RenderedImage.ImageType.ThermalRGBA8888Image,
                RenderedImage.ImageType.BlendedMSXRGBA8888Image, RenderedImage.ImageType.VisibleAlignedRGBA8888Image,
                RenderedImage.ImageType.ThermalRadiometricKelvinImage, RenderedImage.ImageType.VisibleUnalignedYUV888Image));
        processor.setEmissivity(FrameProcessor.EMISSIVITY_GLOSSY);
        // frame(29000) runs from 29000 at the top left to 29000 + 10 * 119 + 5 * 159 = 30985 at
        // the bottom right.
        Map<RenderedImage.ImageType, RenderedImage> images = processor.getProcessedFrames(SdkFixtures.frame(29000));
        assertEquals(6, images.size());
        // 120 * 160 - 1 = 19199, the bottom right and hottest pixel.
        int last = SdkFixtures.WIDTH * SdkFixtures.HEIGHT - 1;

        RenderedImage linear = images.get(RenderedImage.ImageType.ThermalLinearFlux14BitImage);
        assertArrayEquals(SdkFixtures.values(29000), linear.thermalPixelData());

        RenderedImage kelvin = images.get(RenderedImage.ImageType.ThermalRadiometricKelvinImage);
        // With emissivity 0.3, the raw 29000 is divided by 0.3^0.25 ≈ 0.7401, giving about 39185
        // Kelvin units.
        assertEquals(Math.round(29000 / Math.pow(0.3, 0.25)), kelvin.thermalPixelValues()[0]);
        assertEquals(0.3f, kelvin.emissivity(), 0f);

        RenderedImage thermal = images.get(RenderedImage.ImageType.ThermalRGBA8888Image);
        // No palette was set and the image reports Iron, so Iron's ends are checked: the coldest
        // pixel is black and the hottest is white.
        assertEquals(Color.BLACK, rgba(thermal, 0));
        assertEquals(Color.WHITE, rgba(thermal, last));
        assertEquals(RenderedImage.Palette.Iron, thermal.palette());

        RenderedImage msx = images.get(RenderedImage.ImageType.BlendedMSXRGBA8888Image);
        // Thermal pixel (30, 50) is the top left corner of the white square, which spans x 30..89
        // and y 50..109 at thermal scale. MSX blending changes the colour at that edge.
        int edge = 50 * SdkFixtures.WIDTH + 30;
        assertNotEquals(rgba(thermal, edge), rgba(msx, edge));

        RenderedImage visible = images.get(RenderedImage.ImageType.VisibleAlignedRGBA8888Image);
        // The aligned visible image is scaled to thermal size, so index 0 is the PNG's dark red
        // ground and (60, 80) lies inside the white square.
        assertEquals(Color.rgb(128, 0, 0), rgba(visible, 0));
        assertEquals(Color.WHITE, rgba(visible, 80 * SdkFixtures.WIDTH + 60));

        RenderedImage yuv = images.get(RenderedImage.ImageType.VisibleUnalignedYUV888Image);
        // The unaligned YUV image keeps the PNG's full 240 by 320 size, with three bytes per
        // pixel.
        assertEquals(SdkFixtures.WIDTH * 2, yuv.width());
        assertEquals(SdkFixtures.WIDTH * 2 * SdkFixtures.HEIGHT * 2 * 3, yuv.pixelData().length);
    }

    @Test
    public void paletteAndSpanLockShapeTheColours() {
        FrameProcessor processor = new FrameProcessor(context, events, EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image));
        assertTrue(processor.setImagePalette(RenderedImage.Palette.Rainbow));
        RenderedImage image = processor.getProcessedFrames(SdkFixtures.frame(1000)).get(RenderedImage.ImageType.ThermalRGBA8888Image);
        // Rainbow paints the coldest value of frame(1000) blue.
        assertEquals(Color.BLUE, rgba(image, 0));
        assertEquals(RenderedImage.Palette.Rainbow, image.palette());

        processor.setImagePalette(RenderedImage.Palette.Gray);
        processor.setPaletteLocked(true);
        // The locked span is 1000..2985 from frame(1000), while frame(3000) starts at 3000, so
        // every pixel clamps to the top colour.
        image = processor.getProcessedFrames(SdkFixtures.frame(3000)).get(RenderedImage.ImageType.ThermalRGBA8888Image);
        // The span of the frame before stays: this frame's coldest value is above its top.
        assertEquals(Color.WHITE, rgba(image, 0));
        processor.setPaletteLocked(false);
        // Unlocking recomputes the span from this frame, so its coldest pixel goes back to Gray's
        // black.
        image = processor.getProcessedFrames(SdkFixtures.frame(3000)).get(RenderedImage.ImageType.ThermalRGBA8888Image);
        assertEquals(Color.BLACK, rgba(image, 0));
    }

    @Test
    public void queuedFramesReachTheDelegateAndDestroyEndsTheThread() throws Exception {
        FrameProcessor processor = new FrameProcessor(context, events, EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image));
        // The name is built from the static threadNumber read right after construction; the test
        // takes it to be this processor's worker thread.
        String threadName = "FrameProcessorThread-" + FrameProcessor.threadNumber;
        assertEquals(0, processor.processFrame(SdkFixtures.frame(1000), FrameProcessor.QueuingOption.SERIAL));
        // Images are posted to the main looper, so awaitImages pumps it while waiting.
        events.awaitImages(1);

        processor.processFrame(SdkFixtures.frame(1000));
        // The frame queued before destroyPipeline(true) is still delivered, as the wait for a
        // second image shows.
        processor.destroyPipeline(true);
        events.awaitImages(2);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) {
                // Waits up to 2 s for the worker to end before checking that it has stopped.
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void glRendererQueuesSkipsAndClearsFrames() {
        // The extra true makes the processor hold frames until onDrawFrame renders them.
        FrameProcessor processor = new FrameProcessor(context, events,
                EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image), true);
        processor.setGLOutputMode(RenderedImage.ImageType.BlendedMSXRGBA8888Image);
        assertEquals(RenderedImage.ImageType.BlendedMSXRGBA8888Image, processor.getGLOutputMode());
        // A draw with nothing queued must deliver no image; the single image counted later proves
        // it.
        processor.onDrawFrame(null);

        // The returned counts are what this order of options yields. Afterwards only the 4000
        // frame remains to be drawn.
        assertEquals(0, processor.processFrame(SdkFixtures.frame(1000), FrameProcessor.QueuingOption.SKIP_FRAME));
        assertEquals(1, processor.processFrame(SdkFixtures.frame(2000), FrameProcessor.QueuingOption.SKIP_FRAME));
        assertEquals(0, processor.processFrame(SdkFixtures.frame(3000), FrameProcessor.QueuingOption.CLEAR_QUEUED));
        assertEquals(2, processor.processFrame(SdkFixtures.frame(4000), FrameProcessor.QueuingOption.CLEAR_QUEUED));

        // Each draw renders one frame and posts its image to the main looper, hence the idle
        // before counting.
        processor.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.images.size());
        // Pixel 0 of a fixture frame equals its base, so 4000 identifies the last frame queued.
        assertEquals(4000, NativeFrame.of(events.images.get(0).getFrame()).thermal[0]);
        processor.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.images.size());
    }

    @Test
    public void cameraFilesFromTheDeviceReplaceTheBundledOnes() throws Exception {
        // The constructor accepts null image types.
        new FrameProcessor(context, events, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entry name has a leading slash, yet its bytes become the calibration file; the
            // second entry must leave that slot untouched.
            zip.putNextEntry(new ZipEntry("/CameraFiles/system/calib.rsc"));
            zip.write(new byte[]{1, 2, 3});
            zip.putNextEntry(new ZipEntry("CameraFiles/other.bin"));
            zip.write(new byte[]{9});
        }
        Device.updateCameraFiles(bytes.toByteArray());
        assertArrayEquals(new byte[]{1, 2, 3}, FrameProcessor.cameraFiles[FrameProcessor.CALIB_DATA_INDEX]);
    }
}
