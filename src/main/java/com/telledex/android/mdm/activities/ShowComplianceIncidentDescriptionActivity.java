/*
 * Shows the details of one compliance incident that another screen passes in through the launching
 * Intent. An app incident arrives as a UiIncidentApp under "IncidentApp" and is checked first. A
 * date incident arrives as an IncidentDate under "IncidentDate". Depending on which extra is
 * present, one of two setters fills the shared layout: icon, caption, description and up to three
 * further-information lines. Each time the activity resumes, it asks HelperUtils to start
 * enrollment again in case device admin was deactivated.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.common.Compliance.IncidentApp;
import com.telledex.android.mdm.common.Compliance.IncidentDate;
import com.telledex.android.mdm.common.Compliance.IncidentType;
import com.telledex.android.mdm.common.Compliance.UiIncidentApp;
import com.telledex.android.mdm.util.HelperUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Activity to show the incidents in further detail.
 * 
 */
public class ShowComplianceIncidentDescriptionActivity extends Activity {
	@SuppressWarnings("CanBeFinal")


	private UiIncidentApp incidentApp;
	private IncidentDate incidentDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_complianceincident_description_ui);

		Intent intent = this.getIntent();
		// With no extras, or with neither key set, nothing is filled in and the layout keeps its
		// default content. If both extras are present, only the app incident is shown.
		if (intent.getExtras() != null) {
			if (intent.getSerializableExtra("IncidentApp") != null) {
				incidentApp = (UiIncidentApp) intent.getSerializableExtra("IncidentApp");
				this.setAppValues(incidentApp);
			} else if (intent.getSerializableExtra("IncidentDate") != null) {
				incidentDate = (IncidentDate) intent.getSerializableExtra("IncidentDate");
				setDateValues(incidentDate);
			}
		}
	}

	/**
	 * Fills the layout for an outdated-data incident. It shows the incident type as caption, the
	 * description, when the incident was detected, the last update and the required update
	 * interval in days, always with the fixed out_of_date icon.
	 */
	private void setDateValues(IncidentDate incidentDate) {
		ImageView incidentIcon = (ImageView) this.findViewById(R.id.incidentIcon);
		TextView caption = (TextView) findViewById(R.id.incidentName);
		TextView curDescr = (TextView) findViewById(R.id.incident_description);

		caption.setText(incidentDate.getType());
		curDescr.setText(incidentDate.getDescription());
		TextView furtherInfo = (TextView) findViewById(R.id.list_further_inf_date);
		// The pattern gives day.month.year and a 24-hour hour:minute. The US locale keeps the
		// digits and separators fixed whatever the device language.
		furtherInfo.setText(getString(R.string.incidentDetected) + ": " + new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.US).format(incidentDate.getTimeStamp()));
		furtherInfo = (TextView) findViewById(R.id.list_further_inf);
		furtherInfo.setText(getString(R.string.outdatedLastUpate) + ": " + incidentDate.getLastUpdate());
		furtherInfo = (TextView) findViewById(R.id.list_further_inf_2);
		furtherInfo.setText(getString(R.string.outdatedRequiredInDays) + ": "+incidentDate.getRequiredUpdateTime());
		incidentIcon.setImageDrawable(getResources().getDrawable(R.drawable.out_of_date));

	}

	/**
	 * Sets the Values of the activity with all necessary data of this event.
	 * 
	 * @param incidentApp
	 *            UiIncidentApp bo with all the Data of a violation incident.
	 */
	private void setAppValues(UiIncidentApp incidentApp) {

		IncidentApp app = incidentApp.getIncidentApp();
		IncidentType type = incidentApp.getType();

		ImageView incidentIcon = (ImageView) this.findViewById(R.id.incidentIcon);
		TextView caption = (TextView) findViewById(R.id.incidentName);
		TextView curDescr = (TextView) findViewById(R.id.incident_description);

		// Uses the app's own bitmap when the UiIncidentApp carries one, and otherwise the generic
		// unknown-app drawable.
		if (incidentApp.getAppIcon() != null)
			incidentIcon.setImageBitmap(incidentApp.getAppIcon());
		else
			incidentIcon.setImageDrawable(getResources().getDrawable(R.drawable.unknown_app_t));

		caption.setText(incidentApp.getIncidentApp().getName());
		
		TextView furtherInfo = (TextView) findViewById(R.id.list_further_inf_date);
		furtherInfo.setText(getString(R.string.incidentDetected) + ": " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(app.getTimestamp()));
		furtherInfo = (TextView) findViewById(R.id.list_further_inf);
		// The middle line depends on the incident type. BlacklistedApp shows the blocked version
		// unless it equals the allVersions string (case-sensitive compare). MissingApp compares
		// case-insensitively and shows the anyVersion text in that case. InvalidVersionApp and OS
		// show the allowed version. Any other type, or a blacklisted app targeting all versions,
		// leaves the line as the layout defines it.
		if (type == IncidentType.BlacklistedApp && !app.getTargetVersion().equals(getString(R.string.allVersions)))
			furtherInfo.setText(getString(R.string.blacklistedVersion) + ": " + app.getTargetVersion());
		else if (type == IncidentType.MissingApp) {
			if (app.getTargetVersion().equalsIgnoreCase(getString(R.string.allVersions))) {
				furtherInfo.setText(getString(R.string.missingVersion) + ": " + getString(R.string.anyVersion));
			} else
				furtherInfo.setText(getString(R.string.missingVersion) + ": " + app.getTargetVersion());
		} else if (type == IncidentType.InvalidVersionApp || type == IncidentType.OS) {
			furtherInfo.setText(getString(R.string.allowedversion) + ": " + app.getTargetVersion());
		}
		furtherInfo = (TextView) findViewById(R.id.list_further_inf_2);
		// The installed-version line is hidden entirely when the version is null or empty, so no
		// empty label is shown.
		if (app.getVersion() != null && !app.getVersion().equals(""))
			furtherInfo.setText(getString(R.string.installedVersion) + ": " + app.getVersion());
		else {
			furtherInfo.setVisibility(View.GONE);
		}
		String description = incidentApp.getIncidentApp().getDescription();
		// For an empty description, only the caption view above it is hidden. The description
		// TextView is not set and keeps its layout text.
		if (description == null || description.equals("")) {
			((TextView) findViewById(R.id.incident_violation_description_caption)).setVisibility(View.GONE);
		} else {
			curDescr.setText(description);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the foreground, not only on first creation.
		HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin(this);
	}
}
