/*
 * Stand-in for Play services vision's BarcodeDetector (a camera device API no registry serves).
 * There is no vision module here, so the detector is never operational and the QR scan falls back
 * to ZXing's scan intent.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private final int barcodeFormats;

    private BarcodeDetector(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    public boolean isOperational() {
        return false;
    }

    public static class Builder {

        private int barcodeFormats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(barcodeFormats);
        }
    }
}
