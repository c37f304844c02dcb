package com.telledex.android.mdm.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands;
import com.telledex.android.mdm.dialogs.ProgressDialogFragment;
import com.telledex.android.mdm.receiver.RemoveWaitDialogReceiver;
import com.telledex.android.mdm.results.CertificateInformation;
import com.telledex.android.mdm.util.EnrollmentTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the server address (host[:port]), the activation key and an optional SSL thumbprint, typed
 * or scanned from a QR code, and runs the enrollment. RemoveWaitDialogReceiver closes the wait
 * dialog, shows errors, sets the result and finishes this activity when the enrollment succeeded.
 */
public class ServerConfigurationActivity extends FragmentActivity implements ScanQRCodeFragment.OnQRCodeScannedListener {

    private static Logger logger = LoggerFactory.getLogger(ServerConfigurationActivity.class);

    private EditText serverAddress;
    private EditText activationKey;
    private EditText sslThumbprint;
    private RemoveWaitDialogReceiver removeWaitDialogReceiver;
    private AlertDialog trustDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_configuration);

        serverAddress = (EditText) findViewById(R.id.serverconfiguration_address);
        activationKey = (EditText) findViewById(R.id.serverconfiguration_activationkey);
        sslThumbprint = (EditText) findViewById(R.id.serverconfiguration_thumbprint);

        findViewById(R.id.serverconfiguration_scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQrCodeScan();
            }
        });
        findViewById(R.id.serverconfiguration_enroll_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfiguration();
                startEnrollment();
            }
        });

        removeWaitDialogReceiver = new RemoveWaitDialogReceiver(this);
        registerReceiver(removeWaitDialogReceiver, new IntentFilter(RemoveWaitDialogReceiver.removeAction));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(removeWaitDialogReceiver);
        super.onDestroy();
    }

    private void startQrCodeScan() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(ScanQRCodeFragment.TAG) != null) {
            return;
        }
        // On the back stack, so Back closes the scanner; the fragment also pops itself when it
        // comes back after being stopped.
        fragmentManager.beginTransaction()
                .add(R.id.serverconfiguration_scan_container, new ScanQRCodeFragment(), ScanQRCodeFragment.TAG)
                .addToBackStack(ScanQRCodeFragment.TAG)
                .commit();
    }

    /**
     * Called on the detector's worker thread for every frame that shows a code, or, for the
     * scanner app, once with the result and with "" when the scan was cancelled.
     */
    @Override
    public void onQrCodeScanned(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first call while the scanner is open counts: it closes the scanner, so
                // the repeats that follow find none.
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(ScanQRCodeFragment.TAG) == null) {
                    return;
                }
                fragmentManager.popBackStackImmediate();
                if (TextUtils.isEmpty(string)) {
                    return;
                }
                // The app defines no QR code content anywhere else; this layout is assumed: the
                // server address (host[:port]) on the first line, the activation key on the second
                // and, optionally, the SSL thumbprint on the third.
                logger.info("Server configuration read from QR code.");
                String[] lines = string.split("\\r?\\n");
                serverAddress.setText(lines[0]);
                activationKey.setText(lines.length > 1 ? lines[1] : "");
                sslThumbprint.setText(lines.length > 2 ? lines[2] : "");
            }
        });
    }

    /**
     * Stores the fields as entered.
     */
    private void saveConfiguration() {
        PreferenceEdit settings = PreferenceEdit.getInstance(this);

        String address = serverAddress.getText().toString();
        // An empty address is not stored: with no server stored the certificate download reports
        // CertError_Empty_Server, while a stored "" would end in an invalid URL error.
        if (!address.isEmpty()) {
            settings.ConfigureServerUrl(address);
        }
        settings.setSetting(PrefenceCommands.SetActivationKey, activationKey.getText().toString());
        // An empty thumbprint turns the thumbprint check off, any other value turns it on.
        settings.setSetting(PrefenceCommands.SetSSLThumbprint, sslThumbprint.getText().toString());
    }

    private void startEnrollment() {
        logger.info("Starting enrollment.");
        new ProgressDialogFragment().show(getSupportFragmentManager(), "enrolldialog");
        new EnrollmentTask(getApplicationContext()).execute();
    }

    /**
     * Asks whether to trust a server certificate the device could not verify. Trusting it stores
     * its thumbprint and enrolls again.
     */
    public void startTrustDialog(final CertificateInformation certificateInformation) {
        // The certificate download is tried twice, so a second request can come while the first
        // dialog is still open: it replaces that dialog.
        if (trustDialog != null && trustDialog.isShowing()) {
            trustDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.trustdialog_title);
        builder.setMessage(getString(R.string.trustdialog_message,
                certificateInformation.getIssuer(),
                certificateInformation.getSubject(),
                certificateInformation.getSerialnumber(),
                certificateInformation.getValidity(),
                certificateInformation.getThumbprint()));
        builder.setPositiveButton(R.string.trustdialog_trust, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                logger.info("Server certificate trusted: " + certificateInformation);
                PreferenceEdit.getInstance(ServerConfigurationActivity.this).setSetting(PrefenceCommands.SetUserServerTrustThumbprint, certificateInformation.getThumbprint());
                startEnrollment();
            }
        });
        builder.setNegativeButton(R.string.trustdialog_decline, null);
        builder.setCancelable(false);
        trustDialog = builder.create();
        trustDialog.show();
    }
}
