/*
 * Immutable serializable name/value pair for one processor attribute; both strings are set once in
 * the constructor and are only read through the getters.
 */
package com.telledex.android.mdm.results.resultcontainer;

import java.io.Serializable;

public class ProcessorInformationHolder implements Serializable {

    private String AttributeName;
    private String AttributeValue;

    public ProcessorInformationHolder(String AttributeName, String AttributeValue) {
        this.AttributeName = AttributeName;
        this.AttributeValue = AttributeValue;
    }

    public String getAttributeName() {
        return AttributeName;
    }

    public String getAttributeValue() {
        return AttributeValue;
    }
}
