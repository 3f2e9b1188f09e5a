/*
 * Part of the stand-in for the SDK's native library libsystemimage (the camera protocol and the
 * thermal renderer), which is not rebuilt: the data of a frame, kept on the native side for each
 * Frame, and the stand-in's own plain thermal image file format.
 */
package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class NativeFrame {

    /**
     * The first bytes of every thermal image file the stand-in writes.
     */
    static final String MAGIC = "STANDIN-THERMAL-1";

    private static final Map<Frame, NativeFrame> FRAMES = Collections.synchronizedMap(new WeakHashMap<Frame, NativeFrame>());

    final int width;
    final int height;
    /**
     * The 16-bit thermal values, row by row.
     */
    final short[] thermal;
    /**
     * The visual picture, or null.
     */
    final Bitmap visual;

    NativeFrame(int width, int height, short[] thermal, Bitmap visual) {
        this.width = width;
        this.height = height;
        this.thermal = thermal;
        this.visual = visual;
    }

    /**
     * Reads width x height little-endian 16-bit values (missing ones are 0) and decodes the visual
     * picture, a JPEG or PNG, if there is one.
     */
    static NativeFrame fromBytes(int width, int height, byte[] thermalBytes, byte[] visualBytes) {
        short[] values = new short[width * height];
        ByteBuffer.wrap(thermalBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                .get(values, 0, Math.min(values.length, thermalBytes.length / 2));
        Bitmap visual = visualBytes == null || visualBytes.length == 0 ? null
                : BitmapFactory.decodeByteArray(visualBytes, 0, visualBytes.length);
        return new NativeFrame(width, height, values, visual);
    }

    /**
     * A new RBPFrame holding this data.
     */
    RBPFrame newFrame() {
        RBPFrame frame = new RBPFrame();
        FRAMES.put(frame, this);
        return frame;
    }

    static NativeFrame of(Frame frame) {
        return FRAMES.get(frame);
    }

    /**
     * The coldest and hottest value.
     */
    int[] span() {
        int min = 65535;
        int max = 0;
        for (short value : thermal) {
            min = Math.min(min, value & 0xFFFF);
            max = Math.max(max, value & 0xFFFF);
        }
        return new int[]{min, max};
    }

    /**
     * This frame turned clockwise by the given degrees, a multiple of 90.
     */
    NativeFrame rotated(int degrees) {
        NativeFrame frame = this;
        for (int step = ((degrees / 90) % 4 + 4) % 4; step > 0; step--) {
            short[] turned = new short[frame.thermal.length];
            for (int y = 0; y < frame.height; y++) {
                for (int x = 0; x < frame.width; x++) {
                    turned[x * frame.height + (frame.height - 1 - y)] = frame.thermal[y * frame.width + x];
                }
            }
            Bitmap visual = null;
            if (frame.visual != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                visual = Bitmap.createBitmap(frame.visual, 0, 0, frame.visual.getWidth(), frame.visual.getHeight(), matrix, true);
            }
            frame = new NativeFrame(frame.height, frame.width, turned, visual);
        }
        return frame;
    }

    /**
     * The settings a thermal image file keeps beside the frame.
     */
    static final class Settings {
        int fusionMode = LoadedFrame.FlirImage.FUSION_MODE_MSX;
        float emissivity = FrameProcessor.EMISSIVITY_DEFAULT;
        String palettePath = "";
        int panX;
        int panY;
        long createdSeconds = System.currentTimeMillis() / 1000;
    }

    void save(String path, Settings settings) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            out.writeUTF(MAGIC);
            out.writeInt(settings.fusionMode);
            out.writeFloat(settings.emissivity);
            out.writeUTF(settings.palettePath == null ? "" : settings.palettePath);
            out.writeInt(settings.panX);
            out.writeInt(settings.panY);
            out.writeLong(settings.createdSeconds);
            out.writeInt(width);
            out.writeInt(height);
            for (short value : thermal) {
                out.writeShort(value);
            }
            byte[] png = new byte[0];
            if (visual != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                visual.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                png = bytes.toByteArray();
            }
            out.writeInt(png.length);
            out.write(png);
        }
    }

    /**
     * Reads a file that save wrote into the given settings.
     */
    static NativeFrame load(String path, Settings settings) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (!MAGIC.equals(in.readUTF())) {
                throw new IOException("Not a thermal image: " + path);
            }
            settings.fusionMode = in.readInt();
            settings.emissivity = in.readFloat();
            settings.palettePath = in.readUTF();
            settings.panX = in.readInt();
            settings.panY = in.readInt();
            settings.createdSeconds = in.readLong();
            int width = in.readInt();
            int height = in.readInt();
            short[] values = new short[width * height];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readShort();
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            Bitmap visual = png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
            return new NativeFrame(width, height, values, visual);
        }
    }

    static boolean isThermalImage(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            return MAGIC.equals(in.readUTF());
        } catch (IOException e) {
            return false;
        }
    }
}
