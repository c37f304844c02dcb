/*
 * Carries the outcome of a device-management operation from a broadcast receiver to the code
 * waiting on it. HtcResultReceiver builds an empty instance, fills its message and success flag
 * from a status code, and hands it to its target. Optional security, restriction and certificate
 * inventories ride along for callers that set them.
 */
package com.telledex.android.mdm.controller.manufacturer;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceiverResultContainer {
	
	/**
	 * success and usersDecision start false, so a container built without them reports failure and
	 * no user decision.
	 */
	private boolean success = false;
	private boolean usersDecision = false;
	private String infoMsg;
	
	/**
	 * The inventories stay null until set, so getters can return null rather than empty
	 * collections, and setters keep the caller's object rather than a copy.
	 */
	private HashMap<String,String> SafeSecurityInventory = null;
	private HashMap<String,String> SafeRestrictionInventory = null;
	private ArrayList<String> SafeCertificateInventory = null; 
	
	public ReceiverResultContainer(){
		
	}
	
	public ReceiverResultContainer(String msg){
		this.infoMsg = msg;
	}
	
	public ReceiverResultContainer(boolean success, String msg){
		this.success = success;
		this.infoMsg = msg;
	}
	
	public HashMap<String, String> getSafeSecurityInventory() {
		return SafeSecurityInventory;
	}

	public void setSafeSecurityInventory(
			HashMap<String, String> safeSecurityInventory) {
		SafeSecurityInventory = safeSecurityInventory;
	}

	public ArrayList<String> getSafeCertificateInventory() {
		return SafeCertificateInventory;
	}

	public void setSafeCertificateInventory(
			ArrayList<String> safeCertificateInventory) {
		SafeCertificateInventory = safeCertificateInventory;
	}

	public HashMap<String, String> getSafeRestrictionInventory() {
		return SafeRestrictionInventory;
	}

	public void setSafeRestrictionInventory(HashMap<String, String> safeRestrictionInventory) {
		SafeRestrictionInventory = safeRestrictionInventory;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getInfoMsg() {
		return infoMsg;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setInfoMsg(String infoMsg) {
		this.infoMsg = infoMsg;
	}

	public boolean isUsersDecision() {
		return usersDecision;
	}

	public void setUsersDecision(boolean usersDecision) {
		this.usersDecision = usersDecision;
	}
	
	
	
	

}
