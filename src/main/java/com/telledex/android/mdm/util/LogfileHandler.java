/*
 * Gathers the application's log files from the internal files directory under log/, either as File
 * objects or as the text lines of one process, deletes them, and copies them to a telledex/logs
 * folder on external storage. Files are assigned to a process by name: a name containing
 * MainProcess or CentralJobServiceRemote. Each group is ordered with the shared FileDateComparator
 * before it is read. writeInnerLogToSD builds on grabLogFile, runs on its own thread, and reports
 * success or failure to the caller's Handler as a Bundle boolean. logFileDir and
 * dropExternalLoggingDir build the external folder path the same way.
 */
package com.telledex.android.mdm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods to handle the (log)files produced by the application.
 */
public class LogfileHandler {
    
    private final static Logger logger = LoggerFactory.getLogger(LogfileHandler.class);
    /**
     * Appended after EXTERNAL_FOLDER_NAME in dropExternalLoggingDir, which gives the same folder
     * as logFileDir without the trailing slash.
     */
    private static final String logDirectory = "/logs";
    
    /**
     * One shared comparator instance sorts every per-process file list, and its ordering decides
     * the order in which logs are concatenated.
     */
    private static final FileDateComparator fileDateComparator = new FileDateComparator();
    private static final String EXTERNAL_FOLDER_NAME = "telledex";
    
    /**
     * Built once at class load as the external storage path + "/telledex/logs/". Callers append a
     * file name directly, as in logFileDir + "Event-Log.log".
     */
    public static final String logFileDir = Environment.getExternalStorageDirectory().getPath() + "/" + EXTERNAL_FOLDER_NAME + "/" + "logs" + "/";
    /**
     * Resolved against context.getFilesDir(), so the internal logs live in the app's private files
     * directory under log/.
     */
    private static final String INTERNAL_LOGGING_FOLDER = "/log/";



    /**
     * Collects the logfiles found in the internal logging directory of the application.
     * 
     * @return A list of the logfiles, empty if none were found.
     * 
     */
    public static ArrayList<File> grabLogFile(Context context)
    {

        final ArrayList<File> logLines = new ArrayList<File>();

        logger.info("Trying to receive logfile from internal storage.");

        try {

              // Any exception from here on, including one from the Context, is logged, and the
              // list gathered so far is returned.
              File logDir = new File(context.getFilesDir().getPath() + INTERNAL_LOGGING_FOLDER);
            


            //if there is no logging directory or no logfile has been written, return the empty list
            if (!logDir.exists() || (logDir.list().length == 0)) {
                logger.warn("No logfiles were found.");
                return logLines;
            }


            // Every entry of the directory is returned, whichever process wrote it; callers filter
            // by name themselves.
            for (File file : logDir.listFiles()) {

                if (file != null) {
                    try {
                        logLines.add(file);
                    } catch (Exception e){
                        logger.error("A general Exception occurred. Exception follows...");
                        logger.error(HelperUtils.getStackTraceAsString(e));
                        return logLines;
                    }
                }
            }


        } catch (Exception e) {
            logger.error("Grabbing of internal logfiles failed. Exception follows...");
            logger.error(e.getMessage());
        }

        return logLines;
    }


    @SuppressLint("NewApi")
    public static ArrayList<String> grabLogFileAsArrayList(boolean remoteProcess, Context context)
    {

        final ArrayList<String> logLines = new ArrayList<String>();
        // Selects the file-name fragment to match: remoteProcess true keeps only files whose names
        // contain CentralJobServiceRemote, and false keeps only those containing MainProcess.
        String processIdentifier = remoteProcess? "CentralJobServiceRemote" : "MainProcess";

        logger.info("Trying to receive logfile from internal storage.");

        // Unlike grabLogFile, this method has no outer catch, so an exception from getFilesDir or
        // from listing the directory reaches the caller.
        File logDir = new File(context.getFilesDir().getPath() + INTERNAL_LOGGING_FOLDER);


        //if there is no logging directory or no logfile has been written, return a placeholder line
        if (!logDir.exists() || (logDir.list().length == 0)) {
            logger.warn("No logfile was found.");
            logLines.add("Logfile is empty");

            return logLines;
        }
        ArrayList<File> files = new ArrayList<>(2);

        for (File file : logDir.listFiles()) {

            if (file.getName().contains(processIdentifier)) {
                files.add(file);
            }
        }

        // Lines are concatenated in the comparator's order, so the result reads as one continuous
        // log across all matching files.
        Collections.sort(files, fileDateComparator);

        for (File currentFile : files) {
            // A file that fails to open or read is logged and skipped. Lines already added from it
            // stay in the list, and the loop moves on to the next file.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile)))) {
                String line;
                while((line = reader.readLine()) != null) {
                    logLines.add(line);
                }

            }
            catch (FileNotFoundException e) {
                logger.error("A FileNotFoundException occurred while trying to grab logfile. Exception follows.");
                logger.error(HelperUtils.getStackTraceAsString(e));
            } catch (IOException e) {
                logger.error("A IOException occurred while trying to grab logfile. Exception follows.");
                logger.error(HelperUtils.getStackTraceAsString(e));
            } catch (Exception e) {
                logger.error("A general Exception occurred while trying to grab logfile. Exception follows...");
                logger.error(HelperUtils.getStackTraceAsString(e));
            }
        }

        // Also reached when files exist but none match the process or all are empty, so a normal
        // return always carries at least one line.
        if (logLines.size() == 0) {
            logLines.add("Logfile is empty");
        }

        return logLines;
    }
    
    /**
     * Removes the entries of the internal log directory but keeps the directory itself; the method
     * returns normally whatever happens inside.
     */
    public static void dropInternalLoggingDir(Context appContext) {
        try {

            File logDir = new File(appContext.getFilesDir().getPath() + INTERNAL_LOGGING_FOLDER);



            //nothing to delete if there is no logging directory or no logfile has been written
            if (!logDir.exists() || (logDir.list().length == 0)) {
                return;
            }


            for (File file : logDir.listFiles()) {

                if (file != null) {
                    file.delete();
                }
            }


        } catch (Exception e) {

        }
    }



    /**
     * Deletes the logfiles in the external logging directory and the directory itself.
     * @return true if the directory existed and could be deleted
     */
    static boolean dropExternalLoggingDir() {
        // Points to the same location as logFileDir, written here without the trailing slash.
        // Entries are removed first because File.delete only removes an empty directory, and the
        // returned value is that of the final directory delete.
        File oldFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + EXTERNAL_FOLDER_NAME + logDirectory);
        
        if(oldFile.exists()) {
            File[] files = oldFile.listFiles();
            for(File log : files) {
                log.delete();
            }

            return oldFile.delete();
        }

        return false;
    }

    /**
     * Fetches Inner Logs from internal storage of Application-Cache, and writes them to the log directory on the sd card
     *
     * Event Log
     * Action Log
     */
    public static void writeInnerLogToSD(final Handler delayHandler, final Context appConntext) {
        // The work runs on a new named thread, so the method returns at once and the outcome
        // arrives later as a Message on delayHandler.
        Thread t = new Thread("Write inner log to sd") {
            boolean executionResult;

            @Override
            @SuppressLint("NewApi")
            public void run() {

                ArrayList<File> innerLogs = grabLogFile(appConntext);
                ArrayList<File> mainProcessLogs = new ArrayList<File>(2);
                ArrayList<File> jobServiceProcessLogs = new ArrayList<File>(2);

                // A name containing both markers goes to the main-process group because
                // MainProcess is tested first. Names with neither marker are not copied.
                for (File f : innerLogs) {

                    if (f.getName().contains("MainProcess")) {
                        mainProcessLogs.add(f);
                    }
                    else if (f.getName().contains("CentralJobServiceRemote")) {
                        jobServiceProcessLogs.add(f);
                    }

                }

                Collections.sort(mainProcessLogs, fileDateComparator);
                Collections.sort(jobServiceProcessLogs, fileDateComparator);

                byte[] bytes, separatorBytes;
                try {

                    //Check whether sdcard is mounted, if not throw exception
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        throw new FileNotFoundException("SDCard not mounted, unable to copy log");
                    }
                    boolean dirExists = false;
                    File externalFolderFile = new File(logFileDir);
                    if (!externalFolderFile.exists()) {
                        dirExists = externalFolderFile.mkdirs();
                    } else {
                        dirExists = true;
                    }
                    // Every existing file in the external folder is deleted before writing, so
                    // only the two freshly built logs remain. If mkdirs fails, opening the output
                    // stream below throws and the result is false.
                    if (dirExists) {
                        File[] ar = externalFolderFile.listFiles();

                        for (File f : ar) {
                            f.delete();
                        }
                    }
                    // One buffer is reused for both output files, and each read copies c bytes.
                    // For example, a 20000-byte log read in full chunks is written as 8196 + 8196
                    // + 3608.
                    bytes = new byte[8196];

                    if (innerLogs.size() == 0) {
                        logger.error("Unable to access log files.");
                    }

                    String newline = System.getProperty("line.separator");
                    // The separator follows every copied file, including the last, so each
                    // non-empty output ends with it.
                    String separator = newline + "#################### NEW LOG STARTS HERE ####################" + newline;

                    separatorBytes = separator.getBytes();

                    //Create Event Log
                    try (FileOutputStream outStream = new FileOutputStream(new File(logFileDir + "Event-Log.log"))) {
                        for (File mainProcLog : mainProcessLogs) {

                            int c;

                            try (FileInputStream logFileStream = new FileInputStream(mainProcLog)) {
                                //cycle through bytes and write
                                while ((c = logFileStream.read(bytes, 0, bytes.length)) != -1) {
                                    outStream.write(bytes, 0, c);
                                }

                                //write separator
                                outStream.write(separatorBytes, 0, separatorBytes.length);
                            }
                        }
                    }

                    //Create Action Log
                    try (FileOutputStream outStream = new FileOutputStream(new File(logFileDir + "Action-Log.log"))) {
                        for (File procLog : jobServiceProcessLogs) {

                            int c;

                            try (FileInputStream logFileStream = new FileInputStream(procLog)) {
                                //cycle through bytes and write
                                while ((c = logFileStream.read(bytes, 0, bytes.length)) != -1) {
                                    outStream.write(bytes, 0, c);
                                }

                                //write separator
                                outStream.write(separatorBytes, 0, separatorBytes.length);
                            }
                        }
                    }
                    // Set only after both outputs close without exception. Any failure, even after
                    // Event-Log.log was written, yields false.
                    executionResult = true;
                } catch (Exception e) {

                    logger.error("A general Exception occurred. Exception follows...");
                    logger.error(HelperUtils.getStackTraceAsString(e));
                    executionResult = false;

                }

                // Sent on both success and failure; the receiver reads the flag from the Bundle
                // key cpySccss.
                Message m = delayHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putBoolean("cpySccss", executionResult);
                m.setData(b);
                delayHandler.sendMessage(m);
            }
        };
        t.start();
    }

}
