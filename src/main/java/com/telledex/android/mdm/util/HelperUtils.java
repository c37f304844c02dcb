/*
 * Static helpers for an Android device-management client: connectivity and permission checks,
 * reporting the management state to the server, a full reset before re-enrollment, rebuilding the
 * log appender, activating the ELM licence, and converting app icons to bitmaps and bytes. The
 * only shared state is the static barrier field. activateELMifNecessary creates that barrier,
 * exposes it through getBarrier to a second party, waits on it, and then clears it.
 * resetEverything depends on call order. It reads the stored server URI and port and hands them to
 * changeManagementState before the preferences are wiped. It rebuilds logging only after every
 * other reset step.
 */
package com.telledex.android.mdm.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.telledex.android.mdm.BmaApplication;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.AskEnrollmentActivity;
import com.telledex.android.mdm.controller.APNController;
import com.telledex.android.mdm.controller.AppMgmtListControllerELM;
import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.SamsungCertificateController;
import com.telledex.android.mdm.controller.SamsungEmailController;
import com.telledex.android.mdm.controller.SamsungRestrictionsController;
import com.telledex.android.mdm.controller.SamsungSecurityController;
import com.telledex.android.mdm.controller.SamsungVPNController;
import com.telledex.android.mdm.controller.WiFiController;
import com.telledex.android.mdm.controller.constants.DeviceManufacturer;
import com.telledex.android.mdm.controller.helper.APNControllerHelper;
import com.telledex.android.mdm.controller.manufacturer.htc.HTCExchangeHelper;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.execution.JobExecutor;
import com.telledex.android.mdm.loggerextension.ExtendedRollingFileAppender;
import com.telledex.android.mdm.loggerextension.ProcessDependingFixedWindowPolicy;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.telledex.android.mdm.notification.pushnotification.FirebaseCloudMessagingServices;
import com.telledex.android.mdm.persistence.SQLiteDBHelper;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.EndpointManagementState;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.security.KeyStoreHelper;
import com.telledex.android.mdm.services.ServiceControlWrapper;
import com.telledex.android.mdm.util.enums.ELMActivationResult;
import com.telledex.android.sharedlib.CommunicationCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;

/**
 * Has only static members and is never instantiated here. The logger and the barrier are the only
 * state kept across calls.
 */
public class HelperUtils{

	private static final String TAG = HelperUtils.class.getName();
	/**
	 * The cast to the logback Logger only works while SLF4J is bound to logback-classic. Otherwise
	 * class loading fails with a ClassCastException.
	 */
	private static Logger logger = (Logger) LoggerFactory.getLogger(HelperUtils.class);
	/**
	 * The runtime permissions that hasPermissions requires. getPermissions returns this same array
	 * instance, so a caller that changes its elements changes what hasPermissions checks.
	 */
	private static String[] permissions = {
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CAMERA
	};
	/**
	 * Null except while activateELMifNecessary is waiting for the licence result. It is volatile
	 * so that the other thread reading it through getBarrier sees the current instance.
	 */
	private static volatile CyclicBarrier barrier;
	public static final String copySucceeded = "cpySccss";


	public static String[] getPermissions() {
		return permissions;
	}


	/**
	 * Returns false when the preference has never been written.
	 */
	public static boolean isExtendedLoggingEnabled(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("key_enable_extended_logging", false);
	}

	/**
	 * getActiveNetworkInfo returns null when there is no default network, which counts as offline.
	 * A connection that is still being set up counts as online.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Below API 23 permissions are granted at install time, so it returns true without checking.
	 * From API 23 it returns false at the first permission in the list that is not granted.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean hasPermissions(Context context) {
		int res;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String perms : getPermissions()) {
				res = ActivityCompat.checkSelfPermission(context, perms);
				if (res != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Character.isDigit also accepts non-ASCII Unicode digits. An empty string returns true, and
	 * "12a" returns false at index 2. A null argument throws a NullPointerException.
	 */
	public static boolean isDigitOnly(String serverES) {
		char[] serverESchar = serverES.toCharArray();

		for (int i = 0; i < serverES.length(); i++) {
			if (!Character.isDigit(serverESchar[i])) {
				return false;
			}
		}
		return true;

	}

	/**
	 * Returns the stack trace of an exception as a string.
	 *
	 * @param ex The exception
	 * @return The stack trace as string
	 */
	public static String getStackTraceAsString(Exception ex) {
		return StackTraceUtility.getStackTraceAsString(ex);
	}


	/**
	 * Sends a change management request to the server, either blocking with retries or in a separate thread.
	 * If the blocking request fails, polling and result transfer are stopped.
	 *
	 * @param context
	 * @param state
	 * @param nonBlockingRequest
	 * @param serverUri
	 * @param serverPort
	 * @return State
	 */
	public static boolean changeManagementState(final Context context, final EndpointManagementState state, boolean nonBlockingRequest, final String serverUri, final int serverPort) {

		// In blocking mode the result is true only when the retry helper succeeded. In
		// non-blocking mode it is always true, because the real outcome is decided later on the
		// worker thread.
		boolean success = false;

		if (!nonBlockingRequest) {
			// The loop body always returns, so this acts as a single check. The retry helper makes
			// three attempts and sleeps 10 s after each failure, so a failing call blocks for
			// about 30 s before this branch runs.
			while (!HelperUtils.changeManagementStateRetryFunction(context, state)) {
				logger.error("Change management state failed 3 times. Please inform your administration.");

				// After the failed state change, both polling and the repeating result transfer
				// are switched off.
				AlarmManagerControl atc = new AlarmManagerControl();
				atc.ControlPollingManager(false, context);
				atc.stopResultTransferRepeating(context);

				return success;
			}
			// Polling is restarted only when isATSstartable allows it. Otherwise the alarms are
			// left as they are.
			if (isATSstartable(context)) {
				AlarmManagerControl atc = new AlarmManagerControl();
				atc.ControlPollingManager(true, context);
			}
			success = true;
		} else {
			changeManagedStateWithOwnThread(context, state, serverUri, serverPort);
			success = true;
		}
		return success;
	}

	/**
	 * Unmanaged requests use the URI and port passed in by the caller. resetEverything captures
	 * these before wiping the preferences, and this thread may run after that wipe. All other
	 * states go through the retry helper with its three attempts.
	 */
	private static void changeManagedStateWithOwnThread(final Context context, final EndpointManagementState state, final String serverUri, final int serverPort) {

		Thread thr = new Thread("change management state") {
			@Override
			public void run() {
				logger.info("changeManagementState Thread started");
				// Switches on the enum, so a null state throws inside the worker thread, not in
				// the caller.
				switch (state) {
					case Unmanaged:
							final DataTransferController dataController = new DataTransferController(context);
							dataController.changeManagementState(state, serverUri, serverPort);
						break;
					case Managed:
					default:
						HelperUtils.changeManagementStateRetryFunction(context, state);
						break;
				}

				logger.info("changeManagementState Thread finished");
			}
		};
		thr.start();
	}


	/**
	 * Trace with every attempt failing: retries goes 3 to 2, then sleep; 2 to 1, then sleep; 1 to
	 * 0, then sleep, and the loop exits with false. A success on any attempt sets retries to 0 and
	 * returns true at once, with no sleep.
	 */
	private static boolean changeManagementStateRetryFunction(final Context context, final EndpointManagementState state) {

		final int maximumStateChangeRetries = 3;
		int retries = maximumStateChangeRetries;
		boolean success = false;

		do {
			final DataTransferController dataController = new DataTransferController(context);
			// Passes no explicit server (null, -1), unlike the Unmanaged path in
			// changeManagedStateWithOwnThread, which passes the captured URI and port.
			success = dataController.changeManagementState(state, null, -1);

			retries--;
			if (success) {
				retries = 0;
			} else {
				try {
					logger.error("changeManagementState failed, retry is made in 10 sec.");
					// An interrupt is only logged. The interrupt flag is not restored and the next
					// attempt still runs.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					logger.error("An InterruptedException occured, while pausing change management retry thread.Exception follows...");
					logger.error(e.getMessage());
				}
			}
		}
		while (retries > 0 && success == false);

		return success;
	}


	/**
	 * Non-null only between barrier creation and its reset in activateELMifNecessary. The party
	 * that sees it must call await so the waiting thread is released before the three-minute
	 * timeout.
	 */
	public static CyclicBarrier getBarrier() {
		return barrier;
	}

	/**
	 * Discards any existing communication handler and gets a fresh one for this context. It queues
	 * ResetRestrictions, then polls canCommunicate at most five times with 50 ms sleeps, about 250
	 * ms in total. It sends only if the link came up. Every exception is logged and swallowed.
	 */
	public static void resetKnoxExtensionRestriction(Context context) {
		try {
			if (isSamsungKnoxDeviceAndExtensionInstalled(context)) {
				logger.info("Trying to reset restrictions settings on Samsung Knox Extension before applying new restrictions job step.");
				SamsungCommunicationHandler.killInstance();
				int extensionRetry = 5;
				SamsungCommunicationHandler sc = SamsungCommunicationHandler.getInstance(context);
				sc.addMessage(CommunicationCode.ResetRestrictions, null);
				// The counter drops in the finally block, so an interrupted sleep still uses up
				// one of the five tries.
				while (!sc.canCommunicate() && extensionRetry > 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						extensionRetry--;
						logger.info("Unable to communicate to Knox extension in order to reset restrictions settings. Further retries: " + extensionRetry);
					}
				}
				// If the link never came up, the queued message is not sent by this method before
				// the handler is discarded.
				if (sc.canCommunicate()) {
					sc.startSendingMessages(null, true);
				}
				SamsungCommunicationHandler.killInstance();
			}
		} catch(Exception e) {
			logger.error("Error trying to reset restrictions settings on Samsung Knox Extension: " + e.getMessage());
		}
	}

	/**
	 * Reset everything on the device to get a clean slate for a new enrollment. This involves wiping everything from the
	 * framework as well as resetting the entire configuration of the whole app.
	 * @param context
	 * @return <code>true</code> if the wipe of the Framework Preferences was successful, <code>false</code> otherwise.
	 */
	public static boolean resetEverything(Context context) {

		Log.i(TAG, "Staring resetEverything routine...");

		// If the device is a Samsung KNOX one with ELM support:
		// In this way it enters the specific KNOX settings removal
		try {
			// Only the first matching branch runs. The ELM branch needs both usable SDK support
			// and the stored activation flag. The extension branch also needs the extension to be
			// an active device admin.
			if (HelperUtils.isSamsungKnoxDeviceWithELMSupport() && HelperUtils.isSamsungKnoxELMLicenceActivated(context)) {

				Log.i(TAG, "Device is Samsung Knox with activated ELM licence. Starting deletion of Samsung Knox related settings...");
				// These removals run in order, and an exception in one skips the rest of this
				// block. The catch below logs it and the general reset still continues.
				final APNController apnController = new APNController(context, new APNControllerHelper(context));
				apnController.deleteAllApnConfigurations();

				new SamsungEmailController().removeAllExchangeAccounts(context);
				new SamsungVPNController().removeAllVPNSettings(context);
				new SamsungSecurityController().resetSamsungSecurityConfiguration(context);
				new SamsungRestrictionsController().resetDeviceRestrictions(context);
				new SamsungCertificateController().removeAllCertificates(context);
				new AppMgmtListControllerELM(context).resetAll();
			} else if (isSamsungKnoxDeviceAndExtensionInstalled(context) && isSamsungExtensionAdminActive(context)) {
				Log.i(TAG, "Samsung Knox extension is installed. Starting Samsung extension wipe thread...");

				// The wipe runs on its own thread, and resetEverything does not wait for it.
				// Looper.prepare gives the thread a message queue, but Looper.loop is never called
				// here.
				Thread extensionWipe = new Thread("ExtensionWipe") {
					@Override
					public void run() {
						Looper.prepare();
						SamsungCommunicationHandler.killInstance();
						SamsungCommunicationHandler sc = SamsungCommunicationHandler.getInstance(context);
						sc.addMessage(CommunicationCode.ResetEverything, null);
						// Unlike resetKnoxExtensionRestriction, this wait has no retry limit. It
						// ends only when canCommunicate becomes true.
						while (!sc.canCommunicate()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						sc.startSendingMessages(null, false);
						SamsungCommunicationHandler.killInstance();
					}
				};
				extensionWipe.start();

			} else if (equals(SoundEx.soundex(Build.MANUFACTURER), DeviceManufacturer.HTC)) {
				new HTCExchangeHelper(context).removeAllExchangeAccounts();
			}
		} catch (Exception e) {
			Log.e(TAG, "An exception occurred while resetting Samsung Knox / HTC related settings. Continuing with setting reset method... ", e);
		}

		boolean success = false;

		try {

			// Reads the old server URI and port before the preference reset further down erases
			// them. The non-blocking flag means the unmanage request never delays the reset.
			if ( isDeviceEnrolled(context) ) {
				final String oldServerUrl = PreferenceEdit.getInstance(context).getServerUri();
				final int oldServerPort = PreferenceEdit.getInstance(context).getServerPort();
				HelperUtils.changeManagementState(context, EndpointManagementState.Unmanaged, true, oldServerUrl, oldServerPort);
			}

			final KeyStoreHelper keyStoreHelper = new KeyStoreHelper(context);
			// From here on, an exception skips every remaining step, including the preference
			// wipe, and the method returns false.
			keyStoreHelper.deleteCertficates();

			PolicyController pc = new PolicyController(context);
			pc.resetWholePolicyConfiguration();

			AlarmManagerControl atc = new AlarmManagerControl();
			atc.ControlPollingManager(false, context);
			atc.stopResultTransferRepeating(context);

			PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetELMactivationStatus, false);
			(new WiFiController(context)).deleteAllWifiConfigurations();
			PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.DeleteAllCertificates, null);

			// success reflects only the preference reset. Any later exception in this block still
			// turns it back to false through the catch.
			if (!PreferenceEdit.getInstance(context).reset()) {
				Log.e(TAG, "Could not wipe preferences");
				success = false;
			} else {
				Log.i(TAG, "preferences successfully wiped");
				success = true;
			}

			//Since a clean slate is required for re-enrollment the Log directory on the external storage is to be deleted
			LogfileHandler.dropExternalLoggingDir();
			FirebaseCloudMessagingServices.unregisterDeviceInCloud(context);

		} catch (Exception e) {
			Log.e(TAG, "An exception occurred while resetting settings. Remaining reset steps were skipped.", e);
			success = false;
		} finally {
			// Invalidate all locks
			JobExecutor.releaseAllLocks();
		}

		// Runs after the try block, so logging is rebuilt and the service is started even when the
		// reset above failed.
		resetLogFile(context);
		Intent loggingServiceIntent = new Intent(context, ServiceControlWrapper.class);
		loggingServiceIntent.putExtra("resetLogFile", true);
		context.startService(loggingServiceIntent);

		return success;
	}


	/**
	 * Gets the communication type the app should use for communication with the server.
	 *
	 * @param context <code>Activity</code> in which context the request is needed.
	 */
	@Deprecated
	public static int getCommunicationScheme(Context context) {
		// Returns 0 when the metadata is missing. A null metaData bundle or a missing or
		// non-numeric CommunicationScheme value throws inside the try, and the catch logs it and
		// leaves 0.
		int ret = 0;

		try {
			ApplicationInfo appi = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (appi != null) {
				ret = Integer.parseInt(appi.metaData.getString("CommunicationScheme"));
			} else {
				logger.error("Application information cannot be loaded. No communication scheme can be detected.");
			}
		} catch (Exception e) {
			logger.error("Application information cannot be loaded. No communication scheme can be detected. Exception follows...");
			logger.error(e.getMessage());
		}

		return ret;
	}

	/**
	 * Returns the version name of the app.
	 *
	 * @param context
	 * @return the version name, or an empty string if the package cannot be found
	 */
	public static String getVersionString(final Context context) {

		// versionName itself can be null. Only a missing package is mapped to the empty string.
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return "";
	}

	public static boolean resetLogFile(Context context) {

		// Deletes every file in the internal log directory whose name contains "bMDM-Log(" +
		// processName + ")". Then it attaches a new size-based rolling appender to the root
		// logger.
		String processName = LoggerConfigHelper.getProcessName();
		String prefix = "bMDM-Log" + "(" + processName + ")";

		final Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		// Appenders are stopped before the files are deleted. If the directory does not exist, the
		// method returns here and the root logger is left without any appender.
		rootLogger.detachAndStopAllAppenders();

		ContextWrapper cw = new ContextWrapper(context);
		File logDir = new File(cw.getFilesDir().getPath() + "/log");
		if (!logDir.exists()) {
			return true;
		}

		for (File logFile : logDir.listFiles()) {
			if (logFile.getName().contains(prefix)) {
				logFile.delete();
			}
		}

		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

		ExtendedRollingFileAppender rfAppender = new ExtendedRollingFileAppender();
		rfAppender.setContext(lc);

		// setting up a new file name
		rfAppender.setFile(logDir.getPath() + "/bMDM-Log.log");

		// With minIndex 1 and maxIndex 2, the pattern allows two archive names: bMDM-Log-1.log and
		// bMDM-Log-2.log.
		ProcessDependingFixedWindowPolicy rollingPolicy = new ProcessDependingFixedWindowPolicy();
		rollingPolicy.setContext(lc);
		rollingPolicy.setParent(rfAppender);
		rollingPolicy.setFileNamePattern(logDir.getPath() + "/bMDM-Log-%i.log");
		rollingPolicy.setMaxIndex(2);
		rollingPolicy.setMinIndex(1);
		// The rolling policy, triggering policy and encoder are each started before
		// rfAppender.start. setParent links the policy to the appender whose file it rolls.
		rollingPolicy.start();

		SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
		// A roll is triggered once the active file grows past 2 MB.
		triggeringPolicy.setMaxFileSize("2MB");
		triggeringPolicy.start();

		// Logging encoding pattern
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(lc);
		// Each line has the bracketed date and time, the thread name, and the level left-aligned
		// and padded to five characters, so INFO is followed by an extra space.
		encoder.setPattern("%date{[dd MMM yyyy]-[HH:mm:ss]} --> [%thread] %-5level - %msg%n");
		encoder.start();

		// setting logging appender
		rfAppender.setEncoder(encoder);
		rfAppender.setRollingPolicy(rollingPolicy);
		rfAppender.setTriggeringPolicy(triggeringPolicy);
		rfAppender.start();

		rootLogger.addAppender(rfAppender);
		return true;
	}

	/**
	 * Returns true in two cases. The first is when Wi-Fi is connected and polling is not active.
	 * The second is when no C2DM device id is stored, whatever the network state. For example,
	 * with Wi-Fi down and no id it returns true, and with Wi-Fi down and an id stored it returns
	 * false.
	 */
	public static boolean isATSstartable(final Context context) {

		boolean startAlarmManager = false;
		final boolean isConnected = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		final boolean isPollingActive = AlarmManagerControl.isPollingActive();

		if (isConnected == true && isPollingActive == false) {
			startAlarmManager = true;
		} else if (PreferenceEdit.getInstance(context).getC2DMDeviceId() == null) {
			startAlarmManager = true;
		}

		return startAlarmManager;
	}

	/**
	 * Scans every installed package in a linear pass and compares names case-insensitively. When
	 * allowUninstalledBundles is false, entries with a null versionName are skipped. Returns null
	 * if nothing matches.
	 */
	public static Drawable getAppIcon(Context context, String packageName, boolean allowUninstalledBundles) {
		Drawable icon = null;
		final PackageManager pm = context.getPackageManager();
		List<PackageInfo> list = pm.getInstalledPackages(0);
		PackageInfo pi;
		for (int i = 0; i < list.size(); i++) {
			pi = list.get(i);
			if (allowUninstalledBundles || pi.versionName != null) {
				if (pi.packageName.equalsIgnoreCase(packageName)) {
					icon = pi.applicationInfo.loadIcon(context.getPackageManager());
					break;
				}
			}
		}
		return icon;
	}

	/**
	 * The bitmap takes the drawable's intrinsic width and height, and the drawable is stretched to
	 * fill the whole canvas. A null drawable returns null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable != null) {
			Bitmap bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} else {
			return null;
		}
	}

	/**
	 * Used in Activities to start the AskEnrollment Activity, if the DeviceAdmin is NOT active
	 *
	 * @param callingActivity Activity which needs to call the enrollment
	 */
	public static void startEnrollmentInCaseOfDeactivatedAdmin(Activity callingActivity) {
		// FLAG_ACTIVITY_CLEAR_TOP is set on the intent, and the calling activity is finished so
		// that back navigation does not return to it. Nothing happens while the admin is active.
		final boolean deviceAdminIsActive = new PolicyController(callingActivity).checkIfAdminIsActive();
		if (deviceAdminIsActive == false) {
			Intent askEnrollmentIntent = new Intent(callingActivity, AskEnrollmentActivity.class);
			askEnrollmentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			callingActivity.startActivity(askEnrollmentIntent);
			callingActivity.finish();
		}
	}

	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static byte[] drawableToByteArray(Drawable drawable) {
		// Only BitmapDrawable inputs work, and any other drawable type throws a
		// ClassCastException. A null drawable reaches getBitmap and throws.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static ProgressDialog createWaitingDialog(Context context, String title, String message) {
		// The dialog is shown before it is returned, and the caller must dismiss it. Back can
		// cancel it, but a touch outside the dialog does not.
		ProgressDialog waitingDialog = new ProgressDialog(context,R.style.WhiteTextDialogTheme);
		waitingDialog.setTitle(title);
		waitingDialog.setMessage(message);
		waitingDialog.setIndeterminate(false);
		waitingDialog.setCancelable(true);
		waitingDialog.setCanceledOnTouchOutside(false);
		waitingDialog.show();
		return waitingDialog;
	}

	/**
	 * Returns true if any active admin component belongs to the extension package, whatever its
	 * class name.
	 */
	public static boolean isSamsungExtensionAdminActive(Context context) {
		final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
		for (ComponentName activeAdmin : activeAdmins) {
			String packageName = activeAdmin.getPackageName();
			if (packageName.equals("com.telledex.android.mdm.samsung")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSamsungExtensionInstalled(Context context) {
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo pack : packages) {
			if (pack.packageName.equals("com.telledex.android.mdm.samsung")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enrollment is judged only from stored settings: a non-zero port and a URI that is neither
	 * null nor empty.
	 */
	public static boolean isDeviceEnrolled(Context context) {
		return
				PreferenceEdit.getInstance(context).getServerPort() != 0
						&& PreferenceEdit.getInstance(context).getServerUri() != null
						&& !PreferenceEdit.getInstance(context).getServerUri().equals("");
	}

	/**
	 * Both conditions must hold: the manufacturer matches DeviceManufacturer.Samsung through
	 * SoundEx.soundex, and the extension package is installed.
	 */
	public static boolean isSamsungKnoxDeviceAndExtensionInstalled(Context context) {
		return equals(SoundEx.soundex(Build.MANUFACTURER), DeviceManufacturer.Samsung) && isSamsungExtensionInstalled(context);
	}

	/**
	 * Needs all three conditions. The SDK probe uses the application context rather than a caller
	 * context, and any exception from the probe makes the result false.
	 */
	public static boolean isSamsungKnoxDeviceWithELMSupport() {
		// Check whether device is Samsung.
		boolean isSamsungAndroidDevice = android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung");
		// Check whether the SDK version requirement is met.
		boolean doesSdkVersionRequirementMatch = (android.os.Build.VERSION.SDK_INT >= 17);
		// Check whether the EnterpriseSDK is present and can be used.
		boolean isEnterpriseSdkInitialized = false;
		try {
			Context context = BmaApplication.getAppContext();
			// A null service means the probe fails. getEnterpriseSdkVer is called only to see
			// whether it throws, and its value is discarded.
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
			if (edm != null) {
				edm.getEnterpriseSdkVer();
				isEnterpriseSdkInitialized = true;
			}
		} catch (Exception e) {
			isEnterpriseSdkInitialized = false;
		}
		return isSamsungAndroidDevice && doesSdkVersionRequirementMatch && isEnterpriseSdkInitialized;
	}

	public static boolean isSamsungKnoxELMLicenceActivated(Context context) {
		return PreferenceEdit.getInstance(context).getELMactivationStatus();
	}

	public static boolean isSamsungDevice() {
		return android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}

	 /**
	  * Matches by exact, case-sensitive account name across every account type.
	  */
	 @TargetApi(23)
	 public static boolean checkWhetherEmailAccountExists(final Context context, final String email) {
		final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accountList = accountManager.getAccounts();

		for (Account account : accountList) {
			if (account.name.equals(email)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the stored UUID when there is one. Otherwise it generates a random one and writes it
	 * to the SQLite setting DeviceUUID. Any exception logs and returns the empty string.
	 */
	public  static String getUUID(Context context){
		String uuid ="";
		try {
			 uuid = PreferenceEdit.getInstance(context).getUUID();
			if(TextUtils.isEmpty(uuid)){
				uuid = UUID.randomUUID().toString();
				SQLiteDBHelper dbHelper = SQLiteDBHelper.getInstance(context);
				dbHelper.setSetting("DeviceUUID",uuid);
			}
		}  catch(Exception e) {
			logger.error("Get UUID for execution result transfer failed");
			return "";
		}
		return uuid;
	}

	/**
	 * A null-safe equality check: two nulls are equal, and a null is never equal to a non-null
	 * value.
	 */
	public static boolean equals(Object foo, Object bar) {
		return foo == null ? bar == null : foo.equals(bar);
	}

	public static boolean isDebugMode() {
		return false;
	}


	/**
	 * Tries to activate ELM if necessary. Tries three times to retrieve the ELM key
	 * from server. If the user does not accept the dialog within 3 minutes it returns
	 * <code>USER_DID_NOT_CONFIRM_DIALOG_WITHIN_SPECIFIED_TIME</code>, on an
	 * InterruptedException or BrokenBarrierException <code>UNKNOWN_ERROR</code>.
	 * @param context
	 * @param mandatoryActivation If set to <code>true</code> and the key cannot be retrieved, returns
	 * 		<code>ELM_KEY_COULD_NOT_BE_RETRIEVED_FROM_SERVER</code>. Else <code>BMS_VERSION_PROBABLY_TOO_OLD</code>.
	 * @return ELMActivationResult: containing various results (see there)
	 */
	public static ELMActivationResult activateELMifNecessary(final Context context, final boolean mandatoryActivation) {

		// If the activation flag is already stored, it returns OK without contacting the server.
		// Otherwise it makes three key requests, sleeping 5 s after each failure, the third
		// included. A null key or the string "404" counts as failure, so a server that never
		// delivers costs about 15 s.
		if (! PreferenceEdit.getInstance(context).getELMactivationStatus()) {
			DataTransferController dtc = new DataTransferController(context);

			// Try ELM key retrieval 3 times
			String elmKey = null;

			for (int i = 0; i < 3; i++) {
				elmKey = dtc.getELMKey();

				if (elmKey != null && !elmKey.equals("404")) {
					logger.info("ELM: Successfully retrieved ELM key from server");
					break;
				}

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {	}

			}

			if (elmKey != null && !elmKey.equals("404")) {
				logger.warn("ELM: Not yet activated, requesting activation...");

				// Request ELM activation
				EnterpriseLicenseManager elManager = EnterpriseLicenseManager.getInstance(context);
				// The barrier is created before activateLicense, so a result that arrives quickly
				// already finds it through getBarrier. It has two parties: this thread and the one
				// that reports the result.
				barrier = new CyclicBarrier(2);
				elManager.activateLicense(elmKey);

				// Wait 3 minutes for the activation result
				try {
					logger.info("ELM: Waiting for 3 minutes for user to confirm ELM dialog. Process: " + LoggerConfigHelper.getProcessName());
					// A timeout breaks the barrier and leads to
					// USER_DID_NOT_CONFIRM_DIALOG_WITHIN_SPECIFIED_TIME. On the exception paths
					// the field is not reset to null.
					barrier.await(3, TimeUnit.MINUTES);

					barrier = null;
					logger.info("ELM: Barrier breached and set null again");

					// Returns true if activation succeeded
					final boolean elmActivated = PreferenceEdit.getInstance(context).getELMactivationStatus();
					if (elmActivated) {
						logger.info("ELM: Activation succeeded");
						return ELMActivationResult.OK;
					} else {
						return ELMActivationResult.USER_PROBABLY_DECLINED_ACTIVATION;
					}

				} catch (InterruptedException e) {
					logger.error("ELM: InterruptedException", e);
					return ELMActivationResult.UNKNOWN_ERROR;

				} catch (BrokenBarrierException e) {
					logger.error("ELM: BrokenBarrierException", e);
					return ELMActivationResult.UNKNOWN_ERROR;

				} catch (TimeoutException e) {
					logger.error("ELM: User did not confirm ELM within 3 minutes");
					return ELMActivationResult.USER_DID_NOT_CONFIRM_DIALOG_WITHIN_SPECIFIED_TIME;

				}
			} else {
				// ELM key could not be retrieved

				if (mandatoryActivation) {
					logger.error("ELM: Could not retrieve ELM key from bMS after 3 attempts");
					return ELMActivationResult.ELM_KEY_COULD_NOT_BE_RETRIEVED_FROM_SERVER;

				} else {
					logger.warn("ELM: Could not retrieve ELM key from bMS after 3 attempts but ELM is not obligatory (probably bMS < 15R2)");
					return ELMActivationResult.BMS_VERSION_PROBABLY_TOO_OLD;
				}
			}

		} else {
			// ELM already activated
			logger.info("ELM: Reported to be already active!");
			return ELMActivationResult.OK;
		}
	}

	/**
	 * Runs with mandatory activation and a null base result. A successful activation therefore
	 * returns null, and any failure returns an error result.
	 */
	public static AndroidJobstepResult activateELMifNecessaryReturnAndroidJobStepResult(final Context context) {
		return getAndroidJobstepResultFromELMactStatus(
				context, null,
				activateELMifNecessary(context, true));
	}


	/**
	 * Returns a {@link AndroidJobstepResult} with an error code and message in accordance to
	 * the given {@link ELMActivationResult}, in case it describes a failed activation.
	 * Returns <code>result</code> unchanged otherwise.
	 * @param context An application context to retrieve the error message string resources
	 * @param result A {@link AndroidJobstepResult} that will be returned if no error is described
	 * @param elmActivationResult The result of the ELM activation
	 * @return <code>result</code> if no error is described, else a <code>AndroidJobstepResult</code>
	 * 			describing the error which occurred
	 */
	public static AndroidJobstepResult getAndroidJobstepResultFromELMactStatus(
			final Context context, final AndroidJobstepResult result,
			final ELMActivationResult elmActivationResult) {

		// OK and BMS_VERSION_PROBABLY_TOO_OLD fall through to the default and return the given
		// result unchanged, even when it is null. elmActivationResult must not be null, because
		// switching on a null enum throws.
		AndroidJobstepResult resultToReturn = result;

		// If ELM was not activated successfully:
		// Build a specific AndroidJobstepResult depending on the reason
		switch(elmActivationResult) {
			case ELM_KEY_COULD_NOT_BE_RETRIEVED_FROM_SERVER:
				resultToReturn = new AndroidJobstepResult(
						ErrorCode.ELMcouldNotBeActivated,
						context.getString(R.string.elm_key_could_not_be_retrieved_from_server));
				break;
			case UNKNOWN_ERROR:
				resultToReturn = new AndroidJobstepResult(
						ErrorCode.ELMcouldNotBeActivated,
						context.getString(R.string.elm_activation_unknown_error_check_logfile));
				break;
			case USER_DID_NOT_CONFIRM_DIALOG_WITHIN_SPECIFIED_TIME:
				resultToReturn = new AndroidJobstepResult(
						ErrorCode.ELMcouldNotBeActivated,
						context.getString(R.string.elm_dialog_not_clicked_within_3_minutes));
				break;
			case USER_PROBABLY_DECLINED_ACTIVATION:
				resultToReturn = new AndroidJobstepResult(
						ErrorCode.ELMcouldNotBeActivated,
						context.getString(R.string.elm_dialog_probably_declined));
				break;
			default:
				break;
		}
		return resultToReturn;
	}

	/**
	 * Returns true if SIM card is "installed" in Android phone
	 * @param context
	 * @return
	 */
	public static boolean isSIMCardPresent(final Context context) {
		// Only the GSM phone type is checked, so any other phone type returns false. Any SIM state
		// other than ABSENT counts as present, including UNKNOWN and PIN_REQUIRED.
		final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		// We are on a GSM network
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			// CDMA networks technically don't have SIM cards

			if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
				return true;
			}
		}

		return false;
	}

	}
