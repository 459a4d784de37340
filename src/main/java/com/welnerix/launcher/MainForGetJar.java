/*
 * Entry point that drives the launcher through its stages. Class initialization loads wordings,
 * builds the window and reads basic settings before main runs. main then runs the preparation
 * stage and polls every 100 ms until a server is selected in the window. After that it runs the
 * initial, pre-download, downloading and post-download stages in that order, and they share state
 * through these static fields.
 */
package com.welnerix.launcher;

import com.welnerix.launcher.UI.LauncherWindow;
import com.welnerix.launcher.object.BasicInfoObject;
import com.welnerix.launcher.object.FileNameAndChecksumObject;
import com.welnerix.launcher.tools.RegexURL;
import com.welnerix.launcher.wordings.WordingsLoader;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainForGetJar {

	public static final String versionID = "202011271120";
	public static final LauncherWindow WindowL;
	public static final BasicInfoObject launcherInfo;
	/**
	 * Assigned by PreDownloadPeriod, together with urlForJars; both are null during earlier
	 * stages.
	 */
	public static List<FileNameAndChecksumObject> jarAndJreInfo;
	public static RegexURL urlForJars;

	static {
		// load wordings
		new WordingsLoader();
		// initialize window
		WindowL = new LauncherWindow();
		// read basic settings
		launcherInfo = new BasicInfoObject();
	}

	/**
	 * 總程序,包含五個階段
	 * 1. PreparePeriod
	 * 2. InitialPeriod
	 * 3. PreDownloadPeriod
	 * 4. DownloadingPeriod
	 * 5. PostDownloadPeriod
	 *
	 * @param args 程式啟動時給予的參數會被存放在args內
	 */

	public static void main(String[] args) throws InterruptedException {

		PreparePeriod.getInstance().doIt();
		// run these method when server selected
		while (!MainForGetJar.WindowL.isServerSelected())
			TimeUnit.MILLISECONDS.sleep(100);
		handleProcessDownloadJAR();
	}

	public static void handleProcessDownloadJAR() {
		InitialPeriod.getInstance().doIt();
		PreDownloadPeriod.getInstance().doIt();
		DownloadingPeriod.getInstance().doIt();
		PostDownloadPeriod.getInstance().doIt();
	}
}
