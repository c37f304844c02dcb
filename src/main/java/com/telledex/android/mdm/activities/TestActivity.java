/*
 * Debug screen whose buttons each trigger one password-expiration or crash action by hand.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.controller.policycontrol.PolicyReceiver;
import com.telledex.android.mdm.util.NotificationHelper;

public class TestActivity extends Activity {
	private Button button_closePWexpirationNotification;
	private Button button_setPWexpirationOneHour;
	private Button button_simulatePWexpiration;
	private Button button_throwException;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		createView();
	}

	/**
	 * Looks up each button in activity_test and attaches its click handler; it must run after
	 * setContentView, or findViewById returns null.
	 */
	private void createView() {

		button_simulatePWexpiration = (Button) findViewById(R.id.buttonTestExpirePassword);
		button_simulatePWexpiration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posts the password-expiration notification directly through PolicyReceiver's
				// static helper.
				PolicyReceiver.showPasswordExpirationNotification(TestActivity.this);
			}
		});

		button_closePWexpirationNotification = (Button) findViewById(R.id.buttonCloseExpirePasswordNotification);
		button_closePWexpirationNotification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the notification with id 88888; only a notification posted under that
				// same id is affected.
				NotificationHelper.removeNotificationIcon(TestActivity.this, 88888);
			}
		});

		button_setPWexpirationOneHour = (Button) findViewById(R.id.buttonSetExpirationOneHour);
		// Creates a new PolicyController on each click rather than keeping one.
		button_setPWexpirationOneHour.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// one Hour equals 3600000ms
				new PolicyController(TestActivity.this).setPasswordExpirationTimeout(3600000l);
			}
		});

		button_throwException = (Button) findViewById(R.id.buttonThrowException);
		button_throwException.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The exception is not caught here, so it propagates out of the click handler and
				// ends the app through whatever uncaught-exception handling is installed.
				throw new RuntimeException("Test Exception from TestActivity");
			}
		});

	}
}
