/*
 * Final stage. It checks the downloaded server through ServerPortChecking, reports ready or not
 * ready on the window, and builds the launch command from the module's properties file name. It
 * then shows the finished messages and executes the command. The method ends with System.exit(0)
 * after a two-second pause, which is also reached on the null-command and failed-launch paths
 * whenever closeWithFailure returns.
 */
package com.welnerix.launcher;

import com.welnerix.launcher.postdownload.LaunchingCommand;
import com.welnerix.launcher.postdownload.ServerPortChecking;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.wordings.PostDownloadPeriodWording;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostDownloadPeriod {
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public static PostDownloadPeriod getInstance() {
		return new PostDownloadPeriod();
	}

	final void doIt() {
		// A module named "abc", for example, gives "abc.properties".
		String mixProperties = MainForGetJar.launcherInfo.getModuleName() + ".properties";
		boolean lvIsServerReady = new ServerPortChecking(MainForGetJar.launcherInfo.getDownloadDirString()).getIsConnected();
		lvLogger.info("Server port checking of the downloaded jars: " + (lvIsServerReady ? "ready" : "not ready"));
		MainForGetJar.WindowL.setSecondLine(lvIsServerReady ? PostDownloadPeriodWording.serverready : PostDownloadPeriodWording.servernotready);
		String launchingCommand = LaunchingCommand.getCommand(mixProperties);

		// Switch the UI firstLine
		MainForGetJar.WindowL.setFirstLine(PostDownloadPeriodWording.finishedupdate);
		MainForGetJar.WindowL.setSecondLine(PostDownloadPeriodWording.openingthesoftware);
		Runtime rt = Runtime.getRuntime();

		if (launchingCommand == null) {
			lvLogger.error("launchingCommand is null");
			MainForGetJar.WindowL.closeWithFailure(PostDownloadPeriodWording.commandnull);
		} else {
			try {
				if (System.getProperty("os.name").contains("Linux"))
					launchingCommand = launchingCommand.replaceAll("\"", "");
				lvLogger.info("Running Command: " + launchingCommand);
				rt.exec(launchingCommand);
			} catch (Exception e) {
				lvLogger.error("Failed to launch the software", e);
				MainForGetJar.WindowL.closeWithFailure(PostDownloadPeriodWording.brokenjava);
			}

			// Normal Closing
			lvLogger.info("Successful to launch WV");
		}
		lvLogger.info("----- End of this log File (Without fatal error)-----");

		try {
			// The exit is delayed two seconds even if this sleep is interrupted, since the
			// interruption is ignored.
			TimeUnit.SECONDS.sleep(2);
		} catch (InterruptedException ignored) {
		}
		System.exit(0);
	}
}
