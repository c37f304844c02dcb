/*
 * Lists job step kinds, each bound to a fixed numeric id from 120 to 126 that getValue returns.
 */
package com.telledex.android.mdm.controller.control;

public enum JobStepIds {
    inventoryHw(120),
	inventorySw(121),
	wifiConf(122),
	policyConf(123),
	differentJob(124),
	appInst(125),
	appUninst(126);

    private int value;

    private JobStepIds(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
