/*
 * Stores one protobuf job result through SQLiteDBHelper, reads it back and deletes it by row id.
 * Around these steps it checks that MessageQueueHandler.isTransferNecessary is true while the
 * entry is queued and false once it is deleted.
 */
package com.telledex.android.mdm.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages;

/**
 * Uses the Robolectric runner directly for an Application context, without the JobTest or
 * enrolled-device setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtoJobResultQueueTest {

    @Test
    public void queuedResultIsReadBackUntilDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the step type, instance id 42, endpoint and state are set; the equality check below
        // covers every field, so each must come back unchanged.
        AndroidEndpointMessages.AndroidJobResult result = AndroidEndpointMessages.AndroidJobResult.newBuilder()
                .setJobStepType(AndroidEndpointMessages.AndroidJobStepType.DEVICE_LOCK)
                .setAndroidMicrostepIdentifier(AndroidEndpointMessages.AndroidMicrostepIdentifier.newBuilder().setJobInstanceId(42))
                .setAndroidEndpointGuid("endpoint")
                .setMicroStepState(AndroidEndpointMessages.AndroidMicroStepState.Success)
                .build();

        SQLiteDBHelper db = SQLiteDBHelper.getInstance(app);
        db.addProtoJobResultEntry(result);

        assertTrue(MessageQueueHandler.getInstance(app).isTransferNecessary());
        SQLiteDBHelper.SqLiteAndroidJobResult stored = db.getFirstProtoJobResultEntry();
        // Protobuf messages compare by value, so the stored row must parse back to an equal
        // message.
        assertEquals(result, stored.androidJobResult);
        // The delete uses row_id from the entry just read, and returns true when it removed it.
        assertTrue(db.deleteProtoJobResultEntryById(stored.row_id));
        assertFalse(MessageQueueHandler.getInstance(app).isTransferNecessary());
    }
}
