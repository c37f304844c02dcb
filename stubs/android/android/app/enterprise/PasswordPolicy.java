/*
 * Stand-in for the Samsung Knox SDK's PasswordPolicy (a device API no registry serves): keeps what
 * it is set to. deleteAllRestrictions returns every value to unset (0, no forbidden strings).
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class PasswordPolicy {

    private List<String> forbiddenStrings = new ArrayList<>();
    private int maximumCharacterOccurrences;
    private int maximumFailedPasswordsForDeviceDisable;
    private int maximumNumericSequenceLength;
    private int passwordChangeTimeout;

    public boolean deleteAllRestrictions() {
        forbiddenStrings = new ArrayList<>();
        maximumCharacterOccurrences = 0;
        maximumFailedPasswordsForDeviceDisable = 0;
        maximumNumericSequenceLength = 0;
        passwordChangeTimeout = 0;
        return true;
    }

    public boolean setForbiddenStrings(List<String> forbiddenStrings) {
        this.forbiddenStrings = new ArrayList<>(forbiddenStrings);
        return true;
    }

    public List<String> getForbiddenStrings(boolean allAdmins) {
        return new ArrayList<>(forbiddenStrings);
    }

    public boolean setMaximumCharacterOccurrences(int length) {
        maximumCharacterOccurrences = length;
        return true;
    }

    public int getMaximumCharacterOccurences() {
        return maximumCharacterOccurrences;
    }

    public boolean setMaximumFailedPasswordsForDeviceDisable(int num) {
        maximumFailedPasswordsForDeviceDisable = num;
        return true;
    }

    public int getMaximumFailedPasswordsForDeviceDisable() {
        return maximumFailedPasswordsForDeviceDisable;
    }

    public boolean setMaximumNumericSequenceLength(int length) {
        maximumNumericSequenceLength = length;
        return true;
    }

    public int getMaximumNumericSequenceLength() {
        return maximumNumericSequenceLength;
    }

    public boolean setPasswordChangeTimeout(int timeout) {
        passwordChangeTimeout = timeout;
        return true;
    }

    /**
     * On a device this asks the user for a new password; there is no user here to ask.
     */
    public boolean enforcePwdChange() {
        return true;
    }
}
