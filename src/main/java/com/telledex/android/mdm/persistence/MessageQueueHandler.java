/*
 * Gives the app one shared access point to the queue of job execution results kept in SQLite. Each
 * method fetches the SQLiteDBHelper singleton again and delegates to it. Adding, reading and
 * deleting go through the helper's methods that take execution-result containers. The row count
 * and the transfer check look at both "jobtable" and "protojobtable". MessageQueueController uses
 * these calls to decide what to merge, send and remove.
 */
package com.telledex.android.mdm.persistence;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;

public class MessageQueueHandler {
    @SuppressLint("StaticFieldLeak")
    private static MessageQueueHandler instance;
    private final Context context;

    private MessageQueueHandler(Context context) {
        this.context = context;
    }

    /**
     * Only the application context of the first caller is kept, so the singleton never holds an
     * activity; contexts passed on later calls are ignored.
     */
    public static synchronized MessageQueueHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MessageQueueHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the job instance id, success flag, step instance id and serialized result reach the
     * helper; the container's UUID and its constructor id are not passed by this call.
     */
    public void addEntry(ExecutionResultContainer resultContainer) {
        SQLiteDBHelper sqLiteDBHelper = SQLiteDBHelper.getInstance(context);
        sqLiteDBHelper.addEntry(resultContainer.getJobInstanceId(),
                resultContainer.isIsSucceeded(),
                resultContainer.getJobStepInstanceId(),
                resultContainer.getSerializationResult());
    }

    public ArrayList<ExecutionResultContainer> getQueuedObjects() {
        SQLiteDBHelper sqLiteDBHelper = SQLiteDBHelper.getInstance(context);
        return sqLiteDBHelper.getQueuedObjects(context);
    }

    /**
     * Adds the row counts of both tables; for example, 3 queued legacy results plus 2 proto
     * results give 5.
     */
    public long getQueuedObjectsCount() {
        SQLiteDBHelper sqLiteDBHelper = SQLiteDBHelper.getInstance(context);
        return sqLiteDBHelper.getTableRowCountByName("jobtable") + sqLiteDBHelper.getTableRowCountByName("protojobtable");
    }

    public void deleteById(ArrayList<ExecutionResultContainer> list) {
        SQLiteDBHelper sqLiteDBHelper = SQLiteDBHelper.getInstance(context);
        sqLiteDBHelper.deleteById(list);
    }

    /**
     * True as soon as either table holds at least one row. MessageQueueController then merges the
     * queued entries into its send instead of sending only the new result.
     */
    public boolean isTransferNecessary() {
        SQLiteDBHelper sqLiteDBHelper = SQLiteDBHelper.getInstance(context);
        return !sqLiteDBHelper.isProtoJobResultTableEmpty() || !sqLiteDBHelper.isJobResultTableEmpty();
    }
}
