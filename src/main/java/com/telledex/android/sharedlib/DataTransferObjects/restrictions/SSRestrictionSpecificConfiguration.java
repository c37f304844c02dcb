/*
 * Carries fifteen on/off restriction flags as a SpecificConfiguration subtype. Each flag is a
 * plain boolean that only its own setter changes, and no accessor reads or affects another flag.
 * Callers set the wanted flags one by one and read them back through the matching getters. The
 * uninstall string this type reports is always empty.
 */
package com.telledex.android.sharedlib.DataTransferObjects.restrictions;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

public class SSRestrictionSpecificConfiguration extends SpecificConfiguration{
    /**
     * Every flag is a primitive boolean that defaults to false. An instance on which no setter has
     * been called therefore has every restriction off.
     */
    private boolean tetheringDisabled;
    private boolean wifiDisabled;
    private boolean uSBDebuggingDisabled;
    private boolean screenCaptureDisabled;
    private boolean microphoneDisabled;
    private boolean nFCDisabled;
    private boolean clipboardDisabled;
    private boolean bluetoothDisabled;
    private boolean backupDisabled;
    private boolean nonMarketAppInstallationDisabled;
    private boolean oTAUpgradeDisabled;
    private boolean settingsMenuDisabled;
    private boolean playStoreUsageDisabled;
    private boolean youTubeUsageDisabled;
    private boolean sDCardDisabled;
    
	/**
	 * Each getter returns its field unchanged, and each setter stores its argument without
	 * validation. Call order between them does not matter.
	 */
	public boolean getTetheringDisabled() {
		return this.tetheringDisabled;
	}
	public void setTetheringDisabled(boolean tetheringDisabled) {
		this.tetheringDisabled = tetheringDisabled;
	}
	public boolean getWifiDisabled() {
		return this.wifiDisabled;
	}
	public void setWifiDisabled(boolean wifiDisabled) {
		this.wifiDisabled = wifiDisabled;
	}
	public boolean getUSBDebuggingDisabled() {
		return this.uSBDebuggingDisabled;
	}
	public void setUSBDebuggingDisabled(boolean uSBDebuggingDisabled) {
		this.uSBDebuggingDisabled = uSBDebuggingDisabled;
	}
	public boolean getScreenCaptureDisabled() {
		return this.screenCaptureDisabled;
	}
	public void setScreenCaptureDisabled(boolean screenCaptureDisabled) {
		this.screenCaptureDisabled = screenCaptureDisabled;
	}
	public boolean getMicrophoneDisabled() {
		return this.microphoneDisabled;
	}
	public void setMicrophoneDisabled(boolean microphoneDisabled) {
		this.microphoneDisabled = microphoneDisabled;
	}
	public boolean getNFCDisabled() {
		return this.nFCDisabled;
	}
	public void setNFCDisabled(boolean nFCDisabled) {
		this.nFCDisabled = nFCDisabled;
	}
	public boolean getClipboardDisabled() {
		return this.clipboardDisabled;
	}
	public void setClipboardDisabled(boolean clipboardDisabled) {
		this.clipboardDisabled = clipboardDisabled;
	}
	public boolean getBluetoothDisabled() {
		return this.bluetoothDisabled;
	}
	public void setBluetoothDisabled(boolean bluetoothDisabled) {
		this.bluetoothDisabled = bluetoothDisabled;
	}
	public boolean getBackupDisabled() {
		return this.backupDisabled;
	}
	public void setBackupDisabled(boolean backupDisabled) {
		this.backupDisabled = backupDisabled;
	}
	public boolean getNonMarketAppInstallationDisabled() {
		return this.nonMarketAppInstallationDisabled;
	}
	public void setNonMarketAppInstallationDisabled(boolean nonMarketAppInstallationDisabled) {
		this.nonMarketAppInstallationDisabled = nonMarketAppInstallationDisabled;
	}
	public boolean getOTAUpgradeDisabled() {
		return this.oTAUpgradeDisabled;
	}
	public void setOTAUpgradeDisabled(boolean oTAUpgradeDisabled) {
		this.oTAUpgradeDisabled = oTAUpgradeDisabled;
	}
	public boolean getSettingsMenuDisabled() {
		return this.settingsMenuDisabled;
	}
	public void setSettingsMenuDisabled(boolean settingsMenuDisabled) {
		this.settingsMenuDisabled = settingsMenuDisabled;
	}
	public boolean getPlayStoreUsageDisabled() {
		return this.playStoreUsageDisabled;
	}
	public void setPlayStoreUsageDisabled(boolean playStoreUsageDisabled) {
		this.playStoreUsageDisabled = playStoreUsageDisabled;
	}
	public boolean getYouTubeUsageDisabled() {
		return this.youTubeUsageDisabled;
	}
	public void setYouTubeUsageDisabled(boolean youTubeUsageDisabled) {
		this.youTubeUsageDisabled = youTubeUsageDisabled;
	}
	/**
	 * Unlike the other flags, this one uses the is/set form for its accessors rather than get/set.
	 * Code that finds accessors by name must use issDCardDisabled and setsDCardDisabled.
	 */
	public boolean issDCardDisabled() {
		return sDCardDisabled;
	}
	public void setsDCardDisabled(boolean sDCardDisabled) {
		this.sDCardDisabled = sDCardDisabled;
	}
	
	/**
	 * Returns an empty string regardless of which flags are set. It throws nothing here despite
	 * the Exception in its signature.
	 */
	@Override
	public String getUninstallString() throws Exception
{
		return "";
	}
    

}
