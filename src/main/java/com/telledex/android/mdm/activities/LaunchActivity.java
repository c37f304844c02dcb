/*
 * Hosts the app's main screen: a toolbar, four navigation buttons and one content area whose
 * fragment is swapped by replaceContentFragment, which fragments also call to navigate. On
 * creation it shows the launch fragment and may start background polling. It sends the user to
 * enrollment when device admin is not active, and on resume while the first-time preference is
 * set. On some vendor devices it also asks a separately installed extension service to activate
 * its own admin rights, passing a Messenger for replies. Navigation state lives in the support
 * fragment back stack, whose entries are named after the fragment ids.
 */
package com.telledex.android.mdm.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.telledex.android.mdm.notification.pushnotification.FirebaseCloudMessagingServices;
import com.telledex.android.mdm.util.HelperUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first activity for the user to see when constructing the central app activity
 */

public class LaunchActivity extends AppCompatActivity {

    private static final String TAG = LaunchActivity.class.getName();
    private static Logger logger = LoggerFactory.getLogger(LaunchActivity.class);

    private LinearLayout button_home;
    private LinearLayout button_compliance;
    private LinearLayout button_kiosk;
    private LinearLayout button_info;
    private Toolbar toolbar;
    /**
     * Set first thing in onCreate; replaceContentFragment refuses to run until it is true, because
     * it needs the layout and fragment manager of an activity the framework has created.
     */
    private boolean onCreateCalled = false;

    /**
     * Fragment ids accepted by replaceContentFragment; each is also turned into a back-stack entry
     * name with Integer.toString, so the values must stay distinct, e.g. KIOSK_FRAGMENT becomes
     * the entry "1".
     */
    public final static int LAUNCH_FRAGMENT = 0;
    public final static int KIOSK_FRAGMENT = 1;
    public final static int COMPLIANCE_FRAGMENT = 2;
    public final static int DEVICE_INFO_FRAGMENT = 3;
    public final static int PREFERENCE_FRAGMENT = 4;
    public final static int DEVICE_INFO_FRAGMENT_SUBFRAGMENT_COPYRIGHT = 31;
    public final static int DEVICE_INFO_FRAGMENT_SUBFRAGMENT_LICENSING = 32;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before the replaceContentFragment call below, which throws otherwise.
        onCreateCalled = true;
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        setContentView(R.layout.start_ui);
        // createView looks the buttons up in the start_ui layout, so it has to follow
        // setContentView.
        createView();
        toolbar = (Toolbar) findViewById(R.id.bMA_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.logosmall);

        //Create launch fragment
        replaceContentFragment(LAUNCH_FRAGMENT, false);

        //If ATS is available start it
        if(HelperUtils.isATSstartable(this) && !PreferenceEdit.getInstance(this).getFirstTime())
            new AlarmManagerControl().ControlPollingManager(true, this);

        //  if the device admin is not active, start the enrollment activity
        PolicyController policyController = new PolicyController(this);
        // When admin is inactive, enrollment replaces this activity; finish does not leave
        // onCreate, so the cloud-messaging re-registration at the end still runs.
        if (!policyController.checkIfAdminIsActive()) {
            Intent intent = new Intent(this, AskEnrollmentActivity.class);
            // CLEAR_TOP finishes any activities above an existing enrollment activity in the task,
            // so it comes to the top instead of being stacked on them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // Samsung device without Knox ELM support whose installed extension has no admin rights yet
        else if (!HelperUtils.isSamsungKnoxDeviceWithELMSupport() && HelperUtils.isSamsungDevice()
                && HelperUtils.isSamsungExtensionInstalled(this) && !HelperUtils.isSamsungExtensionAdminActive(this)) {
            // Reached only when the extension is installed but lacks admin rights on a device that
            // fails the first ELM-support check; the service is started by explicit class name in
            // the extension's package.
            logger.info("Sending Admin activation message to samsung extension. waiting until response received...");
            Intent intent = new Intent();
            // The Handler is created here in onCreate, so it is bound to the main thread's looper;
            // the Messenger wrapping it travels in the "Messenger" extra so the extension service
            // can send messages back.
            Messenger messenger = new Messenger(new Handler());

            System.out.println("DEBUG: addMessage => Admin NOT Active");
            intent.setClassName("com.telledex.android.mdm.samsung", "com.telledex.android.mdm.samsung.DeviceAdminActivatorService");
            intent.putExtra("Messenger", messenger);
            startService(intent);
        }

        //cloud messaging
        FirebaseCloudMessagingServices.reRegisterIfNecessary(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart()");
    }

    /**
     * Create the Home site's layout
     */
    private void createView() {
        // Each button puts its fragment on the back stack. Home uses LAUNCH_FRAGMENT: the root
        // launch fragment from onCreate has no entry, so the first tap finds no "0" entry and adds
        // a new launch fragment named "0", and later taps pop back to that entry.
        button_home = (LinearLayout) findViewById(R.id.button_home);
        button_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceContentFragment(LAUNCH_FRAGMENT,true);

            }
        });

        button_kiosk = (LinearLayout) findViewById(R.id.button_kiosk);
        button_kiosk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceContentFragment(KIOSK_FRAGMENT,true);

            }
        });

        button_compliance = (LinearLayout) findViewById(R.id.button_compliance);
        button_compliance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceContentFragment(COMPLIANCE_FRAGMENT, true);
            }
        });

        button_info = (LinearLayout) findViewById(R.id.button_info);
        button_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceContentFragment(DEVICE_INFO_FRAGMENT,true);
            }
        });
    }

    /**
     * Replaces or creates and replaces the content fragment
     */
    public void replaceContentFragment(int id, boolean addToBackStack) {
        // Any call before onCreate, such as on an instance built only by its constructor, throws
        // IllegalStateException.
        if(!onCreateCalled)
            throw new IllegalStateException("LaunchActivity must be created by startActivity (not only by constructor)");

        FragmentManager fragmentManager = getSupportFragmentManager();

        // If an entry with this id's name is already on the stack, everything above it is popped
        // and that entry stays (flag 0 is not inclusive), so no duplicate is made. Example: stack
        // "1","2"; tapping kiosk (id 1) pops "2" and returns, leaving the kiosk fragment shown.
        if (fragmentManager.popBackStackImmediate(Integer.toString(id), 0))
            return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment newFragment = null;
        // Only the seven constants above map to a fragment; the same id is the back-stack name
        // checked above.
        switch (id) {
            case DEVICE_INFO_FRAGMENT_SUBFRAGMENT_LICENSING:
                newFragment = new LicensingFragment();
                break;
            case DEVICE_INFO_FRAGMENT_SUBFRAGMENT_COPYRIGHT:
                newFragment = new CopyrightFragment();
                break;
            case PREFERENCE_FRAGMENT:
                newFragment = new SettingsFragment();
                break;
            case LAUNCH_FRAGMENT:
                newFragment = new LaunchFragment();
                break;
            case KIOSK_FRAGMENT:
                newFragment = new JobKioskListFragment();
                break;
            case COMPLIANCE_FRAGMENT:
                newFragment = new ComplianceInformationFragment();
                break;
            case DEVICE_INFO_FRAGMENT:
                newFragment = new ShowDeviceInfoFragment();
                break;
        }
        // Without an entry, back navigation cannot return to the replaced fragment; onCreate
        // passes false so the first launch fragment is the root.
        if(addToBackStack)
            fragmentTransaction.addToBackStack(Integer.toString(id));
        fragmentTransaction.replace(R.id.mainContent, newFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        logger.debug("onNewIntent()");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pops one back-stack entry, then restores the logo in place of the up arrow that
        // sub-pages such as the licensing fragment turn on.
        getSupportFragmentManager().popBackStack();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.logosmall);

        return true;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        getSupportActionBar().setTitle(R.string.window_title);

        // Checked on every resume, not only at creation, so the user is sent to enrollment
        // whenever the first-time preference is set.
        if (PreferenceEdit.getInstance(this).getFirstTime()) {
            Intent intent = new Intent(this, AskEnrollmentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Takes a View so it can serve as a layout click handler; the message/rfc822 type limits the
     * chooser to mail apps, and the recipient comes from a string resource.
     */
    public void onEmailClick(View v) {
        //Build mail-intent and start email app chooser
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.telledexInfoMail)});
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(Intent.createChooser(emailIntent, "Select email application."));
    }

    /**
     * Lets fragments set the toolbar title while hiding the up arrow and restoring the logo,
     * undoing what sub-pages turn on.
     */
    public void setTitleAndDisableHomeAsUp(int resource) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(resource);
        toolbar.setNavigationIcon(R.drawable.logosmall);
    }

    /**
     * This and the remaining lifecycle overrides only log and defer to the superclass.
     */
    @Override
    protected void onRestart() {
        Log.i(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

}
