/*
 * Shows the licensing layout as its own activity and, on each resume, calls
 * HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin with itself.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.os.Bundle;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.HelperUtils;

public class LicensingActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licensing_ui);
	}

    @Override
    protected void onResume() {
        super.onResume();
        HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin(this);
    }

}
