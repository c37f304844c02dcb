/*
 * Wraps an IncidentApp with its IncidentType and optional icon bytes, so the incident can be
 * serialized and drawn as a compliance list row. The icon is stored as raw bytes and decoded into
 * a Bitmap on each getAppIcon call. getVisualRepresentation takes its title and time from the
 * wrapped app.
 */
package com.telledex.android.mdm.common.Compliance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.customui.listelements.IComplianceInformation;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Class representing an Incident caused by non compliant apps
 */
public class UiIncidentApp implements Serializable, IComplianceInformation {
	private IncidentApp incidentApp;
	/**
	 * Kept as a byte array because it serializes with the object, which a Bitmap would not; null
	 * means no icon.
	 */
	private byte[] appIcon;
	private IncidentType type;

	/**
	 * Constructor saving the given application object & the incident type which caused the incident
	 * @param app The application object which represents non compliant data
	 * @param type The IncidentType of the incident.
	 */
	public UiIncidentApp(IncidentApp app, IncidentType type) {
		this.incidentApp = app;
		this.type = type;
	}

	public IncidentApp getIncidentApp() {
		return this.incidentApp;
	}

	public void setIncidentApp(IncidentApp incidentApp) {
		this.incidentApp = incidentApp;
	}

	public Bitmap getAppIcon() {
		// Decodes a new Bitmap on every call; returns null when no bytes are set, and
		// BitmapFactory also returns null for bytes it cannot decode.
		return this.appIcon == null ? null : BitmapFactory.decodeByteArray(this.appIcon, 0, this.appIcon.length);
	}

	public void setAppIcon(byte[] appIcon) {
		this.appIcon = appIcon;
	}

	public IncidentType getType() {
		return this.type;
	}

	public void setType(IncidentType type) {
		this.type = type;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getVisualRepresentation(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myLayout = inflater.inflate(R.layout.separated_list_complex_title, null);

		TextView title = (TextView) myLayout.findViewById(R.id.list_complex_title);
		title.setText(incidentApp.getName());

		TextView caption = (TextView) myLayout.findViewById(R.id.list_complex_caption);

		// Fixed day.month.year pattern with 24-hour time and two-digit fields, using Locale.US so
		// the output does not vary with the device locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
		caption.setText(context.getString(R.string.incidentDetected) + ": " + dateFormat.format(getIncidentApp().getTimestamp()));

		ImageView imageView = (ImageView) myLayout.findViewById(R.id.appIcon);

		// getAppIcon is called twice here, so the bytes are decoded twice on the icon path; a null
		// result falls back to the unknown-app drawable.
		if (getAppIcon() != null) {
			imageView.setImageBitmap(getAppIcon());
		} else {
			Drawable d = context.getResources().getDrawable(R.drawable.unknown_app_t);
			imageView.setImageDrawable(d);
		}

		return myLayout;
	}
}
