package com.telledex.android.mdm.controller.manufacturer.interfaces;

import com.telledex.android.mdm.controller.manufacturer.ReceiverResultContainer;

/**
 * Interface for allowing classes or broadcastreceiver to transmit broadcast-results as
 * ReceiverResultContainers to these implementing classes.
 */

public interface IAcceptReceiverResultContainers {

    /**
     * Receives a broadcast result wrapped as a ReceiverResultContainer.
     */
    void setReceiverResultContainer(ReceiverResultContainer rrc);
}
