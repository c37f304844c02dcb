package com.telledex.android.mdm.util;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.scottyab.safetynet.SafetyNetHelper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides functionality to check if a device is rooted.
 * The check is done via SafetyNet; older file and build based checks are kept as well.
 *
 */
public class RootDetection {

	/**
	 * Root detection method 2/3.
	 * Existence of the Superuser APK is an indicator of root.
	 */
	private static final String suPathSystem = "/system/app/Superuser.apk";
	
	private static final String suPathDataDir = "/data/app/Superuser.apk";
	

	/**
	 * Root detection method 3/3.
	 * Existence of a SU Binary is an indicator of root.
	 */
	private static final String su = "su";
	private static final String[] places = {
		"/sbin/", 
		"/system/bin/", 
		"/system/xbin/",
		"/data/local/xbin/",
		"/data/local/bin/",
		"/system/sd/xbin/",
		"/system/bin/failsafe/",
		"/data/local/"
	};
	
	private static final String TAG = RootDetection.class.getName();

	private static final String API_KEY_SAFETY_NET = "YOUR_SAFETY_NET_API_KEY";

	private static Logger logger= LoggerFactory.getLogger(RootDetection.class);
	
	/**
	 * Checks if the device is rooted.
	 * 
	 * @return	the RootDetectionVariant indicating if the device is rooted or not.
	 */
	public static RootDetectionVariant checkIfDeviceIsRooted(Context context) {
		logger.info("Beginning with root detection.");

		RootDetectionVariant result = checkSafetyNetState(context);

		logger.info("Finished root detection. Result: " + result);

		return result;
	}

	private static RootDetectionVariant checkSafetyNetState(Context context) {

		final CountDownLatch latch = new CountDownLatch(1);

		final RootDetectionVariant[] result = {RootDetectionVariant.Undetermined};

		SafetyNetHelper safetyNetHelper = new SafetyNetHelper(API_KEY_SAFETY_NET);
		safetyNetHelper.requestTest(context, new SafetyNetHelper.SafetyNetWrapperCallback() {
			@Override
			public void error(int errorCode, String errorMessage) {
				Log.e(TAG, errorMessage);
				//todo use UI messages on error?

				logger.error("Error in Safety Net Check: " + errorMessage);

				result[0] = RootDetectionVariant.SafetyNetCheckFailed;

				Log.d(TAG, "Countdown on latch in thread: " + getThreadId());
				Log.d(TAG, "On UI Thread: " + (Looper.myLooper() == Looper.getMainLooper()));

				latch.countDown();
			}

			@Override
			public void success(boolean ctsProfileMatch, boolean basicIntegrity) {

				if (ctsProfileMatch) {
					//this is the best case
					result[0] = RootDetectionVariant.NotRooted;

					Log.i(TAG, "ctsProfileMatch");

					logger.info("Device matches ctsProfile (this is the best possible case)");
				} else if (basicIntegrity) {
					result[0] = RootDetectionVariant.NotRooted;

					Log.i(TAG, "basicIntegrity");

					logger.info("Device matches basicIntegrity");
				} else {
					result[0] = RootDetectionVariant.SafetyNetCheckNegative;

					Log.w(TAG, "Neither ctsProfileMatch nor basicIntegrity match");

					logger.warn("Device matches neither ctsProfile nor basicIntegrity");
				}

				Log.d(TAG, "Countdown on latch in thread: " + getThreadId());
				Log.d(TAG, "On UI Thread: " + (Looper.myLooper() == Looper.getMainLooper()));

				//We reached the end regularly, so we can clear the latch
				latch.countDown();
			}

		});

		//TODO this is blocking and thus not so nice!!!
		try {
			Log.d(TAG, "Awaiting safety net callback on thread: " + getThreadId());
			Log.d(TAG, "On UI Thread: " + (Looper.myLooper() == Looper.getMainLooper()));
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.e(TAG, "InterruptedException while waiting for safety net callback", e);
		}

		Log.d(TAG, "Safety net callback result available, continuing...");

		return result[0];
	}	

	/**
	 * Returns the Id of the current thread.
	 *
	 */
	private static long getThreadId() {
		return Thread.currentThread().getId();
	}	
	
	/**
	 * Tries to determine if a device is rooted using old, in most cases deprecated methods.
	 * Note, that this is NOT an appropriate way to detect root.
	 * 
	 * @return	the RootDetectionVariant
	 */
	@Deprecated
	private static RootDetectionVariant checkRootOldStyle() {
		RootDetectionVariant result = RootDetectionVariant.NotRooted;
		
		if(checkBuildTags()) 
			result = RootDetectionVariant.TestKeyBuildTagsDetected;
		 else if(checkForSuperuserAPK()) 
			result = RootDetectionVariant.SuperuserAPKDetected;
		 else if (checkDirectoriesForSU()) 
		    result = RootDetectionVariant.SuBinaryDetected; 
		
		return result;
	}
	
	/**
	 * Root detection method 1/3.
	 * Checks the build tags for the test-keys.
	 * 
	 * Since root device vendors are providing ROMs signed with test-keys all the time, this can be an indicator of root.
	 * 
	 * @return	true if the build tags contain test-keys.
	 */
	private static boolean checkBuildTags() {
        String tag = Build.TAGS;
        if(tag != null && tag.contains("test-keys")) {
        	logger.info("Root detection method 1 was positive.");
        	return true;
        }
        return false;
	}
	
	/**
	 * Checks if a Superuser APK exist on device.
	 * 
	 * When this APK is found, the device is most certainly rooted.
	 * 
	 * @return true if the APK exists.
	 */
	private static boolean checkForSuperuserAPK() {
		try {
			if(new File(suPathSystem).exists()) {
				logger.info("Root detection method 2 was positive.");
				return true;
			}
			
			// We check if the target APK exists
			if(new File(suPathDataDir).exists()) { 
				logger.info("Root detection method 2 was positive.");
				return true;
			}
			
		} catch (Exception e) {
			//This may throw SecurityExceptions and possibly others
			logger.error("An Exception occurred while checking for 'superuser.apk'. Exception follows.", e);
		}
		return false;
	}
	
	/**
	 * Checks if SU binary exists in PATH.
	 * Searches all relevant places, but does not use root to run them.
	 * 
	 * @return	true if at least one SU binary was found.
	 */
	private static boolean checkDirectoriesForSU() {
		for (String place : places) { 
		    if ((new File(place + su)).exists()) { 
		    	logger.info("Root detection method 3 was positive.");
		    	return true; 
		    }
		}
		return false;
	}	

	public enum RootDetectionVariant {
		Undetermined(-1), NotRooted(0), TestKeyBuildTagsDetected(1), SuperuserAPKDetected(2), SuBinaryDetected(3),
		SafetyNetCheckNegative(4), SafetyNetCheckFailed(5);

		private int id;

		RootDetectionVariant(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public static boolean stateIsRootState(RootDetectionVariant variant)
	{
		switch (variant){
			case TestKeyBuildTagsDetected:
			case SuBinaryDetected:
			case SuperuserAPKDetected:
			case SafetyNetCheckNegative:
				return true;
			case Undetermined:
			case NotRooted:
			case SafetyNetCheckFailed:
				return  false;
		}
		return false;
	}
}
