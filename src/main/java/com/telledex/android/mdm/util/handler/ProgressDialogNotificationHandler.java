/*
 * Dismisses the fragment tagged "dialog" whenever any message arrives, ignoring the message
 * contents; nothing happens unless the context is a FragmentActivity.
 */
package com.telledex.android.mdm.util.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * The ProgressDialogNotificationHandler removes the dialog fragment tagged "dialog" when it receives a message.
 *
 */
public class ProgressDialogNotificationHandler extends Handler {

    private final Context context;
       
    public ProgressDialogNotificationHandler(Context context) {
        this.context = context;
    }
    
    @Override
    public void  handleMessage(Message msg) {
		if ((context instanceof FragmentActivity)) {
			// The transaction is committed only when the fragment exists; otherwise it is dropped
			// unused.
			FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
			Fragment prev = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");

			if (prev != null) {
				ft.remove(prev);
				// commitAllowingStateLoss lets the removal run even after the activity has saved
				// its state, instead of throwing.
				ft.commitAllowingStateLoss();
			}

		}
    }
}
