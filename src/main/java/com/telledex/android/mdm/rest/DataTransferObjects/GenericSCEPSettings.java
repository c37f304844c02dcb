/*
 * Mutable holder for the parameters of a SCEP enrollment: server address, challenge, key size and
 * usage, subject and alternative names, hash, CA identity and thumbprint, and retry timing. Each
 * getter returns its field, and each setter stores its argument unchanged, with no validation,
 * parsing or conversion.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

public class GenericSCEPSettings {
    /**
     * The entry id is kept as text; nothing here parses or checks its format.
     */
    private String scepEntryIdAsString;

    public String getScepEntryIdAsString() {
        return scepEntryIdAsString;
    }

    public void setScepEntryIdAsString(String scepEntryIdAsString) {
        this.scepEntryIdAsString = scepEntryIdAsString;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    /**
     * keyUsage and keyLength are raw ints passed through as given. A value of 0 means the setter
     * was never called or was given 0.
     */
    public int getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * No unit or range is applied to the retry delay or the retry count here, so a count of 0 is
     * stored as it is.
     */
    public int getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getCaThumbprint() {
        return caThumbprint;
    }

    public void setCaThumbprint(String caThumbprint) {
        this.caThumbprint = caThumbprint;
    }

    public String getSubjectAlternativeName() {
        return subjectAlternativeName;
    }

    public void setSubjectAlternativeName(String subjectAlternativeName) {
        this.subjectAlternativeName = subjectAlternativeName;
    }

    public String getNtPrincipalName() {
        return ntPrincipalName;
    }

    public void setNtPrincipalName(String ntPrincipalName) {
        this.ntPrincipalName = ntPrincipalName;
    }

    public String getAlternativeNames() {
        return alternativeNames;
    }

    public void setAlternativeNames(String alternativeNames) {
        this.alternativeNames = alternativeNames;
    }

    public String getCaIdentity() {
        return caIdentity;
    }

    public void setCaIdentity(String caIdentity) {
        this.caIdentity = caIdentity;
    }

    /**
     * This type is an int code kept apart from the name strings. This class does not tie it to
     * subjectAlternativeName or alternativeNames.
     */
    public int getSubjectAlternativeNameType() {
        return subjectAlternativeNameType;
    }

    public void setSubjectAlternativeNameType(int subjectAlternativeNameType) {
        this.subjectAlternativeNameType = subjectAlternativeNameType;
    }

    /**
     * The fields sit after the accessors. Strings default to null and ints to 0 until their setter
     * runs.
     */
    private String serverUrl;
    private String challenge;
    private int keyUsage;
    private int keyLength;
    private String subjectName;
    private int retryDelay;
    private int retryCount;
    private String hashAlgorithm;
    private String caThumbprint;
    private String subjectAlternativeName;
    private String ntPrincipalName;
    private String alternativeNames;
    private String caIdentity;
    private int subjectAlternativeNameType;
}
