/*
 * On a full package removal whose data string contains com.telledex.android.mdm.samsung, deletes
 * the Samsung public key store file from this app's private files. Other actions and other
 * packages are ignored.
 */
package com.telledex.android.mdm.receiver.specialpurposereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.telledex.android.sharedlib.SharedCertificateHelper;

public class ExtensionDeletionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	System.out.println("package deletion received!");
        if (intent.getAction()
                    .equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
            String packageName = intent.getDataString();
            if(packageName.contains("com.telledex.android.mdm.samsung")){
            	Log.w("ExtensionDelReceiver", "Samsung Extension Uninstalled");
            	// Exceptions from building the wrapper or deleting the file are logged rather than
            	// thrown, so the broadcast completes either way.
            	try {
            		ContextWrapper extensionContext = new ContextWrapper(context);
            		extensionContext.deleteFile(SharedCertificateHelper.getSamsungPublicKeyStoreName());
            	} catch (Exception e){
            		Log.e("ExtensionDelReceiver", "error while accessing Samsung Public Keystore file", e);
            	}
            }
        }
    }
}
