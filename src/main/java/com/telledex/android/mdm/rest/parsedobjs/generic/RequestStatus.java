/*
 * Three outcome states, each tied to an int code: Unknown -1, Failure 0, Success 1.
 */
package com.telledex.android.mdm.rest.parsedobjs.generic;

public enum RequestStatus {
    Unknown(-1), Failure(0), Success(1);

    private int value;

    private RequestStatus(int value) {
        this.value = value;
    }
}
