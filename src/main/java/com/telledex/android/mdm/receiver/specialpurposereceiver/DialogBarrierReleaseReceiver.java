/*
 * Receives a dialog-release broadcast, records the outcome in an IAcceptReceiverResultContainers
 * target, and then meets the waiting thread at a shared CyclicBarrier. Only the action
 * com.telledex.android.passwordinfoshown stores a result, marked as success with a positive
 * decision. Any other non-null action still reaches the barrier but stores nothing. The result is
 * stored before await, so a party that continues past the barrier can read it.
 */
package com.telledex.android.mdm.receiver.specialpurposereceiver;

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

public class DialogBarrierReleaseReceiver extends BroadcastReceiver {
	private CyclicBarrier barrier;
	private IAcceptReceiverResultContainers targetObject;
	
	 private Logger logger = LoggerFactory.getLogger(DialogBarrierReleaseReceiver.class);
	 
	 public DialogBarrierReleaseReceiver(CyclicBarrier barrier, IAcceptReceiverResultContainers targetObject){
		 this.barrier = barrier;
		 this.targetObject = targetObject;
	 }
	
	@Override
	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A null action returns before the barrier, so this broadcast does not release the
			// other party.
			if(action == null){
				logger.info("Received dialog release broadcast with empty IntentAction");
				return;
			}
			
			logger.info("Received dialog release broadcast with IntentAction: "+action);
			
			ReceiverResultContainer resultContainer = new ReceiverResultContainer();
			
			if(action.equals("com.telledex.android.passwordinfoshown")){
				resultContainer.setSuccess(true);
				resultContainer.setUsersDecision(true);
				targetObject.setReceiverResultContainer(resultContainer);
			}
					
			synchronizeExecutionOrder();

		}
	
	private void synchronizeExecutionOrder() {
		try {
			if (barrier != null) {
				// wait here until all parties have reached the barrier
				System.out.println("DEBUG: stopped im resultreceiver");
				// Blocks onReceive until every other party arrives. A null barrier skips the wait
				// entirely.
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
	
}
