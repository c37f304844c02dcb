/*
 * Inventory job step for hardware that carries only a fixed version string.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory;

public class JobstepHardwareInventory extends JobstepInventory {
    private final String hwiVer = "1.0";
}
