package com.telledex.android.mdm.results;

import java.io.Serializable;

/**
 * Main class for a result of any job (by the bMA)
 */
public class ExecutionResult implements Serializable {
    public ExecutionResult() {

    }
}
