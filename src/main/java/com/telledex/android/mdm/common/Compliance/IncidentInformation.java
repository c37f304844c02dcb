package com.telledex.android.mdm.common.Compliance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One compliance incident as reported by the server. Depending on the type it lists the apps or
 * the outdated dates concerned; both lists start empty and are filled in place.
 */
public class IncidentInformation implements Serializable {

	private IncidentType type;
	private Date timeStamp;
	private String description;
	private String violatedRuleIdentifier;
	private List<IncidentApp> apps = new ArrayList<>();
	private ArrayList<IncidentDate> dates = new ArrayList<>();

	public IncidentType getType() {
		return type;
	}

	public void setType(IncidentType type) {
		this.type = type;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setViolatedRuleIdentifier(String violatedRuleIdentifier) {
		this.violatedRuleIdentifier = violatedRuleIdentifier;
	}

	public List<IncidentApp> getApps() {
		return apps;
	}

	public ArrayList<IncidentDate> getDates() {
		return dates;
	}
}
