/*
 * Holds a password value and minimum counts for each character class of a device security entry.
 * The fields have only getters, with no setters or constructor arguments, so they keep the Java
 * defaults (null and 0) unless they are filled in from outside this class's methods.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

public class AndroidSecuritySpecificConfiguration extends SpecificConfiguration {
    /**
     * Returned exactly as stored; no hashing or checking happens here.
     */
    private String password;

    public String getPassword(){
        return password;
    }

    private int minimalQuantityLetters;

    public int getMinimalQuantityLetters() {
        return minimalQuantityLetters;
    }

    private int minimalQuantitySmallLetters;

    public int getMinimalQuantitySmallLetters() {
        return minimalQuantitySmallLetters;
    }


    private int minimalQuantityLargeLetters;

    public int getMinimalQuantityLargeLetters() {
        return minimalQuantityLargeLetters;
    }


    private int minimalQuantityNonLetters;

    public int getMinimalQuantityNonLetters() {
        return minimalQuantityNonLetters;
    }


    private int minimalQuantityNumbers;

    public int getMinimalQuantityNumbers() {
        return minimalQuantityNumbers;
    }

    private int minimalQuantitySpecialCharacters;

    public int getMinimalQuantitySpecialCharacters() {
        return minimalQuantitySpecialCharacters;
    }

    /**
     * Overrides the base class hook with an empty string, the same as the restriction and Wi-Fi
     * entries do.
     */
    @Override
    public String getUninstallString() throws Exception {
        return "";
    }
}
