/*
 * Checks SoundEx.soundex against standard Soundex codes regardless of letter case, and checks that
 * no two of the listed DeviceManufacturer constants share a value.
 */
package com.telledex.android.mdm.util;

import static org.junit.Assert.assertEquals;

import com.telledex.android.mdm.controller.constants.DeviceManufacturer;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class SoundExTest {

    @Test
    public void manufacturersGetTheirClassicCodes() {
        assertEquals("S525", SoundEx.soundex("samsung"));
        assertEquals("S525", SoundEx.soundex("SAMSUNG"));
        assertEquals("H320", SoundEx.soundex("HTC"));
        // R is kept, then b=1, l=4 and c=2 with the vowels dropped, and the code stops at four
        // characters, which leaves R142.
        assertEquals("R142", SoundEx.soundex("robolectric"));
        // letters separated by H or W share one code
        assertEquals("A261", SoundEx.soundex("Ashcraft"));
    }

    @Test
    public void everyKnownManufacturerHasItsOwnCode() {
        String[] codes = {DeviceManufacturer.Unknown, DeviceManufacturer.Samsung, DeviceManufacturer.HTC, DeviceManufacturer.LG,
                DeviceManufacturer.Motorola, DeviceManufacturer.Sony, DeviceManufacturer.Acer, DeviceManufacturer.Asus,
                DeviceManufacturer.Google, DeviceManufacturer.HewlettPackard};
        // A set drops duplicates, so equal sizes mean no two listed constants share a value.
        assertEquals(codes.length, new HashSet<>(Arrays.asList(codes)).size());
    }
}
