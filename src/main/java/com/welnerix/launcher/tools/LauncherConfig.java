package com.welnerix.launcher.tools;

/**
 * Fixed launcher settings exposed through static getters. A value changed here changes it for
 * every caller.
 */
public class LauncherConfig {
	/**
	 * 8 means 8 thread download software at same time
	 */
	private static final int numberOfThreadForDownloading = 8;
	/**
	 * 4 means 4 thread ping jar file at same time(for server activity check)
	 */
	private static final int numberOfThreadToPingFile = 4;

	/**
	 * Every class fetches its logger by this name, so all launcher output goes through one logger.
	 */
	private static final String loggerName = "TTLLauncherLogger";

	/**
	 * timeout in milliseconds for checking a server port
	 */
	private static final int serverPortCheckingTimeoutInMilliseconds = 700;

	/**
	 * 2000 means future connection checking server will timeout in 2 seconds later
	 */
	private static final int pingerbossTimeoutInMilliseconds = 2000;

	public static int getNumberofthreadfordownloading() {
		return numberOfThreadForDownloading;
	}

	public static int getNumberofthreadtopingfile() {
		return numberOfThreadToPingFile;
	}

	public static String getLoggername() {
		return loggerName;
	}

	public static int getServerportcheckingtimeoutinmilliseconds() {
		return serverPortCheckingTimeoutInMilliseconds;
	}

	public static int getPingerbosstimeoutinmilliseconds() {
		return pingerbossTimeoutInMilliseconds;
	}
}
