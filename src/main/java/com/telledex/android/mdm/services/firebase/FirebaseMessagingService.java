/*
 * Handles incoming push messages. It reads the lower-cased "payload" field. When the server's
 * "serverscheme" number is not above the client's fixed scheme number, a "getjob" payload becomes
 * a start request to ServiceControlWrapper carrying the PushRequest job type. Any other payload
 * passes the checks but does nothing.
 */
package com.telledex.android.mdm.services.firebase;

import android.content.Intent;

import com.telledex.android.mdm.execution.JobExecutionWorkType;
import com.telledex.android.mdm.services.ServiceControlWrapper;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {


    private static Logger logger = LoggerFactory.getLogger(FirebaseMessagingService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        logger.info("Received MDM-Servers push. Processing message.");

        Map<String, String> messageData = remoteMessage.getData();
        // A missing key and an empty string are both treated as no command.
        String actionObject = messageData.get("payload");

        if (actionObject == null || actionObject.equals("")) {
            logger.info("Received empty/invalid command. Stop processing push message.");
        } else {
            actionObject = actionObject.toLowerCase();
            int serverBuildNr = 0;
            // If "serverscheme" is absent, get returns null and toLowerCase throws; the catch
            // leaves serverBuildNr at 0, so the message still passes the check below, as does any
            // value that fails to parse.
            try {
                String buildNr = messageData.get("serverscheme").toLowerCase();
                serverBuildNr = Integer.parseInt(buildNr);
            } catch (Exception e) {
                logger.error("Communication scheme version of server cannot be evaluated." + "Exception follows... ");
                logger.error(e.getMessage());
            }
            int currBuildNr = 880;
            // Equal or older server schemes are accepted: 880 or 875 runs, while 881 is only
            // logged.
            if (serverBuildNr <= currBuildNr) {
                if (actionObject.equals("getjob")) {
                    Intent tmp = new Intent(getApplicationContext(), ServiceControlWrapper.class);
                    tmp.putExtra("jobType", JobExecutionWorkType.PushRequest.getValue());
                    getApplicationContext().startService(tmp);
                }
            } else {
                logger.error(String.format(Locale.US, "Communication scheme version of client(%d) " +
                        "and server(%d) does not match! Job execution stopped. " +
                        "Please contact system administration", currBuildNr, serverBuildNr));
            }
        }
    }
}
