/*
 * Checked exception whose no-argument form uses a fixed cancellation message, while the other form
 * takes a custom one.
 */
package com.telledex.android.mdm.exceptions;

public class UserAbortedPasswordEntryException extends Exception {
    public UserAbortedPasswordEntryException() {
        super("Password entry canceld by user.");
    }
    
    public UserAbortedPasswordEntryException(final String detailMessage) {
        super(detailMessage);
    }
}
