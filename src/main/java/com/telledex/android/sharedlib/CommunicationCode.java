/*
 * Defines the numeric codes the two sides of the handshake exchange, each constant carrying a
 * fixed int so a code can travel as a number and be turned back into a constant on receipt.
 * getIntValue gives the number to send, and valueOf(int) maps a received number back, falling back
 * to Unknown.
 */
package com.telledex.android.sharedlib;

/**
 * this enum contains the codes maintained by ELE and client, to handshake successfully with each other
 */
public enum CommunicationCode {
	/**
	 * Numbers 24 and 25 have no constant, so valueOf(24) or valueOf(25) returns Unknown.
	 */
	PublicCertificateSent(0),
	ExchangeAccountAdded(1), UnableToAddExchangeAccount(2), AdminActivated(3), AdminRefused(4), 
	NotAuthorized(5), UnknownError(6), CouldNotCreateCertificate(7),
	UnableToSetRestrictions(8), RestrictionsSuccessfullySet(9), UnableToSetSecurityConfiguration(10), 
	SecurityConfigurationSuccessfullySet(11), InventoryResult(12), VPNAdded(13), UnableToAddVPN(14),
	UnableToReadSAFEInventoryData(15), ExchangeAccountRemoved(16), UnableToRemoveExchangeAccount(17),
	VPNDeleted(18), UnableToRemoveVPN(19), UnableToResetRestrictions(20), RestrictionsSuccessfullyReset(21),
	UnableToResetSecurityConfiguration(22), SecurityConfigurationSuccessfullyReset(23), ELMlicenseStatusOK(26), ELMlicenseStatusINVALID(27),
	ELMLicenseActivationSuccessful(28), ELMLicenseActivationFailed(29), 
	InstallationCertificateFailed(30),
	InstallationCertificateSuccessful(31),
	DeinstallationCertificateFailed(32),
	DeinstallationCertificateSuccessful(33),
	ApplicationOfAppMgmtListSucceeded(34),
	ApplicationOfAppMgmtListFailed(35),
	RemovalOfAppMgmtListSucceeded(36),
	RemovalOfAppMgmtListFailed(37),
	/**
	 * Unknown also serves as valueOf's result for any number that matches no constant; the
	 * constants from 101 upward sit in a range apart from the 0 to 37 block.
	 */
	Unknown(100),
	EmailExchangeConfig(101),
	GetPublicCertificate(102),
	SetRestrictions(103),
	SetSecurityConfiguration(104),
	GetHardwareInventory(105),
	VpnConfig(106),
	RemoveExchangeAccount(107),
	RemoveVPN(108),
	ResetRestrictions(109),
	ResetSecurityConfiguration(110),
	GetELMlicenseStatus(111),
	ResetEverything(112),
	ELMKey(113),
	Pong(114),//answer for a ping
	ConnectCertificateWithSSID(115),
	InstallNotLinkedCertificates(116),
	DeleteCertificates(117),
	AppMgmtListConfig(118),
	RemoveAppMgmtListConfig(119);

		
	private int code;
	
	private CommunicationCode(int code){
		
		this.code = code;
		
	}
	
	public int getIntValue(){
		
		return this.code;
		
	}
	/**
	 * Scans values() in declaration order on every call; this int overload does not clash with the
	 * generated valueOf(String). Each number is used only once here, so the first match is the
	 * only match.
	 */
	public static CommunicationCode valueOf(int value){
	    
		for(CommunicationCode c : CommunicationCode.values()){
	        
	        if(c.getIntValue() == value){
	            
	            return c;
	            
	        }
	        
	    }
	    
	    return Unknown;
	    
	}
}
