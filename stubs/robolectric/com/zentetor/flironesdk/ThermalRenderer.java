/*
 * Part of the stand-in for the SDK's native library libsystemimage: the thermal renderer. It
 * turns a frame's data into the RenderedImage types asked for.
 */
package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ThermalRenderer {

    /**
     * The types a request's bits can ask for; the deprecated ones are no longer made.
     */
    private static final RenderedImage.ImageType[] TYPES = {
            RenderedImage.ImageType.ThermalLinearFlux14BitImage,
            RenderedImage.ImageType.ThermalRGBA8888Image,
            RenderedImage.ImageType.BlendedMSXRGBA8888Image,
            RenderedImage.ImageType.VisibleAlignedRGBA8888Image,
            RenderedImage.ImageType.ThermalRadiometricKelvinImage,
            RenderedImage.ImageType.VisibleUnalignedYUV888Image,
    };

    private ThermalRenderer() {
    }

    /**
     * One image for each type whose bit is set in typesBitMask.
     */
    static RenderedImage[] renderAll(NativeFrame data, byte typesBitMask, float emissivity, int[] span,
                                     String palettePath, int paletteOrdinal, Frame frame) {
        List<RenderedImage> images = new ArrayList<>();
        for (RenderedImage.ImageType type : TYPES) {
            if ((typesBitMask & type.getValue()) != 0) {
                images.add(render(data, type.getValue(), emissivity, span, palettePath, paletteOrdinal, frame));
            }
        }
        return images.toArray(new RenderedImage[0]);
    }

    static RenderedImage render(NativeFrame data, byte typeValue, float emissivity, int[] span,
                                String palettePath, int paletteOrdinal, Frame frame) {
        int width = data.width;
        int height = data.height;
        byte[] pixels;
        if (typeValue == RenderedImage.ImageType.ThermalLinearFlux14BitImage.getValue()) {
            pixels = littleEndian(data.thermal, 1f);
        } else if (typeValue == RenderedImage.ImageType.ThermalRadiometricKelvinImage.getValue()) {
            // The values are the apparent temperature in centikelvin; emitted power goes with
            // emissivity times T^4.
            pixels = littleEndian(data.thermal, (float) Math.pow(emissivity, -0.25));
        } else if (typeValue == RenderedImage.ImageType.VisibleAlignedRGBA8888Image.getValue()) {
            pixels = rgba(visualPixels(data, width, height));
        } else if (typeValue == RenderedImage.ImageType.VisibleUnalignedYUV888Image.getValue()) {
            if (data.visual != null) {
                width = data.visual.getWidth();
                height = data.visual.getHeight();
            }
            pixels = yuv(visualPixels(data, width, height));
        } else {
            int[] colours = colourize(data, span, palette(palettePath));
            if (typeValue == RenderedImage.ImageType.BlendedMSXRGBA8888Image.getValue() && data.visual != null) {
                addDetail(colours, visualPixels(data, width, height), width, height);
            }
            pixels = rgba(colours);
        }
        return newImage(width, height, pixels, typeValue, emissivity, paletteOrdinal, frame);
    }

    /**
     * Made with RenderedImage's private constructor that takes the type's byte, as the native
     * library does.
     */
    private static RenderedImage newImage(int width, int height, byte[] pixels, byte typeValue, float emissivity,
                                          int paletteOrdinal, Frame frame) {
        try {
            Constructor<RenderedImage> constructor = RenderedImage.class.getDeclaredConstructor(
                    int.class, int.class, byte[].class, byte.class, float.class, int.class, Frame.class);
            constructor.setAccessible(true);
            return constructor.newInstance(width, height, pixels, typeValue, emissivity, paletteOrdinal, frame);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] littleEndian(short[] values, float factor) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            int value = Math.min(65535, Math.round((values[i] & 0xFFFF) * factor));
            bytes[2 * i] = (byte) value;
            bytes[2 * i + 1] = (byte) (value >> 8);
        }
        return bytes;
    }

    /**
     * Each palette file's colours, read once: the processors copy a file only where none is yet.
     */
    private static final Map<String, int[]> PALETTES = Collections.synchronizedMap(new HashMap<String, int[]>());

    static int[] palette(String path) {
        return PALETTES.computeIfAbsent(path, ThermalRenderer::readPalette);
    }

    /**
     * 256 colours spread between the palette file's colours, one "#rrggbb" a line.
     */
    private static int[] readPalette(String path) {
        List<Integer> stops = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    stops.add(Color.parseColor(line.trim()));
                }
            }
        } catch (IOException | RuntimeException e) {
            stops.clear();
        }
        if (stops.size() < 2) {
            stops.add(0, Color.BLACK);
            stops.add(Color.WHITE);
        }
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            float position = i * (stops.size() - 1) / 255f;
            int low = Math.min((int) position, stops.size() - 2);
            float t = position - low;
            int a = stops.get(low);
            int b = stops.get(low + 1);
            table[i] = Color.rgb(mix(Color.red(a), Color.red(b), t), mix(Color.green(a), Color.green(b), t),
                    mix(Color.blue(a), Color.blue(b), t));
        }
        return table;
    }

    private static int mix(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }

    /**
     * Each value placed between the span's coldest and hottest value on the palette.
     */
    private static int[] colourize(NativeFrame data, int[] span, int[] palette) {
        int range = Math.max(1, span[1] - span[0]);
        int[] colours = new int[data.thermal.length];
        for (int i = 0; i < colours.length; i++) {
            int index = ((data.thermal[i] & 0xFFFF) - span[0]) * 255 / range;
            colours[i] = palette[Math.max(0, Math.min(255, index))];
        }
        return colours;
    }

    /**
     * The visual picture at the given size, black without one.
     */
    private static int[] visualPixels(NativeFrame data, int width, int height) {
        int[] pixels = new int[width * height];
        if (data.visual == null) {
            Arrays.fill(pixels, Color.BLACK);
            return pixels;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(data.visual, width, height, true);
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /**
     * Adds the visual picture's edges (its brightness less the mean of its neighbours) to the
     * thermal colours.
     */
    private static void addDetail(int[] colours, int[] visual, int width, int height) {
        int[] luma = new int[visual.length];
        for (int i = 0; i < visual.length; i++) {
            luma[i] = (Color.red(visual[i]) * 299 + Color.green(visual[i]) * 587 + Color.blue(visual[i]) * 114) / 1000;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                int count = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < width && ny < height) {
                            sum += luma[ny * width + nx];
                            count++;
                        }
                    }
                }
                int i = y * width + x;
                int detail = luma[i] - sum / count;
                int c = colours[i];
                colours[i] = Color.rgb(clamp(Color.red(c) + detail), clamp(Color.green(c) + detail),
                        clamp(Color.blue(c) + detail));
            }
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static byte[] rgba(int[] colours) {
        byte[] bytes = new byte[colours.length * 4];
        for (int i = 0; i < colours.length; i++) {
            bytes[4 * i] = (byte) Color.red(colours[i]);
            bytes[4 * i + 1] = (byte) Color.green(colours[i]);
            bytes[4 * i + 2] = (byte) Color.blue(colours[i]);
            bytes[4 * i + 3] = (byte) Color.alpha(colours[i]);
        }
        return bytes;
    }

    /**
     * Y, U and V bytes a pixel, the inverse of RenderedImage's conversion.
     */
    private static byte[] yuv(int[] colours) {
        byte[] bytes = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            int r = Color.red(colours[i]);
            int g = Color.green(colours[i]);
            int b = Color.blue(colours[i]);
            bytes[3 * i] = (byte) clamp((257 * r + 504 * g + 98 * b) / 1000);
            bytes[3 * i + 1] = (byte) clamp((-148 * r - 291 * g + 439 * b) / 1000 + 128);
            bytes[3 * i + 2] = (byte) clamp((439 * r - 368 * g - 71 * b) / 1000 + 128);
        }
        return bytes;
    }
}
