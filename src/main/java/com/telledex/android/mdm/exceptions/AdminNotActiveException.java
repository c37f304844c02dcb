/*
 * Checked exception that carries only a detail message.
 */
package com.telledex.android.mdm.exceptions;

public class AdminNotActiveException extends Exception {
    public AdminNotActiveException(final String detailMessage) {
        super(detailMessage);
    }
}
