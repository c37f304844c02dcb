/*
 * Builds a list of storage volumes by scanning the kernel mount table line by line and pairing it
 * with the platform's primary external storage path. The primary volume is always placed at index
 * 0 with display number -1, while other volumes get display numbers counting up from 1 in the
 * order they appear. A set of mount points already taken keeps each path from being listed twice.
 */
package com.telledex.android.mdm.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageUtils {

    private static Logger logger = LoggerFactory.getLogger(StorageUtils.class);

    /**
     * Immutable description of one volume; internal is set true only for the primary volume, and
     * only when that volume is not removable.
     */
    public static class StorageInfo {
        public final String path;
        public final boolean internal;
        public final boolean readonly;
        public final int display_number;

        StorageInfo(String path, boolean internal, boolean readonly, int display_number) {
            this.path = path;
            this.internal = internal;
            this.readonly = readonly;
            this.display_number = display_number;
        }
    }

    /**
     * A failure while reading or parsing stops the scan and returns the entries collected so far
     * (an empty list if the file cannot be opened), and the fallback entry at the end is then
     * skipped.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();

        try (BufferedReader bufReader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            int cur_display_number = 1;
            String sVold = Environment.getExternalStorageDirectory().getPath();
            boolean externalSDRemovable = Environment.isExternalStorageRemovable();
            boolean sdCardIsInternal = !externalSDRemovable;
            String sExternalState = Environment.getExternalStorageState();
            boolean sAvailable = false;
            // sAvailable only decides whether the primary path is added as a fallback after the
            // scan.
            if (sExternalState.equals(Environment.MEDIA_MOUNTED) || sExternalState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                sAvailable = true;
            }

            // Lets us know if the sdcard is read only
            boolean sdIsReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

            Set<String> storagesSeen = new HashSet<>();

            while ((line = bufReader.readLine()) != null) {
                // Only lines mentioning vfat, /mnt or /storage are parsed; their fields are space
                // separated as device, mount point, file system type and options.
                if (line.contains("vfat") || line.contains("/mnt") || line.contains("/storage")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); //device
                    String unused = tokens.nextToken(); //mount point
                    if (storagesSeen.contains(unused)) {
                        continue;
                    }
                    tokens.nextToken(); //file system type
                    String flags = tokens.nextToken();
                    List<String> flagList = Arrays.asList(flags.split(","));
                    // Options are a comma separated list, so "ro,relatime" gives readonly true and
                    // "rw,nosuid" gives false.
                    boolean readonly = flagList.contains("ro");

                    // The primary path is inserted at the front without passing the vold filter
                    // below.
                    if (unused.equals(sVold)) {
                        storagesSeen.add(sVold);
                        list.add(0, new StorageInfo(sVold, sdCardIsInternal, readonly, -1));
                        continue;
                    }
                    // Other volumes must come from a vold block device and must not be secure,
                    // asec, obb, device-mapper or tmpfs mounts; rejected lines are not marked as
                    // seen.
                    if (line.contains("/dev/block/vold") &&
                        !line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") &&
                        !line.contains("tmpfs")) {
                        storagesSeen.add(unused);
                        list.add(new StorageInfo(unused, false, readonly, cur_display_number++));
                    }
                }

            }
            // it looks like the sdcard in /mnt/sdcard is connected but it's not mentioned in /proc/mounts so we add it here
            if ((!storagesSeen.contains(sVold)) && (sAvailable)) {
                list.add(0, new StorageInfo(sVold, sdCardIsInternal, sdIsReadOnly, -1));
            }

        } catch (NoSuchMethodError ignore) {
            logger.error("Error while determining external storage list.");
        } catch (Exception e) {
            logger.error("Error while determining external storage list.");
            logger.error(HelperUtils.getStackTraceAsString(e));
        }
        return list;
    }
}
