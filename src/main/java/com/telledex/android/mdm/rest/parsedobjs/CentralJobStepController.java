/*
 * Runs the steps of one job in list order and hands each step to a processor chosen by its runtime
 * type. Failures are queued through MessageQueueController, and a shared flag then makes every
 * later step be skipped. A configuration step gets extra work only when it is the last step in the
 * list. That work installs cached certificates that are not yet linked, and on Knox devices
 * without ELM it sends the queued Samsung messages for the whole job. When the job ends, any
 * queued results are sent right away or handed to a repeating alarm.
 */
package com.telledex.android.mdm.rest.parsedobjs;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.telledex.android.mdm.controller.AbstractCertificateController;
import com.telledex.android.mdm.controller.ElmCertificateController;
import com.telledex.android.mdm.controller.KnoxCertificateController;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.ProfileUninstallController;
import com.telledex.android.mdm.controller.StandardCertificateController;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungResult;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AdvancedTimerService;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.telledex.android.mdm.persistence.MessageQueueController;
import com.telledex.android.mdm.persistence.MessageQueueHandler;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepDirectTask;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationHandling;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepInventory;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepProfileUninstall;
import com.telledex.android.mdm.rest.parsedobjs.maincontroller.ApplicationHandlingProcessor;
import com.telledex.android.mdm.rest.parsedobjs.maincontroller.ConfProcessor;
import com.telledex.android.mdm.rest.parsedobjs.maincontroller.DirectTaskProcessor;
import com.telledex.android.mdm.rest.parsedobjs.maincontroller.InvProcessor;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.GenericCertificateCache;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralJobStepController {

    private static Logger logger = LoggerFactory.getLogger(CentralJobStepController.class);

    /**
     * On a Knox device with the extension present, the Samsung handler is reset and started here.
     * Its message queue therefore exists before any configuration step adds to it. The
     * constructing thread is blocked for about one second.
     */
    public CentralJobStepController(Context ctx){
        if(HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(ctx))
            initializeSamsungCommunicationHandler(ctx);
    }

    public void executeJobSteps(Context ctx, JobInstanceAndroid job){

        // Once set, the flag stays true for the rest of the loop, and no further results are
        // queued for later steps.
        boolean exception = false;

        List<JobStepInstanceAndroid> jobsteps = job.getJobSteps();
        // Each processor is created once per job and shared by all steps of its type.
        ConfProcessor confProcessor = new ConfProcessor(ctx);
        InvProcessor invProcessor = new InvProcessor(ctx);
        ApplicationHandlingProcessor appProcessor = new ApplicationHandlingProcessor(ctx);
        DirectTaskProcessor directTaskProcessor = new DirectTaskProcessor(ctx);

        logger.info("Beginning with job (GUID=" + job.getJobId()+ ") execution...");
        if (jobsteps!= null && jobsteps.size() > 0) {
            for (JobStepInstanceAndroid jobStep : jobsteps) {
                // The flag is checked here too, so after the first failure each remaining step
                // takes this branch and is logged with the same message.
                if (jobStep == null || exception){
                    exception = true;
                    logger.error("A job with an invalid jobstep was tried to be executed. Aborting job execution.");
                    continue;
                }

                // Keeps only the simple class name: a.b.JobstepWifiConfiguration gives
                // JobstepWifiConfiguration. With no dot, lastIndexOf returns -1 and the whole name
                // is kept.
                String shortClassPropertyName = jobStep.getClass().getName();
                int lastIndex = shortClassPropertyName.lastIndexOf(".");
                shortClassPropertyName = shortClassPropertyName.substring(lastIndex + 1);
                logger.info("Starting with jobstep: "+ shortClassPropertyName + " JobStepGUID: "+ jobStep.JobStepId);

                if (jobStep instanceof JobstepConfiguration) {
                    // A non-null result means the configuration failed. It is queued as a failure
                    // and the flag stops the remaining steps.
                    AndroidJobstepResult exceptionToTransfer = confProcessor.processConfiguration(ctx, (JobstepConfiguration) jobStep, job.getJobId());
                    if (exceptionToTransfer != null) {
                        exception = true;
                        MessageQueueController.getInstance(ctx).transferMessages(job.getJobId(),false,jobStep.JobStepId,exceptionToTransfer);
                    }
                    else if(jobsteps.indexOf(jobStep) == jobsteps.size() -1) {
                        // The wrap-up from here on runs only for the last step in the list, so a
                        // successful configuration step in the middle queues no result of its own
                        // in this method. indexOf compares with equals, so the first equal element
                        // decides the position. Certificates cached during the job that no
                        // configuration claimed are installed here in one batch.
                        ArrayList<CertificateWithPW> certListNotLinked = GenericCertificateCache.getInstance().getNotLinkedCertificates();

                        if(!certListNotLinked.isEmpty()){

                            AbstractCertificateController certController = getSpecificCertificateController(ctx);
                            exceptionToTransfer = certController.installCertificate(ctx, certListNotLinked);

                            // A certificate result is sent with its own success flag. The early
                            // return also skips the Knox handling and the final transfer below,
                            // so the result transfer is started here.
                            if(exceptionToTransfer != null) {
                                MessageQueueController.getInstance(ctx).transferMessages(job.getJobId(), exceptionToTransfer.isSuccess(), jobStep.JobStepId, exceptionToTransfer);
                                if(MessageQueueHandler.getInstance(ctx).getQueuedObjects().size() > 0)
                                    startTransferPoll(ctx);
                                return;
                            }
                        }
                        // Only Knox devices without ELM support go through the Samsung handler.
                        // The whole step list is passed along so one send covers every step.
                        if(HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(ctx) && !HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
                            if(!SamsungCommunicationHandler.getInstance(ctx).isMessageQueueEmpty()) {
                                // The send happens only when the handler holds messages; with an
                                // empty queue the step counts as successful. After a successful
                                // send, a profile-uninstall step also has its stored security
                                // entries removed.
                                exceptionToTransfer = handleKnoxCommunication(ctx, jobsteps);
                                if(exceptionToTransfer != null) {
                                    exception = true;
                                    MessageQueueController.getInstance(ctx).transferMessages(job.getJobId(),false,jobStep.JobStepId,exceptionToTransfer);
                                }
                                else if(jobStep instanceof JobstepProfileUninstall)
                                    removeSecurityProfileFromBmaDBIfKnoxWasUsed(ctx, jobStep);
                            }
                        }
                        // Reached only when neither the certificate install nor the Knox send
                        // returned a result. The result is therefore null here and the step is
                        // queued as successful.
                        if(!exception)
                            MessageQueueController.getInstance(ctx).transferMessages(job.getJobId(), exceptionToTransfer == null || exceptionToTransfer.isSuccess(), jobStep.JobStepId, exceptionToTransfer);
                        logger.info(String.format("Finished jobstep execution of jobstep {%s}", jobStep.JobStepId));
                    }
                }
                else if (jobStep instanceof JobstepInventory) {
                    // Inventory, direct-task and application steps report only a boolean. A false
                    // return sets the flag, and no result is queued for them in this method.
                    exception = !invProcessor.processInventory((JobstepInventory) jobStep, job.getJobId());
                    if(!exception)
                        logger.info(String.format("Finished jobstep execution of jobstep {%s}", jobStep.JobStepId));
                } else if (jobStep instanceof JobstepDirectTask) {
                    exception = !directTaskProcessor.processDirectTask((JobstepDirectTask) jobStep, job.getJobId());
                    if(!exception)
                        logger.info(String.format("Finished jobstep execution of jobstep {%s}", jobStep.JobStepId));
                } else if (jobStep instanceof JobstepApplicationHandling) {
                    exception = !appProcessor.processApplicationHandlingJobstep((JobstepApplicationHandling) jobStep, job.getJobId());
                    if(!exception)
                        logger.info(String.format("Finished jobstep execution of jobstep {%s}", jobStep.JobStepId));
                } else {
                    exception = true;
                    // An unrecognised step type queues an UnknownJobstep failure and stops the
                    // rest of the job.
                    MessageQueueController.getInstance(ctx).transferMessages(job.getJobId(), false, jobStep.JobStepId, new AndroidJobstepResult(ErrorCode.UnknownJobstep, ""));
                    logger.warn("An attempt was made to execute an unknown jobstep on an android device. Please update the agent!");
                }
            }
        } else {
            // A null or empty step list yields a single NoJobSteps failure with an empty step id.
            MessageQueueController.getInstance(ctx).transferMessages(job.getJobId(), false, "", new AndroidJobstepResult(ErrorCode.NoJobSteps, ""));
            logger.info("Job has no jobsteps");
        }
        logger.info("Finished job execution");
        logger.info("Beginning with transfer of jobs execution result");
        // Runs after every path except the certificate early return, which starts the same
        // transfer itself.
        if(MessageQueueHandler.getInstance(ctx).getQueuedObjects().size() > 0)
            startTransferPoll(ctx);
    }

    /**
     * ELM support is checked first, so an ELM device gets the ELM controller even when the
     * extension is installed. Any device that is neither ELM nor Knox with the extension gets the
     * standard controller, and the result is never null.
     */
    @NonNull
    private AbstractCertificateController getSpecificCertificateController(Context ctx) {
        AbstractCertificateController certController;
        if(HelperUtils.isSamsungKnoxDeviceWithELMSupport())
            certController = new ElmCertificateController();
        else if(HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(ctx))
            certController = new KnoxCertificateController();
        else
            certController = new StandardCertificateController();
        return certController;
    }

    /**
     * If the timer service is already running, it delivers the queue and nothing is sent here.
     * Otherwise transferMessages with all-null arguments flushes the queue, and a partial transfer
     * starts a repeating alarm to retry later.
     */
    private void startTransferPoll(Context ctx) {
        logger.info("Trying to transmit JobExecution Results...");
        if(!AdvancedTimerService.isAlreadyInUse()) {
            MessageQueueController messageQueueController = MessageQueueController.getInstance(ctx);
            logger.info("Beginning with transfer of jobs execution result");
            boolean allMessagesTransfered = messageQueueController.transferMessages(null, false,null,null);
            if (!allMessagesTransfered) {
                new AlarmManagerControl().startResultTransferRepeating(ctx);
            }
        } else {
            logger.info("Polling already enabled, Polling-Controller is used for transfer!");
        }
    }

    /**
     * Looper.prepare throws if the calling thread already has a Looper, so this needs a thread
     * without one. killInstance drops any earlier handler before getInstance builds a fresh one.
     * The one-second sleep gives the new instance time to set up before the first message, and an
     * interrupt only ends the wait early. The first queued code requests the ELM license status.
     */
    private void initializeSamsungCommunicationHandler(Context ctx) {
        Looper.prepare();
        SamsungCommunicationHandler.killInstance();
        SamsungCommunicationHandler.getInstance(ctx);
        try {
            Thread.sleep(1000,0); //wait for instance creation
        } catch (InterruptedException e) {}
        SamsungCommunicationHandler.getInstance(ctx).addMessage(CommunicationCode.GetELMlicenseStatus, null); //start communication
    }

    /**
     * The caller must pass a JobstepProfileUninstall, or the casts throw. Each matching key
     * deletes its entries and shows the password-not-needed dialog. A profile stored under both
     * the id and the identifier therefore shows the dialog twice.
     */
    private void removeSecurityProfileFromBmaDBIfKnoxWasUsed(Context ctx, JobStepInstanceAndroid jobStep) {
        PreferenceEdit preferenceEdit = PreferenceEdit.getInstance(ctx);
        //Check for both the profile id and the profile identifier
        if(preferenceEdit.checkHasEntry(((JobstepProfileUninstall)jobStep).getProfileId(), "Security")) {
            PreferenceEdit.getInstance(ctx).setSetting(PreferenceEdit.PrefenceCommands.DeleteProfileEntries,new String[]{((JobstepProfileUninstall)jobStep).getProfileId(), "Security"});
            final ProfileUninstallController uninstallController = new ProfileUninstallController(ctx, ((JobstepProfileUninstall)jobStep).getProfileId(), ((JobstepProfileUninstall)jobStep).getProfileIdentifier());
            uninstallController.showPasswordNotNeededDialog();
        }
        if(PreferenceEdit.getInstance(ctx).checkHasEntry(((JobstepProfileUninstall)jobStep).getProfileIdentifier(), "Security")) {
            PreferenceEdit.getInstance(ctx).setSetting(PreferenceEdit.PrefenceCommands.DeleteProfileEntries,new String[]{((JobstepProfileUninstall)jobStep).getProfileIdentifier(), "Security"});
            final ProfileUninstallController uninstallController = new ProfileUninstallController(ctx, ((JobstepProfileUninstall)jobStep).getProfileId(), ((JobstepProfileUninstall)jobStep).getProfileIdentifier());
            uninstallController.showPasswordNotNeededDialog();
        }
    }

    /**
     * Returns null on success. A handler that cannot communicate yields SamsungCommunicationError.
     * A failed send becomes MultipleJobstepExecutionFailed carrying the handler's error text,
     * since one send covers all the steps.
     */
    private AndroidJobstepResult handleKnoxCommunication(Context ctx, List<JobStepInstanceAndroid> jobsteps) {
        if(!SamsungCommunicationHandler.getInstance(ctx).canCommunicate()) {
            return new AndroidJobstepResult(ErrorCode.SamsungCommunicationError,"Fatal agent communication error");
        }
        SamsungResult samsungTransferResult = SamsungCommunicationHandler.getInstance(ctx).startSendingMessages(jobsteps);
        if(!samsungTransferResult.getSuccess()) {
            AndroidJobstepResult result = new AndroidJobstepResult();
            result.setDetailedError(samsungTransferResult.getErrorMessage());
            result.setErrorCodeForStep(ErrorCode.MultipleJobstepExecutionFailed);
            return result;
        }
        else
            return null;
    }
}
