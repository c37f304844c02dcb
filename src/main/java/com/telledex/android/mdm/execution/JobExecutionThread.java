/*
 * Runs one background job pass at a time, choosing the work by JobExecutionWorkType. Every
 * instance shares one static lock, so a new thread waits up to five seconds for it and gives up if
 * another pass still holds it. Once it has the lock, it applies any pending refresh and takes a
 * partial wake lock. It then either polls the server for a job or resends queued results. A
 * finally block releases the wake lock and the shared lock whatever happens. A poll records
 * connection and endpoint state and flushes pending results before it fetches and runs a job.
 */
package com.telledex.android.mdm.execution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AdvancedTimerService;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.telledex.android.mdm.persistence.MessageQueueController;
import com.telledex.android.mdm.persistence.MessageQueueHandler;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.TransferModule;
import com.telledex.android.mdm.rest.parsedobjs.CentralJobStepController;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.JobInstanceAndroid;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequestResult;
import com.telledex.android.mdm.rest.universaljobprocessing.UniversalJobDataTransferController;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.security.SignatureSigner;
import com.telledex.android.mdm.util.GenericCertificateCache;
import com.telledex.android.mdm.util.HelperUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecutionThread extends Thread {
  
  private static Logger       logger = LoggerFactory.getLogger(JobExecutor.class);
  
  /**
   * Static, so it serializes passes across all JobExecutionThread instances.
   */
  private static final ReentrantLock lock   = new ReentrantLock();
  /**
   * Set true elsewhere to make the next pass reset SignatureSigner and TransferModule before any
   * work. It is cleared after the reset.
   */
  public static AtomicBoolean refresh  = new AtomicBoolean(false);
  
  private PowerManager.WakeLock wakeLock;
  private JobExecutionWorkType type;
  private final Context                 context;
  private final boolean showToast;
  
  public JobExecutionThread(final Context context, final JobExecutionWorkType type, final boolean showWarningToast) {
    super("JobExecutionThread");
    this.type = type;
    this.context = context;
    this.showToast = showWarningToast;
  }
  
  @Override
  public void run() {
    try {
      // Waits at most 5 seconds. A false result means another pass holds the lock, and this thread
      // ends without running anything.
      final boolean f = lock.tryLock(5L, TimeUnit.SECONDS);
      if (f == false) {
        logger.info("The execution-instance is currently in use. Job cannot be executed right now.");
        return;
      }
    } catch (final InterruptedException e) {
      logger.info("An exception occurred while trying to lock execution-instance. Job cannot be executed right now.");
      return;
    }
    // Runs after the lock is taken, so the reset cannot happen while another pass is working.
    doRefresh();
    
    try {
      acquireWakeLock(context);
      
      // PollRequest and PushRequest take the same job path.
      switch (type) {
        case PollRequest:
        case PushRequest:
          executeJob();
          break;
        case ResendQueue:
          executionCaseMsgResend();
          break;
      }
    } catch (final Exception e) {
      // Any exception from the work is only logged. The finally block still frees both locks.
      logger.error(HelperUtils.getStackTraceAsString(e));
    } finally {
      releaseWakeLock();
      releaseLock();
    }
  }
  
  private void doRefresh() {
    if (refresh.get() == true) {
      SignatureSigner.reset();
      TransferModule.reset();
      refresh.set(false);
    }
  }
  
  private void executeJob() {
    
    final DataTransferController DTController = new DataTransferController(context);
    JobInstanceAndroid job = null;
    
    try {
      
      // The management-state check is stored as 1 or 0 just before the connection flag is read.
      PreferenceEdit.getInstance(context)
          .setSetting(PreferenceEdit.PrefenceCommands.SetRemConnectedToServer,
              DTController.checkManagementState() ? 1 : 0);
      
      if (!PreferenceEdit.getInstance(context).isConnectedToServer()) {
        logger.error("Error: No connection to server, abort jobexecution loading endpoint state from server.");
        return;
      }
      
      // A missing endpoint state is only logged, and the pass continues without updating the name
      // and user.
      final GenericRequestResult response = DTController.getEndpointState();
      if (response != null) {
        PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetEndpointName, response.getKey("Name").toString());
        PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetEndpointUser, response.getKey("User").toString());
      } else {
        logger.error("Error loading endpoint state from server.");
      }
      
      // check if AndroidJobResults need to be transferred
      if (MessageQueueHandler.getInstance(context).isTransferNecessary()) {
        final UniversalJobDataTransferController.JobResultTransferStatus result = MessageQueueController.getInstance(context).transferProtoAndroidJobResults();
        // Pending job results block new jobs. If transmission fails, the pass returns before
        // getJob and leaves the results for a later retry.
        if (result == UniversalJobDataTransferController.JobResultTransferStatus.TRANSMISSION_FAILED) {
          logger.warn("There are pending AndroidJobResult objects in the database, there will no new job executed" +
              " until they are transmitted. An automatic transmission retry will occur soon.");
          return;
        } 
        else {
          // The repeating result-transfer alarm stops only when the queued messages also go
          // through.
          if (MessageQueueController.getInstance(context).transferMessages(null, true, null, null)) {
            new AlarmManagerControl().stopResultTransferRepeating(context);
          }
        }
      }
      
      job = DTController.getJob();
      
      // A job with null steps is treated the same as no job.
      if (job == null || job.getJobSteps() == null) {
        
        // failures while showing the toast are ignored
        try {
          if (context != null && showToast) {
            // A Toast has to be shown on the UI thread, so it is posted to the main looper rather
            // than made on this worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(context, R.string.job_sync_no_jobs_ready_for_execution, Toast.LENGTH_LONG).show();
              }
            });
          }
        } catch (final Exception ignored) {
        }
      }
      else {
        final CentralJobStepController controller = new CentralJobStepController(context);
        controller.executeJobSteps(context, job);
        
        GenericCertificateCache.getInstance().clear(); //cached certificates are cleared after every executed job
      }
    } catch (final SecurityException se) {
      // SecurityException is caught separately only to send the server a more specific message.
      this.handleJobExecutionException(job, se, "User probably revoked permissions: " + se.getMessage());
    } catch (final Exception e) {
      this.handleJobExecutionException(job, e, "An unexpected error has occurred. Please analyze agent log for further details.");
    }
  }
  
  /**
   * Reports a failure to the server only if a job with steps had already been fetched. Failures
   * before that point are only logged.
   */
  private void handleJobExecutionException(final JobInstanceAndroid job, final Exception e, final String message) {
    logger.error("Did not finish execution. Exception follows...");
    logger.error(HelperUtils.getStackTraceAsString(e));
    if (job != null && job.getJobSteps() != null) {
      // Sends the failure as this job's result with ErrorCode.UnsupportedOperation and the given
      // message.
      MessageQueueController.getInstance(context).transferMessages(job.getJobId(), false, "",
          new AndroidJobstepResult(ErrorCode.UnsupportedOperation, message));
    }
  }
  
  private void executionCaseMsgResend() {
    logger.info("Beginning with transfer of enqueued Execution-Results.");
    
    // Returns early only when the transfer fails and AdvancedTimerService is not in use. In every
    // other case the repeating transfer alarm is stopped.
    if (!MessageQueueController.getInstance(context).transferMessages(null, false, null, null)
        && !AdvancedTimerService.isAlreadyInUse()) {
      logger.info("Could not transfer message queue. Retry will start with next sent event.");
      return;
    }
    logger.info("Execution-Results were successfully transferred. Service will be stopped.");
    new AlarmManagerControl().stopResultTransferRepeating(context);
  }
  
  /**
   * unlock throws IllegalMonitorStateException if this thread does not hold the lock. Such errors
   * are logged rather than thrown.
   */
  private static void releaseLock() {
    try {
      logger.info("Trying to release JobExecutorsThread lock.");
      lock.unlock();
      logger.info("JobExecutorThread successfully released.");
    } catch (final Exception e) {
      logger.error(String.format("An error occurred during jobexecutor release:%s", HelperUtils.getStackTraceAsString(e)));
    }
  }
  
  private void acquireWakeLock(final Context context) {
    logger.info("acquiring wakelock during execution of job");
    final PowerManager pm = (PowerManager)context
      .getSystemService(Context.POWER_SERVICE);
    // A partial wake lock keeps the CPU running while the screen may be off. It has no timeout, so
    // releaseWakeLock must free it.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
      "baraLOCK");
    wakeLock.acquire();
  }
  
  private void releaseWakeLock() {
    // A lock that is no longer held is only logged.
    if (wakeLock.isHeld()) {
      try {
        wakeLock.release();
        logger.info("job execution wakelock released");
      } catch (final Exception e) {
        logger.error("wakelock cannot be released", HelperUtils.getStackTraceAsString(e));
      }
    } else {
      logger.info("job execution wakelock was already released");
    }
  }
}
