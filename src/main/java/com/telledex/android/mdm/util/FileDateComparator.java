/*
 * Orders files by last-modified time, oldest first; equal times compare as 0, and a missing file,
 * whose lastModified is 0, sorts first.
 */
package com.telledex.android.mdm.util;

import java.io.File;
import java.util.Comparator;

public class FileDateComparator implements Comparator<File> {

    @Override
    public int compare(File file1, File file2) {
        if (file1.lastModified() < file2.lastModified())
            return -1;
        else if (file1.lastModified() > file2.lastModified())
            return 1;
        else
            return 0;
    }

}
