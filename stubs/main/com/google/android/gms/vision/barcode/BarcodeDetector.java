/*
 * Stand-in for Google Play services' vision BarcodeDetector: decodes QR and Data Matrix codes
 * from the frame's bitmap with ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /**
     * The codes found in the frame, keyed from 0; empty when none is readable.
     */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        List<BarcodeFormat> possible = new ArrayList<>();
        if ((formats & Barcode.QR_CODE) != 0) {
            possible.add(BarcodeFormat.QR_CODE);
        }
        if ((formats & Barcode.DATA_MATRIX) != 0) {
            possible.add(BarcodeFormat.DATA_MATRIX);
        }
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // ZXing's decode yields a single code, so at most one entry is ever put, under key 0,
            // unlike Play services, whose detector can report several codes found in one frame.
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            int format = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.QR_CODE : Barcode.DATA_MATRIX;
            found.put(0, new Barcode(format, result.getText()));
        } catch (ReaderException e) {
            // no readable code in this frame
        }
        return found;
    }

    /**
     * ZXing holds nothing between frames, so there is nothing to free.
     */
    public void release() {
    }

    public static class Builder {

        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
