/*
 * Holds one rendered output: its size, raw pixel bytes, ImageType, palette, emissivity and source
 * Frame. Palette and ImageType map native palette names and byte codes to constants through static
 * lookup tables, filled when each enum loads. Pixel bytes are read according to the type: RGBA
 * types are copied straight into a bitmap, the unaligned YUV type is converted per pixel across a
 * shared thread pool, the 16-bit thermal types become opaque gray RGBA, and the JPEG type is
 * decoded and rotated.
 */
package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RenderedImage {

    public Frame getFrame() {
        return rawFrame;
    }

    /**
     * Each constant holds a file name and a lookup name; lookups match the second.
     */
    public enum Palette {
        Iron("iron", "iron"),
        Gray("bw", "bw"),
        Rainbow("rainbow", "rainbow"),
        Contrast("rainhc", "Rainbow HC"),
        Arctic("arctic", "Arctic"),
        Lava("lava", "lava"),
        Wheel("colorwheel6", "colorwheel6"),
        Coldest("coldest", "Gray"),
        Hottest("hottest", "hottest");
        /**
         * Keyed by the lookup name, so "Gray" finds Coldest while "bw" finds Gray.
         */
        private static final Map<String, Palette> lookup = new HashMap<String, Palette>(Palette.values().length);
        private String fileName;
        private String name;

        static {
            for (Palette s : EnumSet.allOf(Palette.class)) {
                lookup.put(s.name, s);
            }
        }

        Palette(String fileName, String name) {
            this.fileName = fileName;
            this.name = name;
        }

        /**
         * Logs a warning and returns null for an unknown name; callers supply their own fallback.
         */
        static Palette get(String value) {
            Palette ret = lookup.get(value);
            if (ret == null) {
                Log.w("g", "looking up unknown: " + value);
            }
            return ret;
        }

        protected String getFileName(){
            return fileName;
        }

    }

    /**
     * Created by the first convertYuvToRgb call with one thread per available processor, then
     * reused by all images.
     */
    static ExecutorService executorService = null;

    /**
     * Each type carries a byte code that ImageType.get resolves back to the constant.
     */
    public enum ImageType {

        ThermalLinearFlux14BitImage((byte) 0x01), ThermalRGBA8888Image((byte) 0x02), BlendedMSXRGBA8888Image((byte) 0x04),

        VisibleAlignedRGBA8888Image((byte) 0x10), ThermalRadiometricKelvinImage((byte) 0x20),

        VisibleUnalignedYUV888Image((byte) 0x40),

        @Deprecated
        VisualJPEGImage((byte) 0x08),

        /**
         * The cast makes 0x90 the byte -112, which becomes this type's lookup key.
         */
        @Deprecated
        VisualYCbCr888Image((byte) 0x90); //no longer used

        /**
         * Keys are the byte codes widened to int; the array grows past its initial capacity of 6
         * to hold all eight types.
         */
        private static final SparseArray<ImageType> lookup = new SparseArray<ImageType>(6);

        static {
            for (ImageType s : EnumSet.allOf(ImageType.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        private final byte value;


        static ImageType get(byte value) {
            ImageType ret = lookup.get(value);
            if (ret == null) {
                Log.w("g", "looking up unknown: " + value);
            }
            return ret;
        }

        ImageType(byte value) {
            this.value = value;
        }

        byte getValue() {
            return value;
        }

        /**
         * True only for ThermalRGBA8888Image and BlendedMSXRGBA8888Image;
         * VisibleAlignedRGBA8888Image is RGBA but is not counted here, so callers test it
         * separately.
         */
        public boolean isColorized() {
            EnumSet<ImageType> colorizedTypes = EnumSet.of(ThermalRGBA8888Image, ThermalRGBA8888Image, BlendedMSXRGBA8888Image);
            return colorizedTypes.contains(this);
        }
    }

    private final int width, height;
    /**
     * Layout follows imageType: four bytes per pixel for RGBA types, three interleaved Y, U, V
     * bytes for the unaligned YUV type, two little-endian bytes for thermal types, or encoded data
     * for the JPEG type.
     */
    byte[] pixelData;
    private ImageType imageType;
    private final Palette palette;
    private float emissivity = 0f;
    private Frame rawFrame;

    public ImageType imageType() {
        return imageType;
    }

    public Palette palette() {
        return palette;
    }

    public float emissivity() {
        return emissivity;
    }

    private RenderedImage() {
        width = 0;
        height = 0;
        palette = null;
    }

    /**
     * Keeps the given array without copying it. A palette ordinal outside 0 to 8, such as -1,
     * leaves palette null.
     */
    RenderedImage(int width, int height, byte[] pixelData, ImageType imageType, float emissivity, int paletteOrdinal, Frame originalFrame) {
        this.width = width;
        this.height = height;
        this.pixelData = pixelData;
        this.imageType = imageType;
        this.emissivity = emissivity;
        if (paletteOrdinal >= 0 && paletteOrdinal < RenderedImage.Palette.values().length) {
            this.palette = RenderedImage.Palette.values()[paletteOrdinal];
        } else {
            this.palette = null;
        }
        rawFrame = originalFrame;
    }

    /**
     * An unknown byte code gives a null imageType after ImageType.get logs a warning.
     */
    private RenderedImage(int width, int height, byte[] pixelData, byte frameTypeValue, float emissivity, int paletteOrdinal, Frame originalFrame) {
        this(width, height, pixelData, RenderedImage.ImageType.get(frameTypeValue), emissivity, paletteOrdinal, originalFrame);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Hands out the stored array itself, so writes by the caller change this image.
     */
    public byte[] pixelData() {
        return pixelData;//TODO this should be readonly
    }


    /**
     * Reads each pair of bytes low byte first, so 0x34 then 0x12 gives 0x1234; with an odd length
     * the last byte is ignored.
     */
    public short[] thermalPixelData() {

        final short[] shortArray = new short[pixelData.length / 2];
        ShortBuffer buffer = ByteBuffer.wrap(pixelData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        buffer.get(shortArray);

        return shortArray;
    }

    /**
     * Masks with 0xFFFF to read the shorts as unsigned, so a stored -2 becomes 65534.
     */
    public int[] thermalPixelValues() {
        short[] original = thermalPixelData();
        int[] ret = new int[original.length];

        for (int i = original.length - 1; i >= 0; i--) {
            ret[i] = original[i] & 0xFFFF;
        }

        return ret;
    }

    /**
     * On API 19 and newer, a bitmap larger than the image is shrunk in place; a smaller bitmap, or
     * a larger one on older releases, throws. Width is checked and shrunk before height, so a
     * failure on height can leave the width already changed.
     */
    public void copyToBitmap(Bitmap b) throws IllegalArgumentException {

        if (b.getWidth() != width) {
            if (width < b.getWidth() && Build.VERSION.SDK_INT >= 19) {
                b.setWidth(width);
            } else {
                throw new IllegalArgumentException("Bitmap not of correct size");
            }
        }
        if (b.getHeight() != height) {
            if (height < b.getHeight() && Build.VERSION.SDK_INT >= 19) {
                b.setHeight(height);
            } else {
                throw new IllegalArgumentException("Bitmap not of correct size");
            }
        }

        // RGBA types are copied as stored, so the bitmap must take four bytes per pixel.
        if (imageType == ImageType.VisibleAlignedRGBA8888Image || imageType.isColorized()) {
            b.copyPixelsFromBuffer(ByteBuffer.wrap(pixelData));
        } else if (imageType == ImageType.VisibleUnalignedYUV888Image) {
            b.setPixels(convertYuvToRgb(), 0, width, 0, 0, width, height);
        } else {//Thermal Linear or Thermal Radiometric
            byte[] rgbas = convertThermalToRgba();
            b.copyPixelsFromBuffer(ByteBuffer.wrap(rgbas));
        }
    }

    private byte[] convertThermalToRgba() {
        int[] vals = thermalPixelValues();
        // Assumes pixelData holds exactly width * height thermal values.
        byte[] rgbas = new byte[width * height * 4];
        int offset, pixel;
        int gray, range;

        // Linear flux is stretched between its own minimum and maximum: with min 1000 and max
        // 1510, a value of 1255 gives 255 * 255 / 510 = 127.
        if (imageType() == ImageType.ThermalLinearFlux14BitImage) {
            int min = 65535;
            int max = 0;
            for (int v : vals) {
                min = Math.min(min, v);//map the image by making minimum untransparent black and the maximum pure white
                max = Math.max(max, v);
            }
            // a uniform image has no range; avoid dividing by zero
            range = Math.max(max - min, 1);
            for (pixel = 0; pixel < vals.length; pixel++) {
                // RGBA
                offset = pixel * 4;
                gray = (vals[pixel] - min) * 255 / range;
                rgbas[offset + 3] = -1;
                rgbas[offset + 2] = (byte) gray;
                rgbas[offset + 1] = (byte) gray;
                rgbas[offset] = (byte) gray;
            }
        } else {
            int fullScaleGray;
            for (pixel = 0; pixel < vals.length; pixel++) {
                // RGBA
                offset = pixel * 4;
                // Other thermal types use the full 16-bit scale without stretching: 30000 gives
                // 30000 * 255 / 65535 = 116 after integer division.
                fullScaleGray = (vals[pixel]) * 255 / 0xFFFF;
                rgbas[offset + 3] = -1;
                rgbas[offset + 2] = (byte) fullScaleGray;
                rgbas[offset + 1] = (byte) fullScaleGray;
                rgbas[offset] = (byte) fullScaleGray;
            }
        }
        return rgbas;
    }

    private int[] convertYuvToRgb() {
        final int[] colors = new int[width * height];
        // Each task writes only its own range of colors, so the tasks share no writable state and
        // need no locking.
        int threads = Runtime.getRuntime().availableProcessors();

        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(threads);
        }
        List<Future> futures = new ArrayList<Future>(threads);
        // With 10 pixels and 4 threads the block size is 2, and the ranges are 0-2, 2-4, 4-6 and
        // 6-10.
        int blockSize = colors.length / threads;

        for (int t = 0; t < threads; t++) {
            final int start = t * blockSize;
            // the last block also takes the remaining pixels
            final int end = (t == threads - 1) ? colors.length : start + blockSize;
            Future f = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    for (int i = start; i < end; i++) {
                        int p = i * 3;
                        final int y = pixelData[p] & 0xFF;
                        final int u = (pixelData[p + 1] & 0xFF) - 128;
                        final int v = (pixelData[p + 2] & 0xFF) - 128;
                        // Integer coefficients scaled by 1000 keep the arithmetic in ints; each
                        // sum is divided by 1000 and clamped to 0..255.
                        final int yt1164 = 1164 * y;
                        final int b = Math.max(0, Math.min(255, (yt1164 + 2018 * u) / 1000));
                        final int g = Math.max(0, Math.min(255, (yt1164 - 813 * v - 391 * u) / 1000));
                        final int r = Math.max(0, Math.min(255, (yt1164 + 1596 * v) / 1000));
                        colors[i] = Color.rgb(r, g, b);
                    }
                }
            });
            futures.add(f);
        }
        // Waits for every block before returning; a failed block is only printed, and the array is
        // still returned.
        for (Future f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return colors;
    }


    public Bitmap getBitmap() {
        Bitmap b;

        if (imageType == ImageType.VisualJPEGImage) {

            Bitmap curBM = BitmapFactory.decodeByteArray(pixelData, 0, pixelData.length);

            Matrix mtx = new Matrix();
            mtx.postRotate(90);

            // The 90 degree rotation swaps the sides, so a 640 by 480 decode returns a 480 by 640
            // bitmap.
            return Bitmap.createBitmap(curBM, 0, 0, curBM.getWidth(), curBM.getHeight(), mtx, true);

        } else if (imageType == ImageType.VisibleAlignedRGBA8888Image || imageType == ImageType.VisualYCbCr888Image || imageType.isColorized()) {
            // Covers the visible aligned type, the YCbCr type and the colorized types, all copied
            // byte for byte into ARGB_8888.
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.copyPixelsFromBuffer(ByteBuffer.wrap(pixelData));
        } else if (imageType == ImageType.VisibleUnalignedYUV888Image) {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);


            b.setPixels(convertYuvToRgb(), 0, width, 0, 0, width, height);
        } else {
            // The remaining types, the 16-bit thermal ones, become gray through
            // convertThermalToRgba.
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            byte[] rgbas = convertThermalToRgba();
            b.copyPixelsFromBuffer(ByteBuffer.wrap(rgbas));
        }

        return b;
    }

}
