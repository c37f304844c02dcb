package com.telledex.android.sharedlib;

/**
 * this class provides a simple data structure for the failure of an action with the case of errors 
 */
public class ExtensionResultContainer {
	
	private CommunicationCode responseCode;
	private String extendedErrorMessage;
	private String profileEntryId;

	/**
	 * creates a new instance of ExtensionResultContainer with the specified data
	 * @param responseCode
	 * @param extendedErrorMessage
	 */
	public ExtensionResultContainer(CommunicationCode responseCode, String extendedErrorMessage) {
		this.responseCode = responseCode;
		this.extendedErrorMessage = extendedErrorMessage;
	}
	/**
	 * creates a new instance of ExtensionResultContainer with the specified data
	 * @param responseCode
	 */
	public ExtensionResultContainer(CommunicationCode responseCode) {
		this.responseCode = responseCode;
		this.extendedErrorMessage = "";
	}
	
	/**
	 * creates a new instance of ExtensionResultContainer with the specified data
	 * @param responseCode
	 * @param extendedErrorMessage
	 * @param profileEntryId, Id of a certificate
	 */
	public ExtensionResultContainer(CommunicationCode responseCode, String extendedErrorMessage, String profileEntryId) {
		this.profileEntryId = profileEntryId;
		this.responseCode = responseCode;
		this.extendedErrorMessage = extendedErrorMessage;
	}
	
	/**
	 * 
	 * @return the result code
	 */
	public CommunicationCode getResponseCode() {
		return responseCode;
	}
	
	/**
	 * sets the result code
	 * @param responseCode
	 */
	public void setResponseCode(CommunicationCode responseCode) {
		this.responseCode = responseCode;
	}
	
	/**
	 * returns an extended error message describing the specific error
	 * @return an extended error message describing the specific error
	 */
	public String getExtendedErrorMessage() {
		return extendedErrorMessage;
	}
	
	/**
	 *  sets an extended error message describing the specific error
	 * @param extendedErrorMessage
	 */
	public void setExtendedErrorMessage(String extendedErrorMessage) {
		this.extendedErrorMessage = extendedErrorMessage;
	}

	/** a special case for installation of certificates, this returns the id of the newly installed certificate
	 * @return the ID of the newly installed certificate
	 */
	public String getProfileEntryId()
	{
		return profileEntryId;
	}

	/** set the ID of a new usercertificate
	 * @param profileEntryId the ID of the certificate
	 */
	public void setProfileEntryId(String profileEntryId)
	{
		this.profileEntryId = profileEntryId;
	}

}
