/*
 * Keeps one lazily created JobExecutor that starts job passes on new threads and can wake threads
 * waiting on the processors' lock objects.
 */
package com.telledex.android.mdm.execution;

import android.content.Context;

import com.telledex.android.mdm.rest.parsedobjs.maincontroller.ApplicationHandlingProcessor;
import com.telledex.android.mdm.rest.parsedobjs.maincontroller.ConfProcessor;
import com.telledex.android.mdm.rest.parsedobjs.maincontroller.InvProcessor;
import com.telledex.android.mdm.util.HelperUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecutor {
  
  private static JobExecutor instance;
  private static Logger      logger = LoggerFactory.getLogger(JobExecutor.class);
  
  /**
   * Creates the instance on the first call, or after reset. Later calls return the same object.
   */
  public static JobExecutor getInstance() {
    logger.info("Trying to acquire a JobExecutor instance. (ThreadId: )"
        + Thread.currentThread().getId());
    if (instance == null) {
      logger.info("Acquiring JobExecutor instance succeeded. (ThreadId: )"
          + Thread.currentThread().getId());
      instance = new JobExecutor();
    }
    return instance;
  }

  private JobExecutor() {
    
  }
  
  /**
   * Returns at once because each call starts a new JobExecutionThread. Those threads take turns on
   * its shared lock, and a thread drops out after waiting five seconds.
   */
  public void startJobProcess(final Context context, final JobExecutionWorkType executionType, final boolean showWarningToast) {
    try {
      new JobExecutionThread(context, executionType, showWarningToast).start();
    } catch (final Exception e) {
      logger.error(HelperUtils.getStackTraceAsString(e));
    }
  }
  
  /*
   * Wakes all threads waiting on the lock objects of the processors.
   */
  public static void releaseAllLocks() {

    // notifyAll needs the object's monitor, hence each synchronized block. The woken threads then
    // compete to take the monitor again.
    synchronized (InvProcessor.lockObject) {
      InvProcessor.lockObject.notifyAll();
    }
    synchronized (ApplicationHandlingProcessor.lockObject) {
      ApplicationHandlingProcessor.lockObject.notifyAll();
    }
    synchronized (ConfProcessor.lockObject) {
      ConfProcessor.lockObject.notifyAll();
    }
  }
  
  /**
   * Drops the instance so the next getInstance builds a new one.
   */
  public static void reset(){
    instance = null;
  }
}
