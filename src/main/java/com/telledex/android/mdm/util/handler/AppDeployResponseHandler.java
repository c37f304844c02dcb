/*
 * Receives app handling results as messages on the looper passed to the constructor and hands the
 * AndroidJobstepResult stored under the key "androidjobstepresult" to the
 * ApplicationHandlingProcessor.
 */
package com.telledex.android.mdm.util.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telledex.android.mdm.rest.parsedobjs.maincontroller.ApplicationHandlingProcessor;
import com.telledex.android.mdm.results.AndroidJobstepResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AppDeployResponseHandler passes the app handling result contained in a message
 * on to the ApplicationHandlingProcessor.
 */
public class AppDeployResponseHandler extends Handler {

    private static Logger logger= LoggerFactory.getLogger(AppDeployResponseHandler.class);

    private final ApplicationHandlingProcessor appProcessor;
       
    public AppDeployResponseHandler(ApplicationHandlingProcessor appProcessor, Looper looper) {
        super(looper);
    	this.appProcessor = appProcessor;
    }
    
    @Override
    public void  handleMessage(Message msg) {
    	logger.info("App handling result was received by application message handler");
    	
    	Bundle bundle = msg.getData();
        // The cast expects the sender to have stored an AndroidJobstepResult; if the key is
        // absent, null is passed on.
        AndroidJobstepResult jobStepResult = (AndroidJobstepResult) bundle.getSerializable("androidjobstepresult");
        
        // The write happens while holding the processor class's static lock, so it is serialized
        // with any other code synchronizing on that object.
        synchronized (ApplicationHandlingProcessor.lockObject) {
        	appProcessor.setResult(jobStepResult);
        }
    }
}
