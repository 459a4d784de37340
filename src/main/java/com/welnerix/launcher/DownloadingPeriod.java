/*
 * Runs the download stage. It shows the download message on the window, then constructs a
 * DownloaderBoss with the configured thread count and the jar URL that PreDownloadPeriod stored on
 * MainForGetJar. It logs the time that constructor call took as the download's elapsed time. Any
 * exception is logged and closes the window with a failure message.
 */
package com.welnerix.launcher;

import com.welnerix.launcher.downloading.DownloaderBoss;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.wordings.DownloadingPeriodWording;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DownloadingPeriod {
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public static DownloadingPeriod getInstance() {
		return new DownloadingPeriod();
	}

	final void doIt() {

		try {

			// Switch the UI secondLine to the download message
			MainForGetJar.WindowL.setSecondLine(DownloadingPeriodWording.downloadprogramfile);

			lvLogger.info(
					"Creating " + LauncherConfig.getNumberofthreadfordownloading() + " threads for download program file");

			// Create a BOSS
			long tStart = System.currentTimeMillis();
			new DownloaderBoss(
					LauncherConfig.getNumberofthreadfordownloading(),
					MainForGetJar.urlForJars
			);
			long tEnd = System.currentTimeMillis();
			long tDelta = tEnd - tStart;
			lvLogger.info("Download Period Elapsed time: " + tDelta + " (ms)");

		} catch (Exception e) {
			lvLogger.error("Exception in DownloadingPeriod", e);
			// A null message stays null and is concatenated as the text "null"; otherwise the
			// message is upper-cased before it is shown.
			String lvErrorMessage = e.getMessage() == null ? null : e.getMessage().toUpperCase();
			MainForGetJar.WindowL.closeWithFailure(DownloadingPeriodWording.exception + lvErrorMessage);
		}
		// This line is outside the try, so the end banner is also logged after a caught exception
		// whenever closeWithFailure returns.
		lvLogger.info("###########################");
		lvLogger.info("#End of Downloading Period#");
		lvLogger.info("###########################");
	}
}
