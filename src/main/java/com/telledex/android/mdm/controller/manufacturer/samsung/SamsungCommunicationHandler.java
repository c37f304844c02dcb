package com.telledex.android.mdm.controller.manufacturer.samsung;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.JobStepInstanceAndroid;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepRestrictionConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepSecurityConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepProfileUninstall;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.AppMgmtListInventoryResult;
import com.telledex.android.sharedlib.SharedCertificateHelper;
import com.telledex.android.sharedlib.exceptions.CertificateNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telledex.android.sharedlib.CommunicationCode.*;

/**
 * Implementation of a Handler to deal with Samsung functionality
 * Uses the samsung extension
 *
 */
public class SamsungCommunicationHandler extends Handler implements ServiceConnection {

	/**
	 * Only one request is outstanding at a time. handleNextMessage sends the queue head, and the
	 * next send happens only from handleMessage once a reply arrives. Without a reply the run ends
	 * only through the ELM timer or not at all.
	 */
	private CommunicationCode handlerReply = null;

	private static Logger logger = LoggerFactory
            .getLogger(SamsungCommunicationHandler.class);

	private List<JobStepInstanceAndroid> jobSteps;

	@SuppressLint("StaticFieldLeak")
	private static SamsungCommunicationHandler instance;

	private Context context;

	private LinkedList<Message> messages = new LinkedList<>();
	private Messenger messengerExtension;
	private Timer timer = null;
	private static int retries;
	private SamsungResult resultContainer = new SamsungResult();
	private boolean loop;

	/**
	 * Private constructor for a singleton. Builds a new SamsungCommunicationHandler
	 *
	 * @param context
	 *            Context
	 */
	private SamsungCommunicationHandler(Context context) {
		this.context = context;
		try {
			Intent i = new Intent();
			i.setClassName("com.telledex.android.mdm.samsung",
					"com.telledex.android.mdm.samsung.SamsungExtensionControl");
			// Binding is asynchronous, so canCommunicate() stays false until onServiceConnected
			// runs. A failure here is recorded in resultContainer, which is later returned by
			// startSendingMessages.
			context.bindService(i, this, Context.BIND_AUTO_CREATE);
		}
		catch (Exception ex) {
			resultContainer.setFailed();
			resultContainer.addErrorMessage(String.format("%s %s",context
					.getString(R.string.errorSamsungCommunicationFailure), ex.getMessage()));
		}

	}

	public boolean canCommunicate() {
		return messengerExtension != null;
	}

	/**
	 * Returns the singleton insteance
	 *
	 * @param context
	 *            Context
	 * @return SamsungCommunicationHandler
	 */
	public static SamsungCommunicationHandler getInstance(Context context) {
		if (instance == null) {
			// Only the application context is held, so the static instance does not keep an
			// Activity alive. Binding starts in the constructor, on first use.
			instance = new SamsungCommunicationHandler(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 *
	 * @return CommunicationCode which is set after the last handled message
	 */
	public CommunicationCode getHandlerReply() {

		return handlerReply;
	}

	public SamsungResult startSendingMessages(
			List<JobStepInstanceAndroid> jobSteps) {
		return startSendingMessages(jobSteps, true);
	}

	/**
	 *
	 * @param jobSteps All jobsteps which needs to be executed
	 * @param loop If the looper of this Handler should be started
	 * @return SamsungResult
	 */
	public SamsungResult startSendingMessages(List<JobStepInstanceAndroid> jobSteps, boolean loop) {
		logger.debug("startSendingMessages() Count jobSteps " + ((jobSteps != null)? jobSteps.size() : "null"));
		this.loop = loop;
		this.jobSteps = jobSteps;
		// retries is static and is reset only here, not in killInstance.
		retries = 0;
		handleNextMessage();

		// Looper.loop() blocks this thread until some branch of handleMessage or the timer calls
		// getLooper().quit(). The handler was created with the no-argument Handler constructor, so
		// with loop true this must run on the thread that first called getInstance, and that
		// looper must not already be running.
		if(this.loop)
			Looper.loop();

		// Cancelling here ensures a pending ELM timeout cannot fire after the run has returned.
		if (timer != null)
			timer.cancel();

		// The same container instance is returned by every run. Nothing in this class resets it,
		// so failures and messages from earlier runs remain.
		return resultContainer;

	}

	public void addMessage(CommunicationCode code, Serializable additionalData) {
		// The message targets this handler, with the code as what and additionalData as obj.
		// Encryption data is added only when it is sent.
		messages.add(Message.obtain(SamsungCommunicationHandler.this, code.getIntValue(), additionalData));
		logger.info("##SamsgExt## Message added to message queue: " + code);
	}

	private void handleNextMessage() {
		if (messages.peek() != null) {
			Message msg = messages.removeFirst();
			logger.debug("handleNextMessage()");

			if (HelperUtils.isSamsungExtensionAdminActive(this.context)) {

						logger.info("##SamsgExt## Sending message to samsung extension. waiting until response received...");

				try {
					SharedCertificateHelper.addEncryptedDataToMessage(msg,
							this.context);
					executeSend(msg);
				} catch (CertificateNotFoundException ex) {
					retries++;
					// The message goes back to the head so it is re-sent first, once the
					// certificate reply (PublicCertificateSent) has been stored and handleMessage
					// calls handleNextMessage again.
					messages.addFirst(msg);
					// The certificate request is sent without encrypted data, since the missing
					// certificate is what encryption needs.
					Message m = Message.obtain(SamsungCommunicationHandler.this, CommunicationCode.GetPublicCertificate.getIntValue());
					logger.info("##SamsgExt## Error while encrypting message: " + ex.getMessage());
					executeSend(m);
				}
			} else {
				retries++;
				// As with the certificate case, the message waits at the head. The activator
				// service replies AdminActivated or AdminRefused through the Messenger below, and
				// only AdminActivated resumes sending.
				messages.addFirst(msg);

				Intent i = new Intent();
				logger.info("Sending Admin activation message to samsung extension. waiting until response received...");
				i.setClassName("com.telledex.android.mdm.samsung",
						"com.telledex.android.mdm.samsung.DeviceAdminActivatorService");
				// Replies through this Messenger go through sendMessageAtTime and are checked like
				// all others.
				Messenger mes = new Messenger(SamsungCommunicationHandler.this);
				i.putExtra("Messenger", mes);

				context.startService(i);
			}
		}
		else {
			logger.info("##SamsgExt## no more messages in queue!");
		}
	}

	private JobstepConfiguration getJobStepForEntryId(
			String profileEntryId) {

		// Steps other than configuration steps are skipped. jobSteps must be set, and a
		// configuration step whose profile entry id is null throws here.
		for (JobStepInstanceAndroid j : jobSteps) {
			if (!(j instanceof JobstepConfiguration)) continue;
			JobstepConfiguration js = (JobstepConfiguration) j;

			if (js.getProfileEntryId().equals(profileEntryId)) {
				return js;
			}
		}

		return null;
	}

	private <T extends JobstepConfiguration> JobstepConfiguration getJobStepForType(
			Class<T> clazz) {

		for (JobStepInstanceAndroid j : jobSteps) {
			if (!(j instanceof JobstepConfiguration)) continue;
			JobstepConfiguration js = (JobstepConfiguration) j;

			// The class must match exactly; subclasses are not matched. The first match wins and
			// null means none is present.
			if (js.getClass().equals(clazz)) {
				return js;
			}
		}

		return null;
	}

	@Override
	public void handleMessage(Message msg) {
		logger.info("##SamsgExt## Received response from samsung extension. Proceeding with message...");

		//only try to send commands to samsung extension 3 times.
		if (retries <= 2) {
			boolean mayContinue = false;

			// First retrieve the profile entry-id if the profile is contained in the message (Samsung Extension => app)
			String profEntryId = msg.getData().getString("profileEntryId");
			// Assign the recieved message code to the CommunicationHandler
			handlerReply = CommunicationCode.valueOf(msg.what);
			String additionalMessage = msg.getData().getString("AdditionalMessage");

			if (additionalMessage != null)
				logger.info(String.format("##SamsgExt## (%s) SamsungCommunicationHandler received: %s", handlerReply, additionalMessage));

			byte[] data = msg.getData().getByteArray("Data");

			// case: certificate-handshake
			if (data != null && data.length > 0
					&& handlerReply == PublicCertificateSent) {
				mayContinue = storeReceivedCertificateAndHandleMessage(data);
			}
			// case ELM license status OK
			else if (handlerReply == ELMlicenseStatusOK) {
				// Samsung reported that the ELM license is ok. Continue with tasks
				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: ELM license status valid");

			} else if (handlerReply == ELMlicenseStatusINVALID) {
				logger.info("##SamsgExt## SamsungExtension responded: ELM license status INVALID");
				// Samsung reported that the ELM license is not yet valid.
				// Call bms API to get ELM license request
				String elmKey = ((new DataTransferController(this.context)).getELMKey());
				if (elmKey != null) {
					// The literal "404" means no key is available. mayContinue is still set, so
					// the remaining queued messages are sent without a license activation.
					if (elmKey.equals("404")){
						logger.info("##SamsgExt## No ELM key received from bms. The bms version < 2015R2 and no ELM license activation is possbile or there is a communication problem");
					} else {

						//Use configureLicense command with ELM key to activate new license
						Message m = Message.obtain(SamsungCommunicationHandler.this,
								CommunicationCode.ELMKey.getIntValue(), elmKey);

						logger.info("##SamsgExt## ELM Key received from bms. length: " + elmKey.length());
						// addFirst puts the key ahead of all queued messages, and since
						// mayContinue is true it is sent immediately. The reply must be
						// ELMLicenseActivationSuccessful or ELMLicenseActivationFailed, which
						// cancel the timer set below.
						messages.addFirst(m);
						// the response reporting the success (or failure) of adding the
						// ELM license key is awaited with a timeout
						setTimer();
					}
					mayContinue = true;
				} else {
					mayContinue = false;
					resultContainer.setFailed();
					resultContainer.addErrorMessage(this.context
							.getString(R.string.error_noELMKeyReceived)
							+ (additionalMessage == null ? "" : " " + additionalMessage));
					logger.info("##SamsgExt## No ELM Key received from bms.");
				}
			} else if (handlerReply == ELMLicenseActivationSuccessful) {

				if (timer != null) {
					timer.cancel();
					timer = null;
				}

				mayContinue = true;
				logger.info("##SamsgExt## ELM Key activation successful.");
			} else if (handlerReply == ELMLicenseActivationFailed) {

				if (timer != null) {
					timer.cancel();
					timer = null;
				}

				// mayContinue stays false, so the run stops after this reply.
				resultContainer.setFailed();
				resultContainer.addErrorMessage(this.context
						.getString(R.string.error_ELMLicenseActivationFailed)
						+ (additionalMessage == null ? "" : " " + additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: ELM license activation failed.");

			} else if (handlerReply == InstallationCertificateSuccessful) {
				// Certificate successfully installed, proceed with handler


				Bundle b = msg.getData();

				if (b != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> certs = (HashMap<String, String>) b.getSerializable("instlaledCertificates");

					if (certs != null) {
						for (Map.Entry<String, String> cert : certs.entrySet()) {
							PreferenceEdit.getInstance(context).addCertificate(cert.getKey(), cert.getValue());
						}
					}
				}

				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: Certificate successfully added.");

			} else if (handlerReply == InstallationCertificateFailed) {

				resultContainer.setFailed();
				resultContainer.addErrorMessage((additionalMessage == null ? "" : additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: Installation of certificate failed");

			} else if (handlerReply == DeinstallationCertificateSuccessful) {
				// Certificate successfully removed

				Bundle b = msg.getData();
				if (b != null) {
					String profileIdentifier = (String) b.getSerializable("profileIdentifier");
					PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteCertificates, profileIdentifier);
				}

				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: certificate successfully removed.");
			} else if (handlerReply == DeinstallationCertificateFailed) {
				// Something went wrong deleting the certificate
				// continue with handler

				resultContainer.setFailed();
				resultContainer.addErrorMessage((additionalMessage == null ? "" : additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: Deinstallation of certificate failed");
				mayContinue = true;

			} else if (handlerReply == ExchangeAccountAdded) {
				// Exchangesetting successfully added
				// continue with handler
			    logger.info("##SamsgExt## SamsungExtension responded: exchange account successfully added.");
				if(profEntryId != null){
					// If no job step matches, null is passed on to PreferenceEdit.
					JobstepConfiguration js = getJobStepForEntryId(profEntryId);
					PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.AddProfileEntry, js);
				}else logger.info("ProfileEntryId of exchange entry was emtpy. Seems to be a bMD server < 2014R1. Do not save in history");

				mayContinue = true;
			} else if (handlerReply == ExchangeAccountRemoved) {
				// Exchangesetting successfully removed
				// continue with handler
			    logger.info("##SamsgExt## SamsungExtension responded: exchange account successfully removed.");
				if(profEntryId != null)
					PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry, profEntryId);
				else logger.info("ProfileEntryId of exchange entry was emtpy. Seems to be a bMD server < 2014R1. Do not remove in history");
				mayContinue = true;
			} else if (handlerReply == AdminActivated) {
				logger.info("##SamsgExt## Device-admin successfully activated by user.");
				mayContinue = true; // continue with sending outstanding messages.
			} else if (handlerReply == AdminRefused) {
				// Without an active admin nothing can be sent, so the run stops.
				resultContainer.setFailed();
				resultContainer.addErrorMessage(this.context.getString(R.string.errorSamsungExtensionAdminRefused));
				logger.info("##SamsgExt## SamsungExtension responded: User declined to activate the device administrator");
			} else if (handlerReply == UnableToAddExchangeAccount) {
				// adding exchange setting failed
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context
						.getString(R.string.errorSamsungExchangeAccoutFailure))
						+ (additionalMessage == null ? "" : " "	+ additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: Unable to add exchange account.");
				mayContinue = true;

			} else if (handlerReply == UnableToRemoveExchangeAccount) {
				// removing exchange setting failed
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context
						.getString(R.string.errorSamsungExchangeAccoutRemoveFailure))
						+ (additionalMessage == null ? "" : " " + additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: Unable to remove exchange account.");
				mayContinue = true;

			} else if (handlerReply == NotAuthorized) {
				// alert about not being signed with the authorized certificate
				resultContainer.setFailed();
				// mayContinue stays false; no further messages are sent to an unauthorized
				// extension.
				resultContainer.addErrorMessage((this.context
						.getString(R.string.errorSamsungExtensionNotAuthorized))
						+ (additionalMessage == null ? "" : " " + additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: " + this.context.getString(R.string.errorSamsungExtensionNotAuthorized));

			} else if (handlerReply == UnableToSetRestrictions) {
				// Setting restrictions was not possible
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context
						.getString(R.string.errorSamsungRestrictionsFailure))
						+ (additionalMessage == null ? "" : " "	+ additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: Unable to set restrictions.");
				mayContinue = true;

			} else if (handlerReply == UnableToResetRestrictions) {
				// Resetting restrictions was not possible
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context.getString(R.string.errorSamsungRestrictionsResetFailure))
						+ (additionalMessage == null ? "" : " " + additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: Unable to reset restrictions.");
				mayContinue = true;

			} else if (handlerReply == RestrictionsSuccessfullySet) {
				// Restrictions where successfully set, we can continue with the
				// next step
				JobstepConfiguration js = getJobStepForType(JobstepRestrictionConfiguration.class);
				PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.AddProfileEntry, js);

				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: " + this.context.getString(R.string.samsungRestrictionsSuccessful));

			} else if (handlerReply == RestrictionsSuccessfullyReset) {
				// Restrictions where successfully reset, we can continue with
				// the next step
				// Also delete restrictions from history
				JobstepConfiguration pUnistallProfile = getJobStepForType(JobstepProfileUninstall.class);

				if(pUnistallProfile != null) {
					// Without a profileId the profileIdentifier is used as the history key
					// instead.
					if(pUnistallProfile.getProfileId() == null){
						// The Reset profile is not managed and has no profileId
						PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntries, new String[] {pUnistallProfile.getProfileIdentifier(), "Restrictions"});
					} else {
						// The managed Uninstall Profile has a profileId
						PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntries, new String[] {pUnistallProfile.getProfileId(), "Restrictions"});
					}
				}
				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: " + this.context.getString(R.string.samsungRestrictionsResetSuccessful));
			} else if (handlerReply == UnableToSetSecurityConfiguration) {
				// Setting security configuration was not possible
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context.getString(R.string.errorSamsungSecurityConfigurationFailure)
						+ (additionalMessage == null ? "" : " "	+ additionalMessage)));
				logger.info("##SamsgExt## SamsungExtension responded: Unable to set security configuration.");
				mayContinue = true;
			} else if (handlerReply == UnableToResetSecurityConfiguration) {
				// Resetting security configuration was not possible
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context.getString(R.string.errorSamsungSecurityConfigurationFailure)
						+ (additionalMessage == null ? "" : " "	+ additionalMessage)));
				logger.info("##SamsgExt## SamsungExtension responded: Unable to reset security configuration.");
				mayContinue = true;
			} else if (handlerReply == SecurityConfigurationSuccessfullySet) {
				// Security configuration was successfully set, we can continue
				// with the next step
				JobstepConfiguration js = getJobStepForType(JobstepSecurityConfiguration.class);
				PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.AddProfileEntry, js);
				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: "+ this.context.getString(R.string.samsungSecurityConfigurationSuccessful));
			} else if (handlerReply == SecurityConfigurationSuccessfullyReset) {
				// Security configuration was successfully reset, we can continue
				// with the next step
				JobstepConfiguration pUnistallProfile = getJobStepForType(JobstepProfileUninstall.class);

				if(pUnistallProfile != null){
					if(pUnistallProfile.getProfileId() == null){
						// The Reset profile is not managed and has no profileId
						PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntries, new String[]{pUnistallProfile.getProfileIdentifier(), "Security"});
					} else {
						// The managed Uninstall Profile has a profileId
						PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntries, new String[]{pUnistallProfile.getProfileId(), "Security"});
					}
				}

				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: " + this.context.getString(R.string.samsungSecurityConfigurationSuccessful));
			} else if (handlerReply == UnableToAddVPN) {
				// Adding VPN was not possible
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context.getString(R.string.samsungVPNFailed)
						+ (additionalMessage == null ? "" : " " + additionalMessage)));
				logger.info("##SamsgExt## SamsungExtension responded: Unable to set VPN configuration.");
				mayContinue = true;
			} else if (handlerReply == UnableToRemoveVPN) {
				// Removing VPN was not possible
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context.getString(R.string.samsungVPNRemoveFailed))
						+ (additionalMessage == null ? "" : " " + additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: Unable to remove VPN configuration.");
				mayContinue = true;
			} else if (handlerReply == VPNAdded) {
				// VPN was be successfully added, we can continue with the next
				// step
				JobstepConfiguration js = getJobStepForEntryId(profEntryId);
				// Save profileEntryId in history
				PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.AddProfileEntry, js);

				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: "+ this.context.getString(R.string.samsungVPNSuccessful));
			} else if (handlerReply == VPNDeleted) {
				// VPN was successfully removed, we can continue with the next
				// step

				// Remove profileEntryId from history
				PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.DeleteProfileEntry, profEntryId);

				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: "+ this.context.getString(R.string.samsungVPNRemoveSuccessful));
			} else if (handlerReply == ApplicationOfAppMgmtListSucceeded){
				// Extension reported that the AppMgmtList was successfully installed
				JobstepConfiguration js = getJobStepForEntryId(profEntryId);

				PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.DeleteAppMgmtList, js);

				//Save successful installed Jobstep in history
				PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.AddProfileEntry, js);

				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: AppMgmtList successfully installed");
			} else if (handlerReply == ApplicationOfAppMgmtListFailed) {
				// Extension reported that the AppMgmtList could not get be installed (Failed)
				resultContainer.setFailed();
				resultContainer.addErrorMessage((this.context.getString(R.string.AppMgmtListInstallationFailed)
						+ (additionalMessage == null ? "" : " " + additionalMessage)));
				logger.info("##SamsgExt## SamsungExtension responded: AppMgmtList could NOT be installed");
				mayContinue = true; // continuing with the outstanding messages
			} else if (handlerReply == RemovalOfAppMgmtListFailed) {
				// Removal of AppMgmtList was not possible
				resultContainer.setFailed();
				resultContainer.addErrorMessage(this.context.getString(R.string.samsungAppMgmtListRemovalFailed));
				logger.info("##SamsgExt## SamsungExtension responded: "+ this.context.getString(R.string.samsungAppMgmtListRemovalFailed));
				mayContinue = true;
			} else if (handlerReply == RemovalOfAppMgmtListSucceeded) {
				// Removal of AppMgmtList was successful

				// Remove profileEntryId from history
				PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.DeleteProfileEntry, profEntryId);

				mayContinue = true;
				logger.info("##SamsgExt## SamsungExtension responded: "+ this.context.getString(R.string.samsungAppMgmtListRemovalSucceeded));
			} else if (handlerReply == CommunicationCode.InventoryResult) {
				// save Inventory result
				Bundle b = msg.getData();
				if (b != null) {
					HashMap security = (HashMap) b.getSerializable("security");
					HashMap restriction = (HashMap) b.getSerializable("restriction");
					ArrayList certificates = (ArrayList) b.getSerializable("certificates");
					AppMgmtListInventoryResult appMgmtListEntries = (AppMgmtListInventoryResult) b.getSerializable("appmgmtlistentries");

					if (certificates != null)
						resultContainer.setSafeCertificateInventory(certificates);

					if(appMgmtListEntries != null)
						resultContainer.setAppMgmtListInventoryResult(appMgmtListEntries);

					// Security and restriction inventory are only stored together. If either is
					// missing the run is marked failed, while certificates and app list entries
					// are stored independently.
					if (security != null && restriction != null) {
						resultContainer.setSafeSecurityInventory(security);
						resultContainer.setSafeRestrictionInventory(restriction);
					} else {
						resultContainer.setFailed();
					}
				}
				mayContinue = true;

			} else if (handlerReply == CommunicationCode.UnableToReadSAFEInventoryData) {
				// Reading the SAFE inventory data was not possible
				resultContainer.setFailed();
				resultContainer.addErrorMessage(additionalMessage == null ? "" : additionalMessage);
				logger.info("##SamsgExt## SamsungExtension responded: Unable to read SAFE inventory data. " + (additionalMessage == null ? "" : additionalMessage));
				mayContinue = true;
			} else {
				// Unknown Response from ComponentControl
				// continue with handler
				resultContainer.setFailed();
				resultContainer.addErrorMessage(this.context
						.getString(R.string.errorSamsungExtensionUnknownResponse)
						+ (additionalMessage == null ? "" : additionalMessage));
				logger.info("##SamsgExt## SamsungExtension responded: Unknown Response" + (additionalMessage == null ? "" : additionalMessage));
				mayContinue = true;
			}

			if (mayContinue) {
				// With an empty queue the run is done. Quit only a looper that
				// startSendingMessages started itself.
				if (messages.isEmpty()) {
					if (loop) //do not start looper again if this handler works on an existing looper
						this.getLooper().quit();
				} else {
					handleNextMessage();
				}
				logger.info("##SamsgExt## Quitting samsung specific process, continuing with regular job execution.");
			} else {
				if (loop)
					this.getLooper().quit();
			}
		} else {
			resultContainer.setFailed();
			resultContainer.addErrorMessage("Safe setting could not be added");
			logger.info("##SamsgExt## SamsungExtension responded: Safe setting could not be added (too many tries)");
			if (loop)
				this.getLooper().quit();
		}
		// Handler's default handleMessage does nothing; the call has no effect on the queue.
		super.handleMessage(msg);
	}

	/**
	 * Timer that aborts the processing if no response to the ELM license
	 * activation arrives within a specific time (0.5h).
	 *
	 *
	 */
	private void setTimer() {
		// The previous timer is cancelled so only one timeout is ever pending.
		if (timer != null)
			timer.cancel();

		timer = new Timer();

		TimerTask tt = new TimerTask() {

			@Override
			public void run() {
				// This runs on the Timer's own thread, not the handler's thread, so
				// resultContainer can be changed from two threads. Quitting a Looper from another
				// thread is allowed.
				resultContainer.setFailed();
				resultContainer
						.addErrorMessage(context
								.getString(R.string.error_ELMLicenseActivationFailed)
								+ "No response from Samsung after ELM license activation or user did not accept Samsung terms of use after 30 minutes.");
				logger.info("##SamsgExt## No response from SamsungExtension: after ELM license activation.");
				if(loop)
					SamsungCommunicationHandler.this.getLooper().quit();


			}
		};

		// 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
		long delay = 30 * 60 * 1000L; // 0.5h
		timer.schedule(tt, delay);

	}

	/**
	 * Stores the received certificate by saving the received key store
	 * on the device as "telledexSamsungPublicCert"
	 *
	 * @param data
	 *            The key store data received from the samsung extension
	 * @return success of saving certificate
	 */

	private boolean storeReceivedCertificateAndHandleMessage(byte[] data) {
	    logger.info("##SamsgExt## Trying to install certificate, received from samsung extension");
		boolean endWithErrors = true;

		KeyStore ks;

		try {
			InputStream input = new ByteArrayInputStream(data);

			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// Any failure (unreadable data, wrong password, save error) yields false. The caller
			// then leaves mayContinue false and the run ends.
			ks.load(input, "telledex".toCharArray());

			SharedCertificateHelper.saveKeyStoreToDevice("telledexSamsungPublicCert", ks, this.context);
			logger.info("##SamsgExt## Interapp-Communication certificate successfully installed.");
			endWithErrors = false;

		} catch (Exception ex) {
			logger.info("##SamsgExt## Interapp-Communication certificate was NOT successfully installed. No communication possible.");
		}

		return !endWithErrors;
	}

	/**
	 * @return True if there aren't messages in the queue
	 */
	public boolean isMessageQueueEmpty() {
		return this.messages.isEmpty();
	}

	/**
	 * Every message reaching this handler, including replies from the extension and the one built
	 * in handleNextMessage, passes through here. The sender's uid must match the extension package
	 * signed with either listed certificate. Otherwise false is returned and handleMessage never
	 * sees the message.
	 */
	@Override
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		// Check that the samsung-extension is signed with one of the known
		// certificates

		// Samsung Certificate
		final String SamsungCertificateHash1 = "27196E386B875E76ADF700E7EA84E4C6EEE33DFA";
		// Testing android/samsung/SEAL certificate
		final String SamsungCertificateHash2 = "9CA5170F381919DFE0446FCDAB18B19A143B3163";

		PackageManager pm = this.context.getPackageManager();
		String samsungExtPackageName = "com.telledex.android.mdm.samsung";

		boolean isAuthorized1 = SharedCertificateHelper.ValidateApp(Binder.getCallingUid(), pm,
				samsungExtPackageName, SamsungCertificateHash1);
		boolean isAuthorized2 = SharedCertificateHelper.ValidateApp(Binder.getCallingUid(),
				this.context.getPackageManager(), samsungExtPackageName, SamsungCertificateHash2);

		if (!isAuthorized1 && !isAuthorized2) {
		    logger.error("##SamsgExt## Validating authenticity of samsung-extension: failed");
			return false;
		}

		logger.info("##SamsgExt## Validating authenticity of samsung-extension: succeeded");
		return super.sendMessageAtTime(msg, uptimeMillis);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		logger.debug("onServiceConnected()");

		messengerExtension = new Messenger(service);

		// send ping message to the samsung extension
		Message pingMessage = new Message();
		// The ping carries replyTo so the extension can answer to this handler. Its answer arrives
		// in handleMessage like any other reply.
		pingMessage.what = CommunicationCode.Pong.getIntValue();
		pingMessage.replyTo = new Messenger(this);
		executeSend(pingMessage);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		logger.debug("onServiceDisconnected()");
		// After a disconnect, sends are only logged until a new connection sets the messenger
		// again.
		messengerExtension = null;
	}

	/**
	 * When no connection exists yet (messengerExtension null) or the send fails, the exception is
	 * only logged. The caller gets no signal and no reply will arrive for that message.
	 */
	private void executeSend(Message msg)  {
		try {
			messengerExtension.send(msg);
		} catch (Exception e) {
			logger.error("error while executing send", e);
		}
	}

	public static void killInstance() {
		// The instance is cleared even if unbinding throws, so the next getInstance binds anew.
		if (instance != null) {
			try {
				instance.context.unbindService(instance);
			}
			catch (Exception e) {
				logger.error("Error while trying to unbind service", e);
			}
            finally {
                instance = null;
            }
		}
	}
}
