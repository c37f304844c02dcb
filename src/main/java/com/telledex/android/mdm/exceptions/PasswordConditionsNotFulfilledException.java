/*
 * Checked exception that can be thrown with or without a detail message.
 */
package com.telledex.android.mdm.exceptions;

public class PasswordConditionsNotFulfilledException extends Exception {
    public PasswordConditionsNotFulfilledException() {
    }
    
    public PasswordConditionsNotFulfilledException(final String detailMessage) {
        super(detailMessage);
    }
}
