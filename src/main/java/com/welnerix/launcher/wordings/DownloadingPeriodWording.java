/*
 * Fills the two downloading-stage message strings from the loaded wordings; construction throws if
 * either key is missing.
 */
package com.welnerix.launcher.wordings;

public class DownloadingPeriodWording {
	public static String downloadprogramfile;
	public static String exception;

	public DownloadingPeriodWording() throws Exception {
		downloadprogramfile = WordingsLoader.getProp("launcher.downloading.downloadprogramfile");
		exception = WordingsLoader.getProp("launcher.downloading.exception");
	}
}
