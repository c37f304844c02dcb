/*
 * Shows a modal progress dialog with an indeterminate spinner and the running-process title and
 * wait message. The user cannot cancel it, so the code that shows it must also dismiss it.
 */
package com.telledex.android.mdm.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telledex.android.mdm.R;

public class ProgressDialogFragment extends DialogFragment {
    
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
      // Theme 0 lets the style choose its default theme; the dialog's own theme is set in
      // onCreateDialog.
      setStyle(STYLE_NORMAL, 0);
      
      
  }
  
  @Override @NonNull
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    
    final ProgressDialog progressDialog = new ProgressDialog(
        getActivity(), R.style.WhiteTextDialogTheme);
    
    this.setCancelable(false);
    
    progressDialog.setTitle(this.getString(R.string.processrunning));
    progressDialog.setMessage(this.getString(R.string.wait));
    progressDialog.setIndeterminate(true);
    return progressDialog;
  }
}
