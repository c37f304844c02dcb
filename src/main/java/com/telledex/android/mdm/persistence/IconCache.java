/*
 * Caches app icons as files named after their bundle identifier, in an "icons" folder under the
 * app's private files directory. putIcon writes an icon only when no file of that exact name
 * exists yet. The first icon stored for an identifier is therefore kept, and later ones are
 * ignored. getIcon rebuilds the same path and reads the whole file back into a byte array. Both
 * methods return early on a null context, and I/O errors are logged rather than thrown, so callers
 * see either nothing written or a null result.
 */
package com.telledex.android.mdm.persistence;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.telledex.android.mdm.util.StackTraceUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconCache {

    private static Logger logger = LoggerFactory.getLogger(IconCache.class);

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void putIcon(Context context, String bundleIdentifier, byte[] icon) {

        // A null icon is only logged, so the identifier gets no file and getIcon later returns
        // null for it.
        if(icon == null){
            logger.info("No icon for bundleIdentifier " + bundleIdentifier + " found...");
            return;
        }
        if(context == null) {
            logger.warn("putIcon() - Context was null, returning");
            return;
        }

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getFilesDir();
        // File drops the trailing separator, so this path and the one built in getIcon resolve to
        // the same folder.
        File iconDirectory = new File(directory.getPath() + File.separator + "icons" + File.separator);

        // create directory if not existing
        if(!iconDirectory.exists()) {
            logger.debug("created icon directory... beginning with image caching");
            iconDirectory.mkdirs();
        }

        // check if file with bundleIdentifier already exists
        for(File file : iconDirectory.listFiles()) {
            if(file.getName().equals(bundleIdentifier)) {
                logger.debug("file existed, no need to save icon");
                return;
            }
        }

        logger.debug("File was not found, beginning with persisting.");

        // The identifier is used directly as the file name, so getIcon must be given the same
        // string to find the icon.
        File icon_file = new File(iconDirectory.getPath() + File.separator + bundleIdentifier);
        logger.debug("File: " + icon_file.getName() + " will be written.");

        // Opening the stream creates the file, and try-with-resources closes it even when the
        // write fails.
        try(FileOutputStream fos = new FileOutputStream(icon_file)) {
            fos.write(icon, 0, icon.length);
        } catch(FileNotFoundException fex) {
            logger.error("An FileNotFoundException occurred while persisting app icon. Exception follows...");
            logger.error(StackTraceUtility.getStackTraceAsString(fex));
        } catch(IOException ioex) {
            logger.error("An IOException occurred while persisting app icon. Exception follows...");
            logger.error(StackTraceUtility.getStackTraceAsString(ioex));
        } catch (Exception ex) {
            logger.error("An Exception occurred while persisting app icon. Exception follows...");
            logger.error(StackTraceUtility.getStackTraceAsString(ex));
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static byte[] getIcon(Context context, String bundleIdentifier) {
        if(context == null) {
            logger.warn("getIcon() - Context was null, returning null");
            return null;
        }

        File icon_file;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getFilesDir();
        File iconDirectory = new File(directory.getPath() + File.separator + "icons" + File.separator);
        // Built with the same directory and naming rule as putIcon.
        icon_file = new File(iconDirectory.getPath() + File.separator + bundleIdentifier);


        // A missing file skips reading and falls through to return null.
        if(icon_file.exists()) {
            logger.debug("icon found... reading from filesystem.");

                try (FileInputStream fis = new FileInputStream(icon_file)) {
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        // Copies through an 8196-byte buffer until read reports no more bytes; a
                        // 20000-byte icon, for example, may take reads of 8196, 8196 and 3608
                        // bytes.
                        byte[] bytes = new byte[8196];
                        int bytesRead = 0;
                        while ((bytesRead = fis.read(bytes, 0, bytes.length)) > 0) {
                            bos.write(bytes, 0, bytesRead);
                        }
                        logger.debug("Icon successfully read, proceeding...");
                        byte[] byteContent = bos.toByteArray();
                        return byteContent;
                    }
                } catch (FileNotFoundException fex) {
                    logger.error("An FileNotFoundException occurred while persisting app icon. Exception follows...");
                    logger.error(StackTraceUtility.getStackTraceAsString(fex));
                } catch (IOException ioex) {
                    logger.error("An IOException occurred while persisting app icon. Exception follows...");
                    logger.error(StackTraceUtility.getStackTraceAsString(ioex));
                }
        }
        // Reached when the file is absent or when reading failed and the error was logged.
        return null;
    }
}
