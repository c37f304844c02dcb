/*
 * Each constant holds the value SoundEx.soundex returns for a lowercase manufacturer name. The
 * values are computed once when the class initialises, so callers compare against these codes
 * rather than the raw names.
 */
package com.telledex.android.mdm.controller.constants;

import com.telledex.android.mdm.util.SoundEx;

public class DeviceManufacturer {

	public static final String Unknown = SoundEx.soundex("unknown");	
	public static final String Samsung = SoundEx.soundex("samsung");
	public static final String HTC = SoundEx.soundex("htc");
	public static final String LG = SoundEx.soundex("lg");
	public static final String Motorola = SoundEx.soundex("motorola");
	public static final String Sony = SoundEx.soundex("sony");
	public static final String Acer = SoundEx.soundex("acer");
	public static final String Asus = SoundEx.soundex("asus");
	public static final String Google = SoundEx.soundex("google");
	public static final String HewlettPackard = SoundEx.soundex("hewlettpackard");
}
