/*
 * Classifies the current screen lock and tells whether the device is secured. getCurrent maps the
 * password type stored in Settings.Secure under lockscreen.password_type to one of the class's int
 * constants. For two of those types it also checks the pattern setting or key files under the data
 * directory. isDeviceSecured asks KeyguardManager on Android 6.0 and later, and otherwise calls
 * the hidden LockPatternUtils class by reflection.
 */
package com.telledex.android.mdm.util;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class LockType {


    private static final String TAG = LockType.class.getCanonicalName();
    private static final String PASSWORD_TYPE_KEY = "lockscreen.password_type";

    public static final int SOMETHING_ELSE = 0;

    public static final int NONE_OR_SLIDER = 1;

    public static final int FACE_WITH_PATTERN = 3;

    public static final int FACE_WITH_PIN = 4;

    public static final int FACE_WITH_SOMETHING_ELSE = 9;

    public static final int PATTERN = 10;

    public static final int PIN = 11;

    public static final int PASSWORD_ALPHABETIC = 12;

    public static final int PASSWORD_ALPHANUMERIC = 13;

    public static int getCurrent(ContentResolver content) {
        // When the key is absent, the default PASSWORD_QUALITY_SOMETHING comes back, so a missing
        // setting goes through the pattern branch below.
        long type = Settings.Secure.getLong(content, PASSWORD_TYPE_KEY, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);

        if (type == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            // LOCK_PATTERN_ENABLED equal to 1 gives PATTERN; 0 or an unset value gives
            // NONE_OR_SLIDER.
            int lockPatternEnable = Settings.Secure.getInt(content, android.provider.Settings.Secure.LOCK_PATTERN_ENABLED, 0);
            if (lockPatternEnable == 1) {
                return PATTERN;
            } else {
                return NONE_OR_SLIDER;
            }
        } else if (type == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) {
            // lock switch to face
            String dataPath = Environment.getDataDirectory().getAbsolutePath();
            // The gesture file is checked first, so when both files are non-empty the result is
            // FACE_WITH_PATTERN.
            if (nonEmptyFileExists(dataPath + "/system/gesture.key")) {
                return FACE_WITH_PATTERN;
            }
            if (nonEmptyFileExists(dataPath + "/system/password.key")) {
                return FACE_WITH_PIN;
            } else {
                return FACE_WITH_SOMETHING_ELSE;
            }
        } else if (type == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
            return PASSWORD_ALPHANUMERIC;
        } else if (type == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
            return PASSWORD_ALPHABETIC;
        } else if (type == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
            return PIN;
        } else {
            // Qualities with no branch above, such as PASSWORD_QUALITY_UNSPECIFIED, end here.
            return SOMETHING_ELSE;
        }
    }

    /**
     * A file that exists but is empty counts as absent.
     */
    private static boolean nonEmptyFileExists(String s) {
        File file = new File(s);

        if (file.exists()) {
            return (file.length() > 0);
        } else {
            return false;
        }
    }


    public static boolean isDeviceSecured(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager.isDeviceSecure();
        } else {
            // fallback path/reflection
            try {
                Class lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");

                Object lockPatternUtils = lockPatternUtilsClass.getConstructor(Context.class).newInstance(context);

                Method method = lockPatternUtilsClass.getMethod("getActivePasswordQuality");
                String securityQuality = String.valueOf(method.invoke(lockPatternUtils));

                // The quality is turned into a string and back into an Integer. A value at or
                // above PASSWORD_QUALITY_SOMETHING counts as secured. A lower value, a reflection
                // failure or a parse error all return false.
                if (Integer.valueOf(securityQuality) >= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)
                    return true;

            } catch (Exception ex) {
                Log.e("reflectInternalUtils", "ex:" + ex);
            }

            return false;
        }
    }

}
