/*
 * Pre-download stage. It downloads and merges the online configuration through GetOnlineConfig,
 * reads the file-name-and-checksum list and the jar URL, and publishes both on MainForGetJar for
 * the downloading stage. It then removes files in the download directory judged unnecessary
 * against that list. Finally it runs a PingerBoss with the configured thread count to check file
 * availability on the server. Any exception closes the window with a failure that includes the
 * exception message.
 */
package com.welnerix.launcher;

import com.welnerix.launcher.object.BasicInfoObject;
import com.welnerix.launcher.object.FileNameAndChecksumObject;
import com.welnerix.launcher.predownload.GetOnlineConfig;
import com.welnerix.launcher.predownload.PingerBoss;
import com.welnerix.launcher.predownload.UnnecessaryCleaner;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.tools.RegexURL;
import com.welnerix.launcher.wordings.PreDownloadPeriodWording;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PreDownloadPeriod {

	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public static PreDownloadPeriod getInstance() {
		return new PreDownloadPeriod();
	}

	final void doIt() {

		// Download config from server
		BasicInfoObject info = MainForGetJar.launcherInfo;

		try {
			GetOnlineConfig onlineConfig = new GetOnlineConfig(info);
			lvLogger.info("Start to download configuration files");
			onlineConfig.downloadConfig();
			lvLogger.info("Merging configuration files");
			onlineConfig.mergeAndCopyProperties();

			lvLogger.info("Loading configuration file values");
			List<FileNameAndChecksumObject> lvFileToChecksum = onlineConfig.getPropertiesValues();

			// urlForJars must be set here, because the PingerBoss below and DownloadingPeriod both
			// read it from MainForGetJar.
			MainForGetJar.urlForJars = new RegexURL(onlineConfig.getUrlToJars());
			MainForGetJar.jarAndJreInfo = lvFileToChecksum;

			// Delete unnecessary
			UnnecessaryCleaner.getInstance().deleteUnnecessary(lvFileToChecksum, MainForGetJar.launcherInfo.getDownloadDirString());

			lvLogger.info("Checking program files availability on server");

			lvLogger.info(
					"Creating " +
							LauncherConfig.getNumberofthreadtopingfile() +
							" threads for checking file availability"
			);

			MainForGetJar.WindowL.setSecondLine(PreDownloadPeriodWording.availabilitychecking);

			// Create a BOSS
			new PingerBoss(LauncherConfig.getNumberofthreadtopingfile(), MainForGetJar.urlForJars);
			MainForGetJar.WindowL.setSecondLine(PreDownloadPeriodWording.availabilitycheckingdone);

			lvLogger.info("###########################");
			lvLogger.info("#End of PreDownload Period#");
			lvLogger.info("###########################");

		} catch (Exception e) {
			lvLogger.error("Exception in PreDownloadPeriod", e);
			MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.exception + e.getMessage());
		}
	}
}
