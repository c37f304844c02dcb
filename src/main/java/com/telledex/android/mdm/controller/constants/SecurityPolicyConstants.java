/*
 * Provides string tokens for security policy settings: password quality levels, the immediate
 * display-lock marker, the locked-state message marker and the wipe option for storage encryption.
 */
package com.telledex.android.mdm.controller.constants;

public class SecurityPolicyConstants {
    /*
     * Password quality
     */
    public static final String UNSPECIFIED = "unspecified";
    public static final String SOMETHING = "something";
    public static final String NUMERIC = "numeric";
    public static final String ALPHA_NUMERIC = "alphanumeric";
    public static final String ALPHABETIC = "alphabetic";

    /*
     * Display lock time
     */
    public static final String LOCK_IMMEDIATELY="lock";

    /*
     * Locked State messages
     */
    public static final String SHOW_MESSAGE="message";

    /*
     * Storage Encryption
     */
    public static final String WIPE_DEV="wipe";
}
