package com.telledex.android.mdm.common.Compliance;

import java.io.Serializable;
import java.util.Date;

/**
 * An app named in a compliance incident: blacklisted, missing or in a version that is not allowed.
 */
public class IncidentApp implements Serializable {
	/**
	 * The timestamp is not part of the server's app data; it is set to the incident's time when
	 * the app is shown.
	 */
	private String name;
	private String bundleIdentifier;
	private String version;
	private String targetVersion;
	private String inventoryName;
	private String description;
	private Date timestamp;

	public IncidentApp(String name, String bundleIdentifier, String version, String targetVersion, String inventoryName, String description) {
		this.name = name;
		this.bundleIdentifier = bundleIdentifier;
		this.version = version;
		this.targetVersion = targetVersion;
		this.inventoryName = inventoryName;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public String getVersion() {
		return version;
	}

	public String getTargetVersion() {
		return targetVersion;
	}

	public String getDescription() {
		return description;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
