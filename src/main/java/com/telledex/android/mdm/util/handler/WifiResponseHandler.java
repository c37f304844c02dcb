package com.telledex.android.mdm.util.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telledex.android.mdm.rest.parsedobjs.maincontroller.ConfProcessor;

/**
 * The WifiResponseHandler passes the Wifi setup result to the ConfProcessor and wakes up threads waiting for it.
 *
 */
public class WifiResponseHandler extends Handler {
	
	private ConfProcessor confProcessor;

	public WifiResponseHandler(ConfProcessor confProcessor) {
		this.confProcessor = confProcessor;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		boolean wifiSetupResult = data.getBoolean("result", false);
		confProcessor.setWifiResult(wifiSetupResult);
		this.getLooper().quit();
		synchronized (ConfProcessor.lockObject) {
			ConfProcessor.lockObject.notifyAll();
		}
	}
}
