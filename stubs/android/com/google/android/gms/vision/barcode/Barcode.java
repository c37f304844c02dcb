/*
 * Stand-in for Play services vision's Barcode (a camera device API no registry serves): one
 * detected barcode.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String displayValue;
}
