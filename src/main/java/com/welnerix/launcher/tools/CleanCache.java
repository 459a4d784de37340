/*
 * Deletes a file or a whole directory tree depth-first and logs each delete result. Children are
 * removed before their parent because File.delete only removes empty directories.
 */
package com.welnerix.launcher.tools;

import java.io.File;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanCache {
    private static final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());
    public static void delete(File file){
        if(!file.exists()){
            lvLogger.info("File not found: " + file.getAbsolutePath());
        } else if (file.isDirectory()) {
            // A null from list(), such as on an I/O error, throws NullPointerException here rather
            // than being skipped.
            if(Objects.requireNonNull(file.list()).length==0){
                boolean delete = file.delete();
                lvLogger.info("Directory is deleted ("+delete+") : " + file.getAbsolutePath());
            }
            else
            {
                String[] allDirectories = file.list();
                for (String temp : allDirectories!=null?allDirectories: new String[0]) {
                    File fileDelete = new File(file, temp);
                    // Recursion depth follows the directory nesting.
                    delete(fileDelete);
                }
                // Returns false and logs "false" if any child could not be removed.
                boolean delete = file.delete();
                lvLogger.info("Directory is deleted ("+delete+") : " + file.getAbsolutePath());
            }
        } else {
            boolean delete = file.delete();
            lvLogger.info("File is deleted ("+delete+") : " + file.getAbsolutePath());
        }
    }
}
