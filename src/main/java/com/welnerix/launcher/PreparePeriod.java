/*
 * Preparation stage, run before any server is chosen. It fails if basic settings reported an
 * initialization error, fills the window's server box from the configured download servers, sets
 * the title and the prompt, and calls selectOnlyOneAvailableServer.
 */
package com.welnerix.launcher;

import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.wordings.InitialPeriodWording;

import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

public class PreparePeriod {

    private static final org.slf4j.Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());
    private Logger javaUtilLogger = Logger.getLogger(LauncherConfig.getLoggername());

    public static PreparePeriod getInstance() {
	return new PreparePeriod();
    }

    final void doIt() {
	try {
	    String initializeError = MainForGetJar.launcherInfo.getInitializeError();
	    if (initializeError != null) {
		MainForGetJar.WindowL.setFirstLine("Error");
		MainForGetJar.WindowL.closeWithFailure(initializeError);
	    }
	    MainForGetJar.WindowL.setServersBox(MainForGetJar.launcherInfo.getDownloadServers());
	    MainForGetJar.WindowL.setTitleName(InitialPeriodWording.titlejarversion + " " + MainForGetJar.versionID);
	    MainForGetJar.WindowL.setFirstLine(InitialPeriodWording.selectdownloadserver);
	    // This stage does not block; main waits on isServerSelected afterwards before the
	    // remaining stages run.
	    MainForGetJar.WindowL.selectOnlyOneAvailableServer();
	} catch (Exception ex) {
	    lvLogger.error("Exception in PreparePeriod", ex);
	    MainForGetJar.WindowL.closeWithFailure(ex.getMessage());
	}
    }
}
