/*
 * Inventory job step for software that carries only a fixed version string.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory;

public class JobstepSoftwareInventory extends JobstepInventory {
    private final String jsiVer = "1.0";
}
