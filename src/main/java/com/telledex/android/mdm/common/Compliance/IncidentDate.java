/*
 * Stores a date-related compliance incident as plain strings plus a detection time, and builds its
 * row view for a compliance list. All fields are mutable through setters and are serialized with
 * the object.
 */
package com.telledex.android.mdm.common.Compliance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.customui.listelements.IComplianceInformation;

import java.io.Serializable;
import java.util.Date;

/**
 * Class representing an Incident caused by invalid or missing dates
 */
public class IncidentDate implements Serializable, IComplianceInformation {
	private String type;
	/**
	 * lastUpdate and requiredUpdateTime are kept as unparsed strings; getVisualRepresentation
	 * shows neither of them.
	 */
	private String lastUpdate;
	private String requiredUpdateTime;
	private String description;
	/**
	 * java.util.Date is Serializable, so this field serializes along with the string fields.
	 */
	private Date timeStamp;

	public IncidentDate(String type, String lastUpdate, String requiredUpdateTime, String description, Date timeStamp) {
		this.type = type;
		this.lastUpdate = lastUpdate;
		this.requiredUpdateTime = requiredUpdateTime;
		this.description = description;
		this.timeStamp = timeStamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getRequiredUpdateTime() {
		return requiredUpdateTime;
	}

	public void setRequiredUpdateTime(String requiredUpdateTime) {
		this.requiredUpdateTime = requiredUpdateTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Inflates separated_list_complex_title without a parent, hence the lint suppression. It then
	 * fills the title with the type, the caption with the detection time and the icon with the
	 * out_of_date drawable.
	 */
	@Override
	public View getVisualRepresentation(Context context) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View myLayout = inflater.inflate(R.layout.separated_list_complex_title, null);

		TextView title = (TextView) myLayout.findViewById(R.id.list_complex_title);
		title.setText(this.getType());

		TextView caption = (TextView) myLayout.findViewById(R.id.list_complex_caption);
		// The time is appended through Date.toString(), unlike UiIncidentApp, which uses a fixed
		// pattern; a null timeStamp prints as the word null.
		caption.setText(context.getString(R.string.incidentDetected) + ": " + this.getTimeStamp());

		ImageView imageView = (ImageView) myLayout.findViewById(R.id.appIcon);

		Drawable drawable = context.getApplicationContext().getResources().getDrawable(R.drawable.out_of_date);
		// If the drawable lookup yields null, the image view keeps its layout default.
		if (drawable != null)
			imageView.setImageDrawable(drawable);

		return myLayout;
	}
}
