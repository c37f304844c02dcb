/*
 * Shows a short toast reporting whether a log copy succeeded, naming LogfileHandler.logFileDir in
 * the success text.
 */
package com.telledex.android.mdm.util.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.LogfileHandler;

public class CopySucceededHandler extends Handler {
    private Context context;

    /**
     * Without a Looper argument, the handler is tied to the looper of the thread that constructs
     * it.
     */
    public CopySucceededHandler(Context context) {
        this.context=context;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data=msg.getData();

        // A missing "cpySccss" entry defaults to false, so it shows the failure toast.
        boolean copySucceeded=data.getBoolean("cpySccss",false);

        if(copySucceeded) {
            final String message=String.format(context.getString(R.string.logcopysucceeded),
                    LogfileHandler.logFileDir);
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context,R.string.logcopyfailed,Toast.LENGTH_SHORT).show();
        }
    }
}
