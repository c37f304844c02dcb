/*
 * Stand-in for the Samsung Knox SDK's RestrictionPolicy (a device API no registry serves): keeps
 * what it is set to. Everything starts allowed. The boolean argument of some getters (show a
 * message to the user) changes nothing here.
 */
package android.app.enterprise;

/**
 * Each setter here only stores a flag and always returns true, so callers never see a refusal; on
 * a Knox device the setter applies the restriction to the device and returns false when it fails.
 */
public class RestrictionPolicy {

    private boolean tethering = true;
    private boolean wiFi = true;
    private boolean usbDebugging = true;
    private boolean screenCapture = true;
    private boolean microphone = true;
    private boolean nfc = true;
    private boolean clipboard = true;
    private boolean bluetooth = true;
    private boolean backup = true;
    private boolean nonMarketApps = true;
    private boolean otaUpgrade = true;
    private boolean settingsChanges = true;
    private boolean sdCard = true;

    public boolean setTethering(boolean enable) {
        tethering = enable;
        return true;
    }

    public boolean isTetheringEnabled() {
        return tethering;
    }

    public boolean setWiFiState(boolean enable) {
        wiFi = enable;
        return true;
    }

    public boolean isWiFiEnabled(boolean showMsg) {
        return wiFi;
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        usbDebugging = enable;
        return true;
    }

    public boolean isUsbDebuggingEnabled() {
        return usbDebugging;
    }

    public boolean setScreenCapture(boolean enable) {
        screenCapture = enable;
        return true;
    }

    public boolean isScreenCaptureEnabled(boolean showMsg) {
        return screenCapture;
    }

    public boolean setMicrophoneState(boolean enable) {
        microphone = enable;
        return true;
    }

    public boolean isMicrophoneEnabled(boolean showMsg) {
        return microphone;
    }

    public boolean setEnableNFC(boolean enable) {
        nfc = enable;
        return true;
    }

    public boolean isNFCEnabled() {
        return nfc;
    }

    public boolean setClipboardEnabled(boolean enable) {
        clipboard = enable;
        return true;
    }

    public boolean isClipboardAllowed(boolean showMsg) {
        return clipboard;
    }

    public boolean allowBluetooth(boolean allow) {
        bluetooth = allow;
        return true;
    }

    public boolean isBluetoothEnabled(boolean showMsg) {
        return bluetooth;
    }

    public boolean setBackup(boolean enable) {
        backup = enable;
        return true;
    }

    public boolean isBackupAllowed(boolean showMsg) {
        return backup;
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        nonMarketApps = allow;
        return true;
    }

    public boolean isNonMarketAppAllowed() {
        return nonMarketApps;
    }

    public boolean allowOTAUpgrade(boolean allow) {
        otaUpgrade = allow;
        return true;
    }

    public boolean isOTAUpgradeAllowed() {
        return otaUpgrade;
    }

    public boolean allowSettingsChanges(boolean allow) {
        settingsChanges = allow;
        return true;
    }

    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return settingsChanges;
    }

    public boolean setSdCardState(boolean enable) {
        sdCard = enable;
        return true;
    }

    public boolean isSdCardEnabled() {
        return sdCard;
    }
}
