/*
 * Closes wait dialogs in the FragmentActivity given to the constructor and reacts to enrollment
 * and certificate results, driven by boolean extras read under the static keys. The import flag
 * removes the fragment tagged "importdialog". The enrollment flag removes "enrolldialog", may show
 * an alert with the result text, passes on the result code and finishes the activity on RESULT_OK.
 * The ask-user flag together with certificate information opens the trust dialog when the activity
 * is a ServerConfigurationActivity. With a null activity the receiver does nothing.
 */
package com.telledex.android.mdm.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.ServerConfigurationActivity;
import com.telledex.android.mdm.results.CertificateInformation;

public class RemoveWaitDialogReceiver extends BroadcastReceiver {

    public static String activityResult = "activityResultCode";
    public static String activityAskUser = "activityAskUser";
    public static String activityResultString = "activityResultString";
    public static String removeAction = "remove.wait.dialog";
    public static String removeImportDialog = "removeImportDialog";
    /**
     * The string value differs from the field name, so senders must put the extra under this
     * constant rather than retyping the key.
     */
    public static String removeEnrollmentDialog = "removeEnrollementDialog";
    public static String certificateInformation = "certificateInformation";
    private FragmentActivity activity;

    public RemoveWaitDialogReceiver(FragmentActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean removeImportDialog = intent.getBooleanExtra(RemoveWaitDialogReceiver.removeImportDialog, false);
        boolean removeEnrollmentDialog = intent.getBooleanExtra(RemoveWaitDialogReceiver.removeEnrollmentDialog, false);
        boolean askUser = intent.getBooleanExtra(RemoveWaitDialogReceiver.activityAskUser, false);
        CertificateInformation certificateInformation = (CertificateInformation) intent.getExtras().getSerializable(RemoveWaitDialogReceiver.certificateInformation);
        FragmentTransaction fragmentTransaction = null;

        if (activity != null) {
            fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        }

        // All branches depend on this check, so a receiver built with a null activity ignores
        // every broadcast.
        if (fragmentTransaction != null) {
            if (removeImportDialog) {
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("importdialog");
                if (prev != null) {
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // has saved its state, at the cost of that change not being restored.
                    fragmentTransaction.remove(prev);
                    fragmentTransaction.commitAllowingStateLoss();
                }

            }
            if (removeEnrollmentDialog) {
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("enrolldialog");
                if (prev != null) {
                    // A fresh transaction is used here because the shared one may already have
                    // been committed by the import branch, and a transaction cannot be committed
                    // twice.
                    activity.getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
                }

                String enrollmentResultString = intent.getStringExtra(RemoveWaitDialogReceiver.activityResultString);
                // The alert appears only for non-empty text that does not contain "NO_TOAST"; for
                // example, a text carrying that marker closes the dialog silently.
                if (!TextUtils.isEmpty(enrollmentResultString) && !enrollmentResultString.contains("NO_TOAST")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(enrollmentResultString);
                    builder.setTitle(context.getString(R.string.enrollfailureMsgBox));

                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    // Not cancelable, so only the Ok button, which just dismisses, closes the
                    // alert.
                    builder.setCancelable(false);
                    builder.create().show();
                }
                // A missing extra yields 0, which is Activity.RESULT_CANCELED, so the activity
                // stays open.
                int enrollmentResultCode = intent.getIntExtra(RemoveWaitDialogReceiver.activityResult, 0);
                this.activity.setResult(enrollmentResultCode);
                if (enrollmentResultCode == Activity.RESULT_OK) {
                    this.activity.finish();
                }
            }
            // Both the flag and a non-null certificate are needed; other activity types ignore the
            // request.
            if (askUser && certificateInformation != null) {
                if (this.activity instanceof ServerConfigurationActivity) {
                    ((ServerConfigurationActivity) this.activity).startTrustDialog(certificateInformation);
                }
            }
        }
    }

}
