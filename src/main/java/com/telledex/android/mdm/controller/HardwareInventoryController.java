/*
 * Builds one AndroidHardwareInventory snapshot from live device state: CPU, RAM, storage, network,
 * telephony, display, features, trusted CA certificates and a few stored settings.
 * processHardwareInventory hands off to createHardwareInventory, which fills the fields in a fixed
 * order by calling private helpers. Most helpers catch their own exceptions and fall back to 0,
 * null or an empty string, so one unreadable source leaves a blank field. The CPU and total-RAM
 * helpers read /proc and /sys by spawning /system/bin/cat through getCommandResultStream, whose
 * reader must be closed to end the process. Every storage figure goes through CalculateMemory,
 * which picks the StatFs API by SDK level.
 */
package com.telledex.android.mdm.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.enterprise.ApnSettings;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.telledex.android.mdm.controller.helper.APNControllerHelper;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepHardwareInventory;
import com.telledex.android.mdm.results.AndroidHardwareInventory;
import com.telledex.android.mdm.results.resultcontainer.ProcessorInformationHolder;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.StorageUtils;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareInventoryController {
	/**
	 * TAG serves the android.util.Log calls and logger the slf4j calls; both are used in this
	 * class.
	 */
	private static final String TAG = HardwareInventoryController.class.getName();
	private static Logger logger = LoggerFactory.getLogger(HardwareInventoryController.class);
	/**
	 * Used for system services, the package manager and PreferenceEdit; it is never null-checked,
	 * so the constructor must receive a non-null Context.
	 */
	private Context context;

	public HardwareInventoryController(Context context) {
		this.context = context;
	}

	/**
	 * inv is not read, so every call builds a fresh inventory from the device's current state.
	 */
	public AndroidHardwareInventory processHardwareInventory(JobstepHardwareInventory inv) {

		return createHardwareInventory();
	}

	private AndroidHardwareInventory createHardwareInventory() {
		AndroidHardwareInventory inventory = new AndroidHardwareInventory();

		// The core count comes from a /sys directory listing, while both frequencies are read from
		// cpu0's cpufreq files only.
		inventory.processorCount = getNumCores();
		inventory.maxProcessorFrequency = getCPUFrequency(CPU_MAX_INDEX);
		inventory.minProcessorFrequency = getCPUFrequency(CPU_MIN_INDEX);
		inventory.processorInformation = getProcessorInformation();
		// getInstalledCertificates returns null when the trust store cannot be read, so this field
		// may be null.
		inventory.certificates = getInstalledCertificates();
		// Adds one Exchange address per stored email profile, in stored order; duplicate addresses
		// are kept.
		for (AndroidEmailConfiguration emailconfig : PreferenceEdit.getInstance(context).getEmailProfileEntries()) {
			inventory.configuredExchangeAccounts.add(emailconfig.getExchangeSetting().getExchangeEmailAddress());
		}
		// Double.intValue saturates instead of wrapping, so a total of 3 GiB (3221225472.0 bytes)
		// is stored here as 2147483647.
		inventory.ramTotalDeprecated = Double.valueOf(getTotalMem()).intValue();
		inventory.memAvailableDeprecated = Double.valueOf(getAvailableMem()).intValue();
		// Each getter runs again, so /proc/meminfo is read a second time and the available figure
		// may differ slightly from the deprecated copy.
		inventory.totalDeviceRAM = getTotalMem();
		inventory.availableDeviceRAM = getAvailableMem();
		inventory.imei = getDeviceIMEI();
		inventory.TimeZoneId = TimeZone.getDefault().getID();
		inventory.internStorageTotal = getInternalStorageInformation(true);
		inventory.internStorageAvailable = getInternalStorageInformation(false);
		// Only before Jelly Bean are the non-removable external storage fields set; on later
		// versions they keep their defaults.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			inventory.externStorageTotal = getExternalStorageInformation(true);
			inventory.externStorageAvailable = getExternalStorageInformation(false);
		}
		// Each app-specific external directory is tested; null entries stand for volumes that are
		// not available and are skipped, and if several are removable the last one wins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final File[] dirs = context.getExternalFilesDirs(null);
			if (dirs != null) {
				final int len = dirs.length;
				for (int i = 0; i < len; i++) {
					final File file = dirs[i];
					if (file != null) {
						try {
							// isExternalStorageRemovable(File) throws for a path not on a known
							// storage device; the catch logs it and moves on to the next
							// directory.
							if (Environment.isExternalStorageRemovable(file)) {
								inventory.removableExternStorageTotal = CalculateMemory(file, true);
								inventory.removableExternStorageAvailable = CalculateMemory(file, false);
							}
						} catch (final Exception ex) {
							logger.error(
									String.format(Locale.US, "Unexpected exception occurred while checking file '%s' for being an SD card file", file));
						}
					}
				}
			}
		} else {
			inventory.removableExternStorageTotal = getRemovableExternalStorageInformation(true);
			inventory.removableExternStorageAvailable = getRemovableExternalStorageInformation(false);
		}

		inventory.deviceModel = Build.MODEL;
		inventory.manufacturer = Build.MANUFACTURER;
		inventory.networkType = getPhoneType();
		// Each static Wi-Fi value is null when its Settings.System key is absent.
		inventory.staticIpAddress = Settings.System.getString(context.getContentResolver(), "wifi_static_ip");
		inventory.staticNetworkMask = Settings.System.getString(context.getContentResolver(), "wifi_static_netmask");
		inventory.staticDefaultGateWay = Settings.System.getString(context.getContentResolver(), "wifi_static_gateway");
		inventory.staticFirstDns = Settings.System.getString(context.getContentResolver(), "wifi_static_dns1");
		inventory.staticSecondDns = Settings.System.getString(context.getContentResolver(), "wifi_static_dns2");
		collectWifiSettings(inventory);
		inventory.resolution = getDisplayResolution();
		FeatureInfo[] audi = context.getPackageManager().getSystemAvailableFeatures();
		inventory.availableFeatures = new ArrayList<>(audi.length);
		for (FeatureInfo feature : audi) {
			inventory.availableFeatures.add(feature.name);
		}
		// The platform reports its OpenGL ES version as a FeatureInfo with a null name; removeAll
		// with a singleton null list drops every such entry.
		inventory.availableFeatures.removeAll(Collections.singletonList((String) null));
		fillTelephoneinformation(inventory);

		inventory.androidApiLevel = Build.VERSION.SDK_INT;
		inventory.androidVersion = Build.VERSION.RELEASE;
		inventory.androidKernelVersion = System.getProperty("os.version");
		addAppMgmtListEntries(inventory);
		addAPNEntries(inventory);
		return inventory;
	}

	private void addAPNEntries(AndroidHardwareInventory inventory) {
		// Until this preference is set, configuredAPNProfileNames is left untouched.
		if (PreferenceEdit.getInstance(context).getELMactivationStatus()) {
			ArrayList<String> inventoriedApnNames = new ArrayList<>();
			APNController apnController = new APNController(context, new APNControllerHelper(context));
			boolean isSimCardPresent = HelperUtils.isSIMCardPresent(context);
			List<ApnSettings> currentlyInstalledAPNs = apnController.getAllInstalledApnConfigurations(isSimCardPresent);
			// A null result is treated as an empty list, so an active ELM with no APNs still
			// publishes an empty list.
			if (currentlyInstalledAPNs == null) {
				currentlyInstalledAPNs = new ArrayList<>();
			}
			for (ApnSettings apn : currentlyInstalledAPNs) {
				String profileName = apn.name;
				String apnAddressOnly = apn.apn;

				// Without a profile name only the APN itself is listed,
				// otherwise "<name> (<apn>)".
				if (TextUtils.isEmpty(profileName)) {
					inventoriedApnNames.add(apnAddressOnly);
				} else {
					inventoriedApnNames.add(String.format("%s (%s)", profileName, apnAddressOnly));
				}
			}
			Log.i(TAG, "returning inventoried APNs: " + inventoriedApnNames);
			inventory.configuredAPNProfileNames = inventoriedApnNames;
		} else {
			Log.d(TAG, "elm not active. no configured apns");
		}
	}

	private void addAppMgmtListEntries(AndroidHardwareInventory inventory) {
		// Keys are "blacklist 0", "blacklist 1" and so on, following list order; the HashMap
		// itself keeps no order.
		HashMap<String, String> m_map = new HashMap<>();
		PreferenceEdit prefs = PreferenceEdit.getInstance(context);
		ArrayList<String> appList = prefs.getAllNativeBlacklistedAppIdentifiers();
		int cnt = 0;
		for (String app : appList) {
			m_map.put("blacklist " + cnt, app);
			++cnt;
		}
		// An empty list skips the setter, so the inventory's existing value is kept.
		if (!m_map.isEmpty()) {
			inventory.setAppMgmtListEntries(m_map);
		}
	}

	@SuppressWarnings("deprecation")
	private long getInternalStorageInformation(boolean total) {
		return CalculateMemory(Environment.getDataDirectory(), total);
	}
	
	@SuppressWarnings("deprecation")
	private long getExternalStorageInformation(boolean total) {
		// Picks the first storage entry flagged internal. If the list is non-empty but has no such
		// entry, sdcard stays null and CalculateMemory returns 0.
		File sdcard = null;
		List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

		if (storageList != null && storageList.size() > 0) {
			for (StorageUtils.StorageInfo info : storageList) {
				if (info.internal) {
					sdcard = new File(info.path);
					break;
				}
			}
		} else if (storageList == null || storageList.size() <= 0) {
			// With no storage list, the primary external storage is used, but only while it is
			// mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				sdcard = Environment.getExternalStorageDirectory();
			} else {
				// no removable extern storage mounted
				return 0;
			}
		}

		return CalculateMemory(sdcard, total);
	}

	@SuppressWarnings("deprecation")
	private long getRemovableExternalStorageInformation(boolean total) {
		// Picks the first non-internal storage entry. Known KitKat mount paths are first mapped to
		// their /storage form, for example /mnt/media_rw/extSdCard on API 19 becomes
		// /storage/extSdCard.
		File sdcard = null;
		String pathSdcard = "";
		List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

		if (storageList != null && storageList.size() > 0) {
			for (StorageUtils.StorageInfo info : storageList) {
				pathSdcard = info.path;
				logger.info(pathSdcard);
				// The sdcard1 mapping applies only on API 19 exactly, while the extSdCard mapping
				// applies on 19 and above.
				if (info.path.equals("/mnt/media_rw/sdcard1") && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
					pathSdcard = "/storage/sdcard1";
					logger.info("Path replaced, because of Android 4.4 KITKAT Bug");
				} else if (info.path.equals("/mnt/media_rw/extSdCard") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					pathSdcard = "/storage/extSdCard";
					logger.info("Path replaced, because Android Version greater than 4.4.1 KITKAT");
				}

				if (!info.internal) {
					sdcard = new File(pathSdcard);
					break;
				}
			}
		} else if (storageList == null || storageList.size() <= 0) {
			// An empty list yields 0, and a non-empty list without a removable entry also yields 0
			// through the null sdcard.
			return 0;
		}
		return CalculateMemory(sdcard, total);
	}
	
	@SuppressLint("HardwareIds")
	private void collectWifiSettings(AndroidHardwareInventory inventory) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wifiManager.getConnectionInfo();
		inventory.macAddress = wi.getMacAddress();
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		inventory.ipAddress = Formatter.formatIpAddress(dhcpInfo.ipAddress);
		inventory.networkMask = Formatter.formatIpAddress(dhcpInfo.netmask);
		inventory.firstDns = Formatter.formatIpAddress(dhcpInfo.dns1);
		inventory.secondDns = Formatter.formatIpAddress(dhcpInfo.dns2);
		inventory.defaultGateWay = Formatter.formatIpAddress(dhcpInfo.gateway);
	}

	/**
	 * Determines total or free space of the given path, using the SDK 18+
	 * methods where available.
	 *
	 * @param p path to examine, may be null
	 * @param total true for total space, false for available space
	 * @return size in bytes, 0 if it cannot be determined
	 */
	private long CalculateMemory(File p, boolean total) {
		// API 18 added getTotalBytes and getAvailableBytes. A path StatFs cannot read throws, and
		// the method then returns 0, as it also does for a null path.
		if (Build.VERSION.SDK_INT >= 18) {
			logger.debug("using SDK 18+ method to determine total / free space");
			if (p != null) {
				try {
					StatFs statFs = new StatFs(p.getPath());
					long memSize;
					if (total) {
						memSize = statFs.getTotalBytes();
					} else {
						memSize = statFs.getAvailableBytes();
					}
					return memSize;
				} catch (Exception e) {
					logger.error("Memory cannot be calculated.");
					logger.error(HelperUtils.getStackTraceAsString(e));
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			// this method uses deprecated functions, but in a compatibility
			// version
			return CalculateMemoryOld(p, total);
		}
	}

	/**
	 * Pre-18 fallback: block size times the total or available block count.
	 */
	private long CalculateMemoryOld(File p, boolean total) {
		if (p != null) {
			try {
				StatFs statFs = new StatFs(p.getPath());
				@SuppressWarnings("deprecation")
				long blockSize = statFs.getBlockSize();
				@SuppressWarnings({ "deprecation" })
				long availableBlocks = total ? statFs.getBlockCount() : statFs.getAvailableBlocks();
				// Both factors are longs, so 4096 × 1000000 = 4096000000 does not overflow as an
				// int product would.
				long memSize = blockSize * availableBlocks;
				return memSize;
			} catch (Exception e) {
				logger.error("Memory cannot be calculated.");
				logger.error(HelperUtils.getStackTraceAsString(e));
				return 0;
			}
		} else {
			return 0;
		}
	}

	@SuppressLint("HardwareIds")
	private String getDeviceIMEI() {
		// A missing permission yields "" rather than null, but getDeviceId itself may still return
		// null.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			logger.error("Cannot getDeviceIMEI - READ_PHONE_STATE permission not granted or revoked");
			return "";
		}

		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getDeviceId();
	}

	/**
	 * Collects the platform's trusted CA certificates, each DER-encoded and Base64 encoded with
	 * Base64.DEFAULT, which inserts line breaks. Returns an empty list if there are none and null
	 * on failure.
	 */
	private ArrayList<String> getInstalledCertificates() {
		ArrayList<String> certificates = new ArrayList<>();
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null); // The null parameter
														// loads all trusted CAs
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			// The first trust manager from the default factory is taken to be the X509 one.
			X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
			X509Certificate[] issuers = trustManager.getAcceptedIssuers();
			for (X509Certificate issuer : issuers) {
				String base64Cert = Base64.encodeToString(issuer.getEncoded(), Base64.DEFAULT);
				certificates.add(base64Cert);
			}
			return certificates;
		} catch (CertificateException e) {
			logger.error("A certificate exception occurred. Exception follows...");
			logger.error(HelperUtils.getStackTraceAsString(e));
		} catch (NoSuchAlgorithmException e) {
			logger.error("An algorithm exception occurred. Exception follows...");
			logger.error(HelperUtils.getStackTraceAsString(e));
		} catch (KeyStoreException e) {
			logger.error("A KeyStore exception occurred. Exception follows...");
			logger.error(HelperUtils.getStackTraceAsString(e));
		}
		return null;
	}

	/**
	 * Function to get processor information. Each line will be split at the char ":"
	 * Structure: procInfoName: procInfoValue
	 * 
	 * @return an ArrayList containing all ProcInfos, or null if they cannot be read
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private ArrayList<ProcessorInformationHolder> getProcessorInformation() {
		// Parses "name : value" lines from /proc/cpuinfo. Only the first two parts of the split
		// are used, so "a : b : c" keeps just "b". Returns null when the command cannot start or
		// any exception occurs.
		ArrayList<ProcessorInformationHolder> procInfos = new ArrayList<ProcessorInformationHolder>();
		String param = "/system/bin/cat";
		String param2 = "/proc/cpuinfo";
		try (BufferedReader reader = getCommandResultStream(param, param2)) {
			if (reader == null) {
				return null;
			} else {
				String streamread = "";
				while ((streamread = reader.readLine()) != null) {
					String[] splitInfos = streamread.split(":");
					if (splitInfos.length > 1) {
						String attributeName = splitInfos[0].trim();
						if (attributeName.equals("Processor")) {
							// If your ARM based device uses a single CPU, then you find the title “Processor”
							// If your ARM based device uses thread-based cores (e.g. multicore or hyper-threading), you find the title “model name”.
							// We should gather both
							// hence the "equality" to CPU
							attributeName = "CPU";
						}
						if (ignoreThisProcInfo(attributeName)) {
							continue;
						}
						// duplicate names get a numbered suffix; the scan continues
						// after the last match
						Iterator<ProcessorInformationHolder> iterator = procInfos.listIterator();
						int cycler = 1;
						while (true) {
							boolean isDuplicate = false;
							while (iterator.hasNext()) {
								if (iterator.next().getAttributeName().equalsIgnoreCase(attributeName)) {
									isDuplicate = true;
									break;
								}
							}
							if (!isDuplicate) {
								procInfos.add(new ProcessorInformationHolder(attributeName, splitInfos[1].trim()));
								break;
							}
							attributeName = splitInfos[0].trim() + "_" + cycler;
							cycler++;
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("An IOException occurred. Exception follows...");
			logger.error(HelperUtils.getStackTraceAsString(e));
			return null;
		} catch (java.lang.Exception e) {
			logger.error("A general Exception occurred. Exception follows...");
			logger.error(HelperUtils.getStackTraceAsString(e));
			return null;
		}
		return procInfos;
	}

	/**
	 * Returns true for proc info attributes that are not inventoried.
	 * 
	 * @param attributeName name of the proc info attribute
	 * @return true if the attribute is skipped
	 */
	private boolean ignoreThisProcInfo(String attributeName) {
		// Matching is by case-sensitive prefix. The lowercase per-core "processor" index lines are
		// skipped, while a bare "CPU" produced from "Processor" passes, because no listed CPU
		// prefix matches it.
		return attributeName.startsWith("Feature") || attributeName.startsWith("Bogo") || attributeName.startsWith("Chip") ||
				attributeName.startsWith("CPU part") || attributeName.startsWith("CPU variant") || attributeName.startsWith("CPU architecture") ||
				attributeName.startsWith("Serial") || attributeName.startsWith("Revision") || attributeName.startsWith("Hardware") ||
				attributeName.startsWith("CPU revision") || attributeName.startsWith("processor");
	}

	private final int CPU_MIN_INDEX = 0;
	private final int CPU_MAX_INDEX = 1;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private int getCPUFrequency(int indexType) {
		String uncutFiletype = null;
		switch (indexType) {
			case CPU_MIN_INDEX:
				uncutFiletype = "cpuinfo_min_freq";
				break;
			case CPU_MAX_INDEX:
				uncutFiletype = "cpuinfo_max_freq";
				break;
		}
		// Any index other than the two constants yields 0 without running a command.
		if (uncutFiletype == null) {
			return 0;
		}
		String param = "/system/bin/cat";
		String param2 = "/sys/devices/system/cpu/cpu0/cpufreq/" + uncutFiletype;
		try (BufferedReader reader = getCommandResultStream(param, param2)) {
			if (reader == null) {
				return 0;
			} else {
				String streamread = reader.readLine();
				if (streamread != null) {
					streamread = streamread.trim();
					// Non-numeric output throws NumberFormatException, which is caught below and
					// yields 0.
					int singlefreq = Integer.parseInt(streamread);
					return singlefreq;
				} else {
					return 0;
				}
			}
		} catch (IOException e) {
			logger.error("An IOException occurred while app was trying to get cpu frequency. Exception follows.");
			logger.error(HelperUtils.getStackTraceAsString(e));
			return 0;
		} catch (java.lang.Exception e) {
			logger.error("A general Exception occurred. Exception follows...");
			logger.error(HelperUtils.getStackTraceAsString(e));
			return 0;
		}
	}

	/**
	 * Counts the entries in /sys/devices/system/cpu named "cpu" plus digits, so siblings such as
	 * cpufreq or cpuidle are not counted.
	 */
	private int getNumCores() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by one or more digits
				if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
					return true;
				}
				return false;
			}
		}

		// listFiles returns null when the directory cannot be listed; the resulting
		// NullPointerException lands in the catch, giving 1.
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private double getTotalMem() {
		String param = "/system/bin/cat";
		String param2 = "/proc/meminfo";
		try (BufferedReader reader = getCommandResultStream(param, param2)) {
			if (reader == null) {
				return 0.0;
			} else {
				String streamread = "";
				while ((streamread = reader.readLine()) != null) {
					if (streamread.startsWith("MemTotal")) {
						String meminfo = streamread.replace("MemTotal:", "").replace("kB", "").trim();
						double mem = Double.parseDouble(meminfo) * 1024;
						return mem;
					}
				}
			}
		} catch (IOException e) {
			logger.error("An IOException occurred while app was trying to get memory size. Exception follows.");
			logger.error(HelperUtils.getStackTraceAsString(e));
			return 0.0;
		} catch (java.lang.Exception e) {
			logger.error("A general Exception occurred. Exception follows...");
			logger.error(HelperUtils.getStackTraceAsString(e));
			return 0.0;
		}
		return 0.0;
	}

	private double getAvailableMem() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes, as a long widened to double.
		return Long.valueOf(mi.availMem).doubleValue();
	}

	/**
	 * Returns a reader over the process's stdout only, or null on failure. The process is not
	 * waited for; the caller closes the reader, which also closes stderr and destroys the process.
	 */
	private BufferedReader getCommandResultStream(String param, String param2) {
		try {
			String[] params = { param, param2 };
			ProcessBuilder prob = new ProcessBuilder(params);
			final Process process = prob.start();
			process.getOutputStream().close();
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			return new BufferedReader(isr) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						try {
							process.getErrorStream().close();
						} finally {
							process.destroy();
						}
					}
				}
			};
		} catch (IOException e) {
			logger.error("An IOException occurred. Exception follows.");
			logger.error(HelperUtils.getStackTraceAsString(e));
		} catch (java.lang.Exception e) {
			logger.error("A general Exception occurred. Exception follows...");
			logger.error(HelperUtils.getStackTraceAsString(e));
		}
		return null;
	}

	/**
	 * Any other phone type, such as SIP, yields null.
	 */
	public String getPhoneType() {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneTypeInt = manager.getPhoneType();
		if (phoneTypeInt == TelephonyManager.PHONE_TYPE_CDMA) {
			return "CDMA";
		} else if (phoneTypeInt == TelephonyManager.PHONE_TYPE_GSM) {
			return "GSM";
		} else if (phoneTypeInt == TelephonyManager.PHONE_TYPE_NONE) {
			return "NONE";
		}
		return null;
	}

	/**
	 * Returns the default display's pixel size as "width x height", for example "1080 x 1920".
	 */
	public String getDisplayResolution() {
		// Get width and height of the screen
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		return width + " x " + height;
	}

	@SuppressLint("HardwareIds")
	private void fillTelephoneinformation(AndroidHardwareInventory inventory) {
		// The operator name is read without a permission check. The line number is read only with
		// READ_PHONE_STATE; without it, phoneNumber is not set.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		inventory.networkProvider = tm.getNetworkOperatorName();
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			logger.error("Cannot getLine1Number - Permission READ_PHONE_STATE not granted or revoked");
		} else {
			inventory.phoneNumber = tm.getLine1Number();
		}

		int networkType = tm.getNetworkType();
		// The numeric cases are the TelephonyManager network-type values named in each branch;
		// every other type, including newer ones such as LTE, reports "unknown".
		switch (networkType) {
			case 8:
				inventory.currentNetworkType = "HSDPA";
				break;
			case 10:
				inventory.currentNetworkType = "HSPA";
				break;
			case 1:
				inventory.currentNetworkType = "GPRS";
				break;
			case 2:
				inventory.currentNetworkType = "EDGE";
				break;
			case 3:
				inventory.currentNetworkType = "UMTS";
				break;
			default:
				inventory.currentNetworkType = "unknown";
				break;
		}
	}
}
