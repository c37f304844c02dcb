package com.telledex.android.mdm.controller.manufacturer.htc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telledex.android.mdm.controller.manufacturer.ReceiverResultContainer;
import com.telledex.android.mdm.controller.manufacturer.interfaces.IAcceptReceiverResultContainers;
import com.telledex.android.mdm.util.StackTraceUtility;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is a broadcastreceiver which is able to catch some feedback after 
 * the call of certain methods in the htc api
 * 
 * this class uses an optional cyclic barrier to force that operations are executed 
 * in the intended order
 * and an interface implemented by the class that wants to access the ReceiverResultContainer
 */
public class HtcResultReceiver extends BroadcastReceiver {
	
	/**
	 * May be null, in which case onReceive returns right after evaluation. Otherwise the thread
	 * that started the HTC operation must await the same barrier for either side to pass.
	 */
	private CyclicBarrier barrier; 
	/**
	 * Receives a container only for EAS-related codes; other broadcasts never reach it.
	 */
	private IAcceptReceiverResultContainers targetObject;
	private Logger logger = LoggerFactory.getLogger(HtcResultReceiver.class);
	
	
	public HtcResultReceiver (CyclicBarrier barrier, IAcceptReceiverResultContainers targetObject){
		this.barrier = barrier;
		this.targetObject = targetObject;
	}

	/**
	 * theoretically every operation can lead to a receiver call
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		logger.info("received htc mdm broadcast... starting with result evaluation...");
		
		String action = intent.getAction();
		ReceiverResultContainer container = new ReceiverResultContainer();
	
		// Any other action skips evaluation but still reaches the barrier below.
		if (action.equals("com.htc.app.admin.dpm.action.DPM_ERROR_STATUS")) {
			// A missing extra gives -1, which matches no case, so nothing is reported.
			int errorCode = intent.getIntExtra("com.htc.app.admin.dpm.extra.ERROR_CODE", -1);
			if (concernsEasConfiguration(errorCode, container)){
				//we'll need this information!
				targetObject.setReceiverResultContainer(container);
				logger.info(container.getInfoMsg());
			}
		}
		
		// Runs for every broadcast, whatever the action or code, so the waiting thread is released
		// even when nothing was reported. It blocks the receiver's thread until the other party
		// arrives.
		synchronizeExecutionOrder();
		
	}
	
	
	/**
	 * @param errorCode - the DPM_ERROR_STATUS code.
	 * @param container - container which allows feedback about
	 * the actually carried out operation e.g. additional information.
	 * @return returns true, if the given errorCode interpreted as a callback of an easConfig operation
	 */
	private boolean concernsEasConfiguration(int errorCode,  ReceiverResultContainer container) {
		// Starts as a failure. Codes -202, -203 and -204 set only the message and rely on this
		// default.
		container.setInfoMsg("hallo Welt");
		container.setSuccess(false);
		
		// Positive codes 1 and 2 are successes. Codes -201 to -204 are failures, and any other
		// code returns false.
		switch (errorCode) {
		case 1 :
			container.setInfoMsg("Successfully added EAS account.");
			container.setSuccess(true);
			return true;
		case 2 :
			container.setInfoMsg("Successfully removed EAS account.");
			container.setSuccess(true);
			return true;
		case -201 : 
			container.setInfoMsg("Adding EAS account failed.");
			container.setSuccess(false);
			return true;
		case -202 : 
			container.setInfoMsg("EAS account cannot be added, because it already exists.");
			return true;
		case -203 : 
			container.setInfoMsg("Deletion of EAS account failed.");
			return true;
		case -204 : 
			container.setInfoMsg("Fetching EAS account information failed.");
			return true;
		default :
			return false;
		}
	}

	/**
	 * waits at the barrier (if any) so that the waiting operation continues only
	 * after this receiver has evaluated the result
	 */
	private void synchronizeExecutionOrder() {
		// Interruption or a broken barrier is only logged, and onReceive still returns. The order
		// relative to the waiting thread is then no longer guaranteed.
		try {
			if (barrier != null) {
				System.out.println("DEBUG: stopped im resultreceiver");
				barrier.await();
				System.out.println("DEBUG: continue im resultreceiver");
			}
		} catch (InterruptedException e) {
			logger.error("barrier interrupted, correct order is not predictable any longer. Exception details follow:");
			logger.error(StackTraceUtility.getStackTraceAsString(e));
		} catch (BrokenBarrierException e) {
			logger.error("barrier broken: see stacktrace for further Information.");
			logger.error(StackTraceUtility.getStackTraceAsString(e));
		}
	}

	private boolean concernsActiveSync(int errorCode,  ReceiverResultContainer container) {
		switch (errorCode) {
		case -200 : 
			return true;
		case 3 :
			return true;
		default :
			return false;
		}
	}

	private boolean concernsCertificateInstallation(int errorCode,  ReceiverResultContainer container) {
		switch (errorCode) {
		case -301 : 
			return true;
		case -302 : 
			return true;
		case -303 : 
			return true;
		case -304 : 
			return true;
		case -305 : 
			return true;
		case -306 : 
			return true;
		case -307 : 
			return true;
		case -308 : 
			return true;
		case -309 : 
			return true;
		case 4 : 
			return true;
		default :
			return false;
		}
	}

	private boolean concernsSDCardWipe(int errorCode, ReceiverResultContainer answer) {
		switch (errorCode) {
		case -100 : 
			return true;
		case -101 : 
			return true;
		case 0 : 
			return true;
		default :
			return false;
		}
	}

	private boolean concernsVPNConfiguration(int errorCode, ReceiverResultContainer container) {
		switch (errorCode) {
		case -400 : 
			return true;
		case -401 : 
			return true;
		case -402 : 
			return true;
		case -403 : 
			return true;
		case -404 : 
			return true;
		case -405 : 
			return true;
		case -406 : 
			return true;
		case -407 : 
			return true;
		case -408 : 
			return true;
		case -409 : 
			return true;
		case -410 : 
			return true;
		case 5 : 
			return true; 
		case 6 : 
			return true;
		case 7 : 
			return true;
		default :
			return false;
		}
		
	}
	
}
