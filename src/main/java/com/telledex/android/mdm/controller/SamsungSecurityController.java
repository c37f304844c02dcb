/*
 * Applies and resets password rules and external storage encryption through the enterprise device
 * manager's PasswordPolicy and SecurityPolicy, and reads them back for reporting.
 * setDeviceSecurityConfiguration first clears all existing password restrictions, then sets only
 * the values the configuration supplies, treating -1 as "not set", and finally applies encryption.
 * resetSamsungSecurityConfiguration performs just the clearing step, while
 * getSafeSpecificSecurityConfiguration turns the current values into text entries of a map.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.app.admin.DeviceAdminReceiver;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Context;

import com.telledex.android.sharedlib.DataTransferObjects.security.SSSecuritySpecificConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("WrongConstant")
public class SamsungSecurityController {

	private static Logger logger = LoggerFactory.getLogger(SamsungSecurityController.class);

	/**
	 * Assign received settings to device.
	 *
	 * @param context         Application context.
	 * @param securitySettings Security settings to apply.
	 * @return true if application was successful, false otherwise.
	 */
	public boolean setDeviceSecurityConfiguration(Context context, SSSecuritySpecificConfiguration securitySettings) throws Exception {
		// Get enterprise device manager:
		try {
			// Everything, including obtaining the manager, is inside the try, so any exception
			// ends in a logged false rather than propagating.
			EnterpriseDeviceManager devManager = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

			// OK. now assigning received values to local variables.
			List<String> forbiddenStrings = Arrays.asList(securitySettings.getForbiddenStrings().split(";"));
			int characterOccurrences = securitySettings.getMaximumCharacterOccurrences();
			int maxFailedPwdUntilDeviceDisabled = securitySettings.getMaximumFailedPasswordsForDeviceDisable();
			int maxNumericSeqLength = securitySettings.getMaximumNumericSequenceLength();

			boolean exteralMemoryEncryption = securitySettings.isEncryptExternalMemory();

			// Password Policy settings.
			boolean status = true;
			// status starts true and is cleared by any checked call that fails; it decides the
			// return value once encryption has been applied.
			PasswordPolicy passwordPolicyObj = devManager.getPasswordPolicy();

			// Delete old restrictions:
			boolean result = passwordPolicyObj.deleteAllRestrictions();

			// Clearing runs first so rules from a previous profile do not survive; if it fails,
			// the failure is logged and the new values are still applied.
			if (!result) {
				status = false;
				logger.error("Could not reset present restrictions before installing new security profile.");
			}
			// split(";") never yields an empty list: "abc;123" gives [abc, 123], while an empty
			// string gives [""] of size 1. The inner length check is what skips that case, so no
			// blank forbidden string is sent.
			if (forbiddenStrings.size() >= 1) {
				if (securitySettings.getForbiddenStrings().length() > 0) {
					result = passwordPolicyObj.setForbiddenStrings(forbiddenStrings);

					if (!result) {
						status = false;
						logger.error("Could not set forbidden password strings.");
					}
				}
			}

			// -1 means the configuration leaves this rule unset, so it keeps the state produced by
			// the clearing step above.
			if (characterOccurrences != -1) {
				result = passwordPolicyObj.setMaximumCharacterOccurrences(characterOccurrences);
				if (!result) {
					status = false;
					logger.error("Could not set maximum character occurences");
				}
			}

			if (maxFailedPwdUntilDeviceDisabled != -1) {
				result = passwordPolicyObj.setMaximumFailedPasswordsForDeviceDisable(maxFailedPwdUntilDeviceDisabled);
				if (!result) {
					status = false;
					logger.error(">Could not set maximum character occurences.");
				}
			}

			if (maxNumericSeqLength != -1) {
				result = passwordPolicyObj.setMaximumNumericSequenceLength(maxNumericSeqLength);
				if (!result) {
					status = false;
					logger.error("Could not set maximum character occurences");
				}
			} else {
				// For the numeric sequence rule an unset value is written explicitly as 0, and the
				// result of this call is not inspected.
				passwordPolicyObj.setMaximumNumericSequenceLength(0);
			}

			// Unless the admin set the password, force the user to change it immediately.
			boolean adminSetPassword = securitySettings.isPasswordSetByAdmin();
			// With daysToEnforcePasswordChange at 0 the change timeout is set to zero days before
			// enforcePwdChange is called; neither result feeds status.
			if (!adminSetPassword) {

				int daysToEnforcePasswordChange = 0;

				passwordPolicyObj.setPasswordChangeTimeout(daysToEnforcePasswordChange);
				passwordPolicyObj.enforcePwdChange();

			}

			// Handling External Storage Encryption settings.
			SecurityPolicy encryptionPolicyObj = devManager.getSecurityPolicy();
			// The encryption result is not checked, so status reflects only the password policy
			// calls.
			encryptionPolicyObj.setExternalStorageEncryption(exteralMemoryEncryption);

			if (status) {
				logger.info("DEBUG: SecurityConfigurationSuccessfullySet");
				return true;
			}
			logger.info("DEBUG: SecurityConfiguration could not be set");
			return false;

		} catch (Exception ex) {
			logger.error("DEBUG: SecurityConfiguration could not be set [An error occurred.]");
			return false;
		}
	}

	/**
	 * Resets security restrictions to default value.
	 *
	 * @param context   Application context.
	 * @return true if operation was successful, false otherwise.
	 */
	public boolean resetSamsungSecurityConfiguration(Context context) {
		try {
			EnterpriseDeviceManager devManager = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

			PasswordPolicy pwd = devManager.getPasswordPolicy();
			// Returns the clearing result directly; encryption is left as it is.
			return pwd.deleteAllRestrictions();
		} catch (Exception e) {
			logger.error("Error while resetting all Samsung security settings", e);
		}
		return false;
	}
	
	/**
	 * Returns null if either policy object cannot be obtained; exceptions from the getters below
	 * are not caught.
	 */
	public HashMap<String, String> getSafeSpecificSecurityConfiguration(Context context) {
		// Get enterprise device manager:
		EnterpriseDeviceManager devManager = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

		HashMap<String, String> restrictionMap = new HashMap<>();

		PasswordPolicy pwd;
		SecurityPolicy encryptionPolicyObj;
		try {
			pwd = devManager.getPasswordPolicy();
			encryptionPolicyObj = devManager.getSecurityPolicy();
		} catch (Exception ex) {
			return null;
		}

		String helpString = "";
		// Forbidden strings are joined with a trailing separator, e.g. [abc, 123] becomes
		// "abc;123;". The entry is left out of the map when the list is null or empty.
		List<String> forbidden = pwd.getForbiddenStrings(true);
		if (forbidden != null && forbidden.size() > 0) {
			for (String s : pwd.getForbiddenStrings(true)) {
				helpString += s + ";";
			}
			restrictionMap.put("Knox: Forbidden Password Strings", helpString);
		}
		restrictionMap.put("Knox: Password Maximum Character Occurence", pwd.getMaximumCharacterOccurences() + "");
		restrictionMap.put("Knox: Password Failed Retries Until Disable", pwd.getMaximumFailedPasswordsForDeviceDisable() + "");
		restrictionMap.put("Knox: Password Maximum Numeric Sequence Length", pwd.getMaximumNumericSequenceLength() + "");
		restrictionMap.put("Knox: External Storage Encryption Active", encryptionPolicyObj.getRequireStorageCardEncryption(new ComponentName(context,
				DeviceAdminReceiver.class)) + "");

		return restrictionMap;
	}

	/**
	 * Helper function to append an error string to a StringBuffer, adding a
	 * newline if the StringBuffer is not empty.
	 *
	 * @param strBuff    StringBuffer where error message should be appended to.
	 * @param errorString Error string to append.
	 */
	private void appendErrorString(StringBuffer strBuff, String errorString) {
		if (strBuff.length() != 0) {
			strBuff.append("\n");
		}
		strBuff.append(errorString);
	}
}
