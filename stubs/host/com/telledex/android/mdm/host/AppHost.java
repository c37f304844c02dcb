/*
 * Stand-in for the Android host around the app under Robolectric. Robolectric creates the
 * Application from the manifest and builds activities, but records started services, started
 * activities, alarms and permission requests without acting on them. This class does that part
 * of the platform: it runs started services, fires alarms, idles the main looper, opens the
 * app's activities it is asked to start, answers the system screens the app starts for a result
 * (as the person and the system would) and prints what the screen shows.
 */
package com.telledex.android.mdm.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.security.KeyChain;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.AskEnrollmentActivity;
import com.telledex.android.mdm.activities.LaunchActivity;
import com.telledex.android.mdm.activities.ServerConfigurationActivity;
import com.telledex.android.mdm.controller.policycontrol.PolicyReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AppHost {

    /** How the system or the person answers a screen that the app starts for a result. */
    public interface Answer {
        Intent answer(Intent request, int[] resultCode);
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, Answer> answers = new HashMap<>();
    private final CaStore caStore = CaStore.register();
    /** Whether the person accepts installing or removing an app when the system asks. */
    public boolean packageChangesAccepted = true;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private final Set<Object> answeredRequests = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private int startId = 0;

    public AppHost() {
        newProcess();
        // What every phone has: mounted shared storage, Wi-Fi with an address, a few features, a
        // charged battery and storage that can be encrypted but is not yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (20 << 24) | (1 << 16) | (168 << 8) | 192;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        for (String name : new String[]{"android.hardware.wifi", "android.hardware.camera"}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        // The person starts the encryption on the system's encryption screen.
        answers.put(DevicePolicyManager.ACTION_START_ENCRYPTION, new Answer() {
            @Override
            public Intent answer(Intent request, int[] resultCode) {
                shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING);
                resultCode[0] = Activity.RESULT_OK;
                return null;
            }
        });
        // The person sets a password that meets the rules on the system's new-password screen.
        answers.put(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, new Answer() {
            @Override
            public Intent answer(Intent request, int[] resultCode) {
                shadowOf(dpm).setActivePasswordSufficient(true);
                shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
                resultCode[0] = Activity.RESULT_OK;
                return null;
            }
        });
        // The person allows the device administrator when the app asks for it.
        answers.put(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, new Answer() {
            @Override
            public Intent answer(Intent request, int[] resultCode) {
                activateAdmin();
                resultCode[0] = Activity.RESULT_OK;
                return null;
            }
        });
        // The package installer reads the APK it is handed, asks the person and installs it.
        answers.put(Intent.ACTION_INSTALL_PACKAGE, new Answer() {
            @Override
            public Intent answer(Intent request, int[] resultCode) {
                if (packageChangesAccepted) {
                    PackageInfo info = readArchive(request.getData());
                    shadowOf(app.getPackageManager()).installPackage(info);
                    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null)));
                    resultCode[0] = Activity.RESULT_OK;
                }
                return null;
            }
        });
        // The uninstaller asks the person and removes the package.
        answers.put(Intent.ACTION_DELETE, new Answer() {
            @Override
            public Intent answer(Intent request, int[] resultCode) {
                if (packageChangesAccepted) {
                    String name = request.getData().getSchemeSpecificPart();
                    shadowOf(app.getPackageManager()).deletePackage(name);
                    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", name, null)));
                    resultCode[0] = Activity.RESULT_OK;
                }
                return null;
            }
        });
        // The certificate installer asks the person, who accepts, and stores the CA certificate.
        answers.put("android.credentials.INSTALL", new Answer() {
            @Override
            public Intent answer(Intent request, int[] resultCode) {
                caStore.add(request.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
                resultCode[0] = Activity.RESULT_OK;
                return null;
            }
        });
    }

    /** The package info of the APK behind the Uri, parsed as the package installer does. */
    private PackageInfo readArchive(Uri uri) {
        try {
            File copy = File.createTempFile("install", ".apk");
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The person taps the notification with the given id: its content intent is sent. */
    public void tapNotification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            shadowOf(manager).getNotification(id).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /**
     * Robolectric keeps one class loader for the tests of a run, so the app's singletons would
     * outlive the Application they were made for. The host gives each start a fresh process, once
     * the job executions of the previous one have ended (they would fill the new singletons with
     * the old start's context).
     */
    private static void newProcess() {
        // As the platform does for apps that target Android 7 or later.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        }
        long end = System.currentTimeMillis() + 30000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("JobExecutionThread")) {
                try {
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        String[] singletons = {"controller.PreferenceEdit", "persistence.SQLiteDBHelper", "persistence.MessageQueueController",
                "persistence.MessageQueueHandler", "rest.TransferModule", "security.SignatureSigner", "util.GenericCertificateCache",
                "controller.EmailController", "controller.manufacturer.samsung.SamsungCommunicationHandler", "execution.JobExecutor"};
        for (String name : singletons) {
            try {
                for (java.lang.reflect.Field field : Class.forName("com.telledex.android.mdm." + name).getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType().getName().endsWith(name.substring(name.lastIndexOf('.') + 1))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // FileProvider keeps the roots it has read, and each test has other folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The flags a new process starts with: no timer service running, no polling armed.
        String[] flags = {"notification.polling.timerservice.alarmmanager.AdvancedTimerService.alreadyInUse",
                "notification.polling.timerservice.alarmmanager.AlarmManagerControl.pollingActive"};
        for (String name : flags) {
            try {
                java.lang.reflect.Field field = Class.forName("com.telledex.android.mdm." + name.substring(0, name.lastIndexOf('.'))).getDeclaredField(name.substring(name.lastIndexOf('.') + 1));
                field.setAccessible(true);
                field.setBoolean(null, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void activateAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, PolicyReceiver.class));
    }

    /** Opens an activity the way the launcher does. */
    public Activity launch(Class<? extends Activity> activityClass) {
        return open(new Intent(app, activityClass), null, -1);
    }

    public Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    private Activity open(Intent intent, Activity caller, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            if (caller != null) {
                callers.put(controller.get(), new Object[]{caller, requestCode, intent});
            }
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does the platform's pending work until nothing is left: main looper tasks, started services,
     * started activities, permission requests and finished activities.
     */
    public void settle() {
        boolean busy = true;
        for (int round = 0; busy && round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = runStartedServices() | followActivities();
        }
    }

    /** Settles and waits (main looper and services kept running) until the condition holds. */
    public boolean until(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                settle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settles and waits, at most the given time, until no job execution runs. */
    public boolean awaitJobsEnd(long timeoutMillis) {
        return until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("JobExecutionThread")) {
                        return false;
                    }
                }
                return true;
            }
        }, timeoutMillis);
    }

    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran = true;
            String name = intent.getComponent().getClassName();
            try {
                Service service = services.get(name);
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(cls, intent).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                // Not a service of this app (e.g. another app's): nobody runs it here.
            }
        }
        return ran;
    }

    private boolean followActivities() {
        boolean moved = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && answeredRequests.add(request)) {
                // The person allows what the app asks for.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                moved = true;
            }
        }
        // Robolectric records each start once for the whole process, with its request code, and
        // once more without it. The newest activity is taken as the one that started it.
        ShadowActivity.IntentForResult started;
        while ((started = nextStartedActivity()) != null) {
            moved = true;
            startActivity(stack.isEmpty() ? null : stack.get(stack.size() - 1).get(), started.intent, started.requestCode);
        }
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the same starts, already followed above
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                moved = true;
                stack.remove(controller);
                controller.pause().stop().destroy();
                Object[] caller = callers.remove(activity);
                if (caller != null && (Integer) caller[1] >= 0) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf((Activity) caller[0]).receiveResult((Intent) caller[2], shadow.getResultCode(), shadow.getResultIntent());
                }
            }
        }
        return moved;
    }

    private static Object instrumentation() {
        return Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
    }

    private static ShadowActivity.IntentForResult nextStartedActivity() {
        return ReflectionHelpers.callInstanceMethod(instrumentation(), "getNextStartedActivityForResult");
    }

    private void startActivity(Activity caller, Intent intent, int requestCode) {
        Answer answer = answers.get(intent.getAction());
        if (answer == null && intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (ActivityController<? extends Activity> c : stack) {
                    if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                        c.get().finish();
                    }
                }
            }
            open(intent, caller, requestCode);
            return;
        }
        if (caller != null && requestCode >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            // A screen started for a result in a new task: the platform answers "cancelled" at once.
            shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
        } else if (answer != null && caller != null) {
            int[] resultCode = {Activity.RESULT_CANCELED};
            Intent data = answer.answer(intent, resultCode);
            if (requestCode >= 0) {
                shadowOf(caller).receiveResult(intent, resultCode[0], data);
            }
        } else if (caller != null && requestCode >= 0) {
            // No such screen on this host: the platform answers "cancelled".
            shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Enrols the device as a person would: asks to enrol on the enrolment screen, enters the
     * server address, activation key and thumbprint and waits until the wait dialog is gone.
     * Returns the screen the enrolment ended on.
     */
    public Activity enrol(String address, String activationKey, String thumbprint) {
        launch(LaunchActivity.class);
        settle();
        if (current() instanceof AskEnrollmentActivity) {
            current().findViewById(R.id.askenrollment_button).performClick();
            settle();
        }
        final Activity configuration = current();
        if (configuration instanceof ServerConfigurationActivity) {
            ((EditText) configuration.findViewById(R.id.serverconfiguration_address)).setText(address);
            ((EditText) configuration.findViewById(R.id.serverconfiguration_activationkey)).setText(activationKey);
            ((EditText) configuration.findViewById(R.id.serverconfiguration_thumbprint)).setText(thumbprint);
            configuration.findViewById(R.id.serverconfiguration_enroll_button).performClick();
            until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((ServerConfigurationActivity) configuration).getSupportFragmentManager().findFragmentByTag("enrolldialog") == null;
                }
            }, 60000);
        }
        return current();
    }

    /** Fires every scheduled alarm once, as if its time had come. */
    public int fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            try {
                alarm.operation.send();
                fired++;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
        return fired;
    }

    /** The texts the screen shows: the top activity's views, its dialog and the last toast. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        Activity activity = current();
        if (activity != null) {
            text.append("[").append(activity.getClass().getSimpleName()).append("] ")
                    .append(activity.getTitle()).append('\n');
            collect(activity.getWindow().getDecorView(), text);
        }
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            text.append("[dialog]\n");
            collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
