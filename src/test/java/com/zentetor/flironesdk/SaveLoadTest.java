/*
 * Checks the save and load round trip. A frame saved with a processor's palette and emissivity
 * loads as a LoadedFrame carrying those settings and the same thermal values. Its rotation and
 * panning edits survive a second save. LoadedFrame.save into a missing folder throws, while
 * RBPFrame.save there lets its thread finish without writing, and the processor keeps working.
 * Files that are not thermal images, or that do not exist, are refused.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedFrameLoadsRendersAndSavesAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkFixtures.Events events = new SdkFixtures.Events();
        FrameProcessor processor = new FrameProcessor(context, events, EnumSet.of(
                RenderedImage.ImageType.ThermalRGBA8888Image, RenderedImage.ImageType.ThermalLinearFlux14BitImage));
        processor.setImagePalette(RenderedImage.Palette.Contrast);
        // Semi-matte is read back from the file as 0.8.
        processor.setEmissivity(FrameProcessor.EMISSIVITY_SEMI_MATTE);
        File saved = folder.newFile("saved.img");
        // The processor is passed in so its palette and emissivity are written with the frame.
        SdkFixtures.frame(29000).save(saved, processor);

        LoadedFrame loaded = new LoadedFrame(saved);
        assertEquals(RenderedImage.Palette.Contrast, loaded.getPreviewPalette());
        assertEquals(RenderedImage.ImageType.ThermalRGBA8888Image, loaded.getPreviewImageType());
        assertEquals(0.8, loaded.flirImage.getEmissivity(), 1e-6);
        processor.processFrame(loaded);
        // Unlike a camera frame, the loaded frame's two images are in events right after the call,
        // with no looper wait, and the linear image comes first.
        assertEquals(2, events.images.size());
        RenderedImage linear = events.images.get(0);
        assertEquals(RenderedImage.ImageType.ThermalLinearFlux14BitImage, linear.imageType());
        assertArrayEquals(SdkFixtures.values(29000), linear.thermalPixelData());

        loaded.flirImage.rotate(90);
        loaded.flirImage.movePanning(4);
        processor.setImagePalette(RenderedImage.Palette.Lava);
        File again = folder.newFile("again.img");
        loaded.save(again, processor);
        // A path whose parent folder does not exist makes LoadedFrame.save throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> loaded.save(new File(folder.getRoot(), "missing/again.img"), processor));

        LoadedFrame reloaded = new LoadedFrame(again);
        assertEquals(RenderedImage.Palette.Lava, reloaded.getPreviewPalette());
        assertEquals(4, reloaded.flirImage.getPanY());
        RenderedImage turned = processor.getProcessedFrames(reloaded).get(RenderedImage.ImageType.ThermalLinearFlux14BitImage);
        // The 90 degree turn swaps the sides, giving 160 wide and 120 tall. The old bottom left
        // pixel (0, 159) held 29000 + 5 * 159 = 29795.
        assertEquals(SdkFixtures.HEIGHT, turned.width());
        assertEquals(SdkFixtures.WIDTH, turned.height());
        // Turned clockwise: the old bottom left corner is now the top left one.
        assertEquals(29000 + 5 * (SdkFixtures.HEIGHT - 1), turned.thermalPixelValues()[0]);
    }

    @Test
    public void failedSaveReturnsAndTheProcessorGoesOn() throws Exception {
        SdkFixtures.Events events = new SdkFixtures.Events();
        FrameProcessor processor = new FrameProcessor(RuntimeEnvironment.getApplication(), events,
                EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image));
        RBPFrame frame = SdkFixtures.frame(29000);
        File unwritable = new File(folder.getRoot(), "missing/saved.img");
        // The save runs on a daemon thread, so the join can give up after 5 s and a stuck save
        // cannot keep the JVM alive.
        Thread saving = new Thread(() -> frame.save(unwritable, processor));
        saving.setDaemon(true);
        saving.start();
        saving.join(5000);
        assertFalse(saving.isAlive());
        assertFalse(unwritable.exists());

        // The same processor must still deliver an image after the failed save.
        processor.processFrame(SdkFixtures.frame(29000));
        events.awaitImages(1);
    }

    @Test
    public void fileThatIsNotAThermalImageIsRefused() throws Exception {
        File picture = folder.newFile("picture.png");
        Files.write(picture.toPath(), SdkFixtures.visualPng());
        // A valid PNG that is not a thermal image is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new LoadedFrame(picture));
        // A missing file fails with some RuntimeException.
        assertThrows(RuntimeException.class, () -> new LoadedFrame(new File(folder.getRoot(), "missing.img")));
    }
}
