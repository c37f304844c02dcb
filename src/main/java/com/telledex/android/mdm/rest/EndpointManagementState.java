/*
 * Lists the management states of an endpoint, each with a fixed numeric code from 0 to 4 that
 * getCode returns.
 */
package com.telledex.android.mdm.rest;

import java.io.Serializable;

public enum EndpointManagementState implements Serializable
{
    Unknown(0),
    Enrollable(1),
    Enrolling(2),
    Managed(3),
    Unmanaged(4);

    private int id;

    EndpointManagementState(int id)
    {
        this.id = id;
    }

    public int getCode() {
        return id;
    }
}
