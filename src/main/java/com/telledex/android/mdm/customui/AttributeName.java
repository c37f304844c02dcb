package com.telledex.android.mdm.customui;

/**
 * Name of the visual properties for
 * <p>
 * NonEditable    : Is used to display a non modifiable text on the screen
 * Port           : Is used to display the attribute for the Port Configuration of the server
 * PollingActive : Is used to display the checkbox showing the Polling (server) is activated.
 */

public enum AttributeName {
    /**
     * The numeric codes follow declaration order, from 0 to 2.
     */
    NonEditable(0),
    Port(1),
    PollingActive(2);

    private int value;

    private AttributeName(int value) {
        this.value = value;
    }
}
