/*
 * Contract for navigation items that start their own activity from a clicked view.
 */
package com.telledex.android.mdm.activities;

import android.view.View;

public interface MainNavigationElement {

	public void startCorrespondingActivity(View v);
	
}
