/*
 * Part of the stand-in for the SDK's native library libsystemimage: FrameProcessor's native
 * pipeline renders with ThermalRenderer and saves frames in the stand-in's thermal image format.
 */
package com.zentetor.flironesdk;

import android.util.Log;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(FrameProcessor.class)
public class ShadowFrameProcessor {

    @RealObject
    private FrameProcessor processor;

    /**
     * The coldest and hottest value the palette spans; kept while the span is locked.
     */
    private int[] span;

    @Implementation
    protected RenderedImage[] getProcessedFrames(Frame frame, byte typesBitMask, byte desiredSinkType, float emissivity,
                                                 boolean isSpanLocked, float msxDistance, int msxWidth, int msxHeight) {
        NativeFrame data = NativeFrame.of(frame);
        if (!isSpanLocked || span == null) {
            span = data.span();
        }
        int paletteOrdinal = ReflectionHelpers.getField(processor, "activePaletteOrdinal");
        return ThermalRenderer.renderAll(data, typesBitMask, emissivity, span, processor.activePalettePath,
                paletteOrdinal, frame);
    }

    /**
     * The image type's value gives the file's fusion mode. A file that can't be written is logged,
     * as a native call has no exception to throw.
     */
    @Implementation
    protected void save(RBPFrame frame, String filepath, int mode, float emissivity, boolean isSpanLocked,
                        double msxDistance) {
        NativeFrame.Settings settings = new NativeFrame.Settings();
        if (mode == RenderedImage.ImageType.ThermalRGBA8888Image.getValue()) {
            settings.fusionMode = LoadedFrame.FlirImage.FUSION_MODE_THERMAL;
        } else if (mode == RenderedImage.ImageType.VisibleAlignedRGBA8888Image.getValue()) {
            settings.fusionMode = LoadedFrame.FlirImage.FUSION_MODE_DC;
        }
        settings.emissivity = emissivity;
        settings.palettePath = processor.activePalettePath;
        try {
            NativeFrame.of(frame).save(filepath, settings);
        } catch (IOException e) {
            Log.e("FrameProcessor", "Unable to save " + filepath, e);
        }
    }
}
