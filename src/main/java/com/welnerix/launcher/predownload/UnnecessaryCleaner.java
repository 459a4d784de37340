/*
 * Deletes the plain files in one directory whose names are not in a given list, while keeping any
 * name ending in ".log" or matching ".properties" with optional trailing digits. Subdirectories
 * are never touched. getInstance returns a fresh instance on each call. deleteUnnecessary lists
 * the folder once and checks each entry with isExisting before deleting it.
 */
package com.welnerix.launcher.predownload;

import com.welnerix.launcher.object.FileNameAndChecksumObject;
import com.welnerix.launcher.tools.LauncherConfig;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnnecessaryCleaner {
    private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());
    public static UnnecessaryCleaner getInstance(){
        return new UnnecessaryCleaner();
    }

    /**
     * Matches by bare file name only, not by path or checksum, using a linear scan per file.
     */
    private boolean isExisting (List<FileNameAndChecksumObject> lvFileToChecksum, File lvFile){
        for(FileNameAndChecksumObject oneFileToChecksum : lvFileToChecksum){
            if(oneFileToChecksum.getName().equals(lvFile.getName())){
                return true;
            }
        }
        return false;
    }
    public void deleteUnnecessary(List<FileNameAndChecksumObject> pFileToChecksum, String pDirectory){
        lvLogger.info("#########################################");
        lvLogger.info("Cleaning unrelated files from folder: " + pDirectory);
        File folder = new File(pDirectory);
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so the loop
        // then runs over an empty array and deletes nothing.
        for(File file: files!=null?files: new File[0]){
            // For example, "app.properties2" matches the regex, but "app.properties.bak" does not
            // and may be deleted.
            if(isExisting(pFileToChecksum,file)||file.getName().endsWith(".log")||file.getName().matches(".*\\.properties\\d*")){
                lvLogger.info("Found related file: " + file.getName());
            } else {
                // Unlisted directories are kept.
                if(!file.isDirectory()){
                    lvLogger.info("Delete unnecessary: " +file.getName());
                    file.delete();
                }
            }
        }
        lvLogger.info("End of Cleaning unrelated files from folder: " + pDirectory);
        lvLogger.info("#########################################");
    }
}
