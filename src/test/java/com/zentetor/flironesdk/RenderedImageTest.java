/*
 * Checks the Bitmaps that RenderedImage makes from images of frame(29000). RGBA and 14-bit linear
 * images map the coldest pixel to black and the hottest to white. The YUV image decodes back close
 * to the PNG's colours. The Kelvin image shows as grey scaled down from 16 bits. copyToBitmap
 * reshapes a larger target and throws for a smaller one.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.EnumSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderedImageTest {

    private Map<RenderedImage.ImageType, RenderedImage> render(RenderedImage.ImageType... types) {
        Context context = RuntimeEnvironment.getApplication();
        // EnumSet.of needs a first element, so types[0] is passed and repeated in the varargs; the
        // set drops the duplicate. At least one type is required.
        FrameProcessor processor = new FrameProcessor(context, new SdkFixtures.Events(), EnumSet.of(types[0], types));
        return processor.getProcessedFrames(SdkFixtures.frame(29000));
    }

    @Test
    public void bitmapsShowTheRenderedPixels() {
        Map<RenderedImage.ImageType, RenderedImage> images = render(RenderedImage.ImageType.ThermalRGBA8888Image,
                RenderedImage.ImageType.ThermalLinearFlux14BitImage, RenderedImage.ImageType.VisibleUnalignedYUV888Image);
        int right = SdkFixtures.WIDTH - 1;
        int bottom = SdkFixtures.HEIGHT - 1;

        Bitmap thermal = images.get(RenderedImage.ImageType.ThermalRGBA8888Image).getBitmap();
        assertEquals(Color.BLACK, thermal.getPixel(0, 0));
        assertEquals(Color.WHITE, thermal.getPixel(right, bottom));

        Bitmap linear = images.get(RenderedImage.ImageType.ThermalLinearFlux14BitImage).getBitmap();
        // The 14-bit values are stretched over the frame's span, so the two ends become black and
        // white.
        assertEquals(Color.BLACK, linear.getPixel(0, 0));
        assertEquals(Color.WHITE, linear.getPixel(right, bottom));

        Bitmap yuv = images.get(RenderedImage.ImageType.VisibleUnalignedYUV888Image).getBitmap();
        int ground = yuv.getPixel(0, 0);
        // The YUV round trip loses a little precision, so each channel is allowed a difference of
        // up to 3.
        assertTrue(Math.abs(Color.red(ground) - 128) < 4 && Color.green(ground) < 4 && Color.blue(ground) < 4);
        // Pixel (120, 160) lies inside the 240 by 320 image's white square. The OR sets the low
        // two bits of every channel, so 252..255 all read as 255; for example 0xFFFDFEFC becomes
        // 0xFFFFFFFF.
        assertEquals(Color.WHITE, yuv.getPixel(120, 160) | 0x03030303);
    }

    @Test
    public void radiometricImageIsShownByItsTemperature() {
        RenderedImage kelvin = render(RenderedImage.ImageType.ThermalRadiometricKelvinImage)
                .get(RenderedImage.ImageType.ThermalRadiometricKelvinImage);
        Bitmap bitmap = kelvin.getBitmap();
        // Maps the 16-bit value onto 0..255 with integer division: 0xFFFF gives 255 and 32768
        // gives 127.
        int expected = kelvin.thermalPixelValues()[0] * 255 / 0xFFFF;
        assertEquals(Color.rgb(expected, expected, expected), bitmap.getPixel(0, 0));
        // Keeps the check from passing on a near-black pixel.
        assertTrue(expected > 100);
    }

    @Test
    public void copyToBitmapShrinksALargerBitmapAndRefusesASmallerOne() {
        RenderedImage thermal = render(RenderedImage.ImageType.ThermalRGBA8888Image)
                .get(RenderedImage.ImageType.ThermalRGBA8888Image);
        Bitmap larger = Bitmap.createBitmap(SdkFixtures.WIDTH + 10, SdkFixtures.HEIGHT + 10, Bitmap.Config.ARGB_8888);
        // A larger bitmap is resized to the image, so its width becomes 120 and the last pixel
        // holds the hottest colour.
        thermal.copyToBitmap(larger);
        assertEquals(SdkFixtures.WIDTH, larger.getWidth());
        assertEquals(Color.WHITE, larger.getPixel(SdkFixtures.WIDTH - 1, SdkFixtures.HEIGHT - 1));

        Bitmap smaller = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        assertThrows(IllegalArgumentException.class, () -> thermal.copyToBitmap(smaller));
    }
}
