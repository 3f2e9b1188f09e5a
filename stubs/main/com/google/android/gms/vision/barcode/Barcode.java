/*
 * Stand-in for Google Play services' vision Barcode: a code that BarcodeDetector read.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public int format;
    public String displayValue;

    Barcode(int format, String displayValue) {
        this.format = format;
        this.displayValue = displayValue;
    }
}
