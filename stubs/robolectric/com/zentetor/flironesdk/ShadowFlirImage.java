/*
 * Part of the stand-in for the SDK's native library libsystemimage: LoadedFrame.FlirImage reads,
 * renders, changes and saves thermal image files of the stand-in's own format.
 */
package com.zentetor.flironesdk;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(LoadedFrame.FlirImage.class)
public class ShadowFlirImage {

    @RealObject
    private LoadedFrame.FlirImage image;

    private NativeFrame data;
    private NativeFrame.Settings settings = new NativeFrame.Settings();

    @Implementation
    protected static boolean isImageIR(String loadedPath) {
        return NativeFrame.isThermalImage(loadedPath);
    }

    @Implementation
    protected void loadImage(String path) {
        try {
            data = NativeFrame.load(path, settings);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void cleanupNative(long nativePointer) {
        data = null;
    }

    @Implementation
    protected void setFusionMode(int fusionMode) {
        settings.fusionMode = fusionMode;
    }

    @Implementation
    protected int getFusionMode() {
        return settings.fusionMode;
    }

    @Implementation
    protected void setPalette(String palettePath) {
        settings.palettePath = palettePath;
    }

    /**
     * The name that RenderedImage.Palette looks palettes up by; null for an unknown file.
     */
    @Implementation
    protected String getPaletteName() {
        for (RenderedImage.Palette palette : RenderedImage.Palette.values()) {
            if (settings.palettePath.endsWith("/" + palette.getFileName() + ".pal")) {
                return ReflectionHelpers.getField(palette, "name");
            }
        }
        return null;
    }

    @Implementation
    protected double getEmissivity() {
        return settings.emissivity;
    }

    @Implementation
    protected void rotateImage(int rotation) {
        data = data.rotated(rotation);
    }

    @Implementation
    protected int getRenderedWidth() {
        return data.width;
    }

    @Implementation
    protected int getRenderedHeight() {
        return data.height;
    }

    @Implementation
    protected RenderedImage getThermalLinearFlux14BitImage(Frame frame, int paletteOrdinal) {
        return renderNative(frame, RenderedImage.ImageType.ThermalLinearFlux14BitImage.getValue(), paletteOrdinal);
    }

    @Implementation
    protected RenderedImage getThermalRadiometricKelvinImage(Frame frame, int paletteOrdinal) {
        return renderNative(frame, RenderedImage.ImageType.ThermalRadiometricKelvinImage.getValue(), paletteOrdinal);
    }

    @Implementation
    protected RenderedImage renderNative(Frame frame, int renderedImageTypeValue, int paletteOrdinal) {
        return ThermalRenderer.render(data, (byte) renderedImageTypeValue, settings.emissivity, data.span(),
                settings.palettePath, paletteOrdinal, frame);
    }

    @Implementation
    protected int getImageCreationDateInfo() {
        return (int) settings.createdSeconds;
    }

    @Implementation
    protected int getPanX() {
        return settings.panX;
    }

    @Implementation
    protected int getPanY() {
        return settings.panY;
    }

    @Implementation
    protected void setPanning(int x, int y) {
        settings.panX = x;
        settings.panY = y;
    }

    @Implementation
    protected void save(String path) {
        try {
            data.save(path, settings);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
