package com.telledex.android.sharedlib.DataTransferObjects;

import java.io.Serializable;

/**
 * This class will be extended by every container for platform specific configurations
 */
public abstract class SpecificConfiguration extends ProfileEntryBase implements Serializable{
}
