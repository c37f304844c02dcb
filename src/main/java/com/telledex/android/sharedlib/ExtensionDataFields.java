/*
 * Holds the string keys and fixed strings that both sides use to put values into shared data and
 * read them back out. A value is found only by its exact spelling, so any change here must be made
 * on both ends at once.
 */
package com.telledex.android.sharedlib;

/**
 * this class contains constants for the keys and additional strings used for the transfer of data between ELE and client.
 */
public class ExtensionDataFields {

	public static final String PROFILE_IDENTIFIER = "profileIdentifier";
	public static final String PROFILE_ENTRY_ID = "profileEntryId";
	public static final String SECURITY_INVENTORY = "security";
	public static final String INSTALLED_CERTIFICATES = "instlaledCertificates";
	public static final String RESTRICTION_INVENTORY = "restriction";
	public static final String ADDITIONAL_MESSAGE = "AdditionalMessage";
	public static final String JOBSTEPCODE = "JobStepCode";
	public static final String MESSENGER = "Messenger";
	public static final String CERTIFICATETHUMBPRINT = "CertificateThumbprint";
	/**
	 * DATA and AES are the Bundle keys under which
	 * SharedCertificateHelper.addEncryptedDataToMessage stores the encrypted payload and the
	 * RSA-wrapped AES key.
	 */
	public static final String DATA = "Data";
	public static final String AES = "AES";
	public static final String APPMGMTLIST_INVENTORY = "appmgmtlistentries";
	public static final String CERTIFICATE_INVENTORY = "certificates";
	public static final String SAMSUNG_SAFE_EXTENSION_PACKAGENAME = "com.telledex.android.mdm.samsung";
}
