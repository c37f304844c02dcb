/*
 * Adds list-taking overloads of the five security setters of WiFiConfData. Each overload passes
 * the list's strings one at a time to the inherited single-string setter, so every recognized
 * entry sets its bit in the same BitSet and unknown entries are skipped.
 */
package com.telledex.android.mdm.xmlparser.configurations;

import java.util.List;

/**
 * extended WifiConfData class containing the sets
 *
 */
public class ExtendedWifiConfData extends WiFiConfData{

	/**
	 * An empty list changes nothing. Bits are only ever added, so calling an overload twice merges
	 * both lists into the set.
	 */
	public void setAllowedPairwiseCiphers(List<String> allowedPairwiseCiphers ){
		for(String ele : allowedPairwiseCiphers){
			super.setAllowedPairwiseCiphers(ele);
		}
	}

	public void setAllowedAuthAlgorithms(List<String> allowedAuthAlgorithms ){
		for(String ele : allowedAuthAlgorithms){
			super.setAllowedAuthAlgorithms(ele);
		}
	}

	public void setAllowedGroupCiphers(List<String> allowedGroupCiphers ){
		for(String ele : allowedGroupCiphers){
			super.setAllowedGroupCiphers(ele);
		}
	}

	public void setAllowedKeyManagement(List<String> allowedKeyManagement ){
		for(String ele : allowedKeyManagement){
			super.setAllowedKeyManagement(ele);
		}
	}

	public void setAllowedProtocols(List<String> allowedProtocols ){
		for(String ele : allowedProtocols){
			super.setAllowedProtocols(ele);
		}
	}

}
