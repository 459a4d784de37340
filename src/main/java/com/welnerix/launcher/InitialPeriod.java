/*
 * Performs the launcher's initial stage. It ensures the download directory exists and attaches a
 * rotating java.util.logging file handler to the logger named by LauncherConfig.getLoggername(),
 * the name the slf4j logger also uses. It then logs startup details: the bundled
 * 2Factors.properties content and the Java version, where 1.6 closes the window with a failure. On
 * Windows it adds a wmic process list narrowed to java processes and their ancestors, then tables
 * of filesystem roots and disk space.
 */
package com.welnerix.launcher;

import com.welnerix.launcher.log.LauncherLogFormatter;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.tools.LauncherStartInfo;
import com.welnerix.launcher.wordings.InitialPeriodWording;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

import org.slf4j.LoggerFactory;

public final class InitialPeriod {

	private static final org.slf4j.Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());
	/**
	 * doIt adds the file handler to this logger and disables parent handlers, so records reach
	 * only that handler.
	 */
	private Logger javaUtilLogger = Logger.getLogger(LauncherConfig.getLoggername());

	public static InitialPeriod getInstance() {
		return new InitialPeriod();
	}

	/**
	 * Also sets the window title; any exception is logged and swallowed, so disk reporting does
	 * not stop the stage.
	 */
	private static void logDownDiskInfo() {
		try {
			// set title bar content
			MainForGetJar.WindowL.setTitleName(
					MainForGetJar.launcherInfo.getModuleName() + " ( " + InitialPeriodWording.titlejarversion + " "
							+ MainForGetJar.versionID + " )"
			);

			// Get a list of all filesystem roots on this system
			FileSystemView fsv = FileSystemView.getFileSystemView();
			// get the filesystem root
			File[] roots = fsv.getRoots();
			for (File root : roots) {
				lvLogger.info("Root: " + root);
			}

			// get the home directory
			lvLogger.info("Home directory: " + fsv.getHomeDirectory());

			File[] f = File.listRoots();
			String detailedFormat = "|%-8s|%-20s|%-7s|%-8s|%-8s|%-8s|%-17s|%-17s|";
			lvLogger.info(String.format(detailedFormat,
					"Drive", "Name", "isDrive", "isFloppy", "Readable", "Writable", "TotalSpaceByte", "UsableSpaceByte"));
			for (File file : f) {
				lvLogger.info(String.format(detailedFormat,
						file, fsv.getSystemDisplayName(file), fsv.isDrive(file), fsv.isFloppyDrive(file),
						file.canRead(), file.canWrite(), file.getTotalSpace(), file.getUsableSpace()));
			}

			String simpleFormat = "|%-8s|%12s|%13s|";
			lvLogger.info(String.format(simpleFormat,
					"Drive", "TotalSpaceGB", "UsableSpaceGB"));
			// 1024^3 = 1073741824 fits in an int; integer division truncates, so 500,000,000,000
			// bytes prints as 465 and anything under 1 GiB prints as 0.
			final int oneGbInByte = 1024 * 1024 * 1024;
			for (File file : f) {
				lvLogger.info(String.format(simpleFormat,
						file, file.getTotalSpace() / oneGbInByte, file.getUsableSpace() / oneGbInByte));
			}

		} catch (Exception e) {
			lvLogger.error("Error in logDownDiskInfo", e);
		}
	}

	/**
	 * Runs wmic with /VALUE output, which gives one Key=Value line per field, and builds one
	 * WindowProcessInfo per process. Exceptions are logged as warnings only.
	 */
	private static void logJavaProcessStackForWindows() {
		lvLogger.info("logJavaProcessStackForWindows is running");

		List<WindowProcessInfo> lvFullProcessList = new ArrayList<>();
		try {
			Runtime rt = Runtime.getRuntime();
			String[] commands = {
					"wmic.exe",
					"process",
					"get",
					"processid,parentprocessid,executablepath",
					"/VALUE"
			};
			Process proc = rt.exec(commands);

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

			// A record is filled field by field and closed when ProcessId arrives, so the parsing
			// assumes ProcessId follows the other two keys of each record.
			WindowProcessInfo info = new WindowProcessInfo();
			String s;
			while ((s = stdInput.readLine()) != null) {
				// split ExecutablePath=C:\jdk1.8.0_171\bin\javaw.exe
				String[] keyAndValue = s.split("=", 2);
				// Skips blank lines and lines without '='; the limit of 2 keeps any '=' inside the
				// value.
				if (keyAndValue.length != 2) {
					continue;
				}
				switch (keyAndValue[0]) {
					case "ExecutablePath":
						info.setExecutablePath(keyAndValue[1]);
						break;
					case "ParentProcessId":
						info.setParentProcessId(keyAndValue[1]);
						break;
					case "ProcessId":
						info.setProcessId(keyAndValue[1]);
						if (info.getExecutablePath() != null && !"".equals(info.getExecutablePath()))
							lvFullProcessList.add(info);
						info = new WindowProcessInfo();
						break;
					default:
						break;
				}
			}
			lvLogger.info("Full process stack:" + lvFullProcessList.toString());
			List<WindowProcessInfo> javaProcessList = new ArrayList<>();
			for (WindowProcessInfo windowProcessInfo : lvFullProcessList) {
				// Every entry already has a non-empty path, so the effective filter is the
				// case-sensitive "java" substring, which a path ending in javaw.exe matches.
				if (!"".equals(windowProcessInfo.getExecutablePath())) {
					if (windowProcessInfo.getExecutablePath().contains("java"))
						javaProcessList.add(windowProcessInfo);
				}
			}

			// The result starts as a copy of the java list, so their ancestors are appended
			// without changing javaProcessList.
			List<WindowProcessInfo> predictedProcessStack = getRelatedProcess(
					lvFullProcessList, javaProcessList, new ArrayList<>(javaProcessList));

			lvLogger.info("Predicted process stack: " + predictedProcessStack.toString());
			lvLogger.warn("Standard error of the windows command wmic (if any)");
			while ((s = stdError.readLine()) != null)
				lvLogger.warn(s);
			stdInput.close();
			stdError.close();
			proc.waitFor();

		} catch (Exception e) {
			lvLogger.warn("Windows command wmic exception", e);
		}
	}

	/**
	 * equals is not overridden, so contains checks on these objects compare identity.
	 */
	private static class WindowProcessInfo {
		private String ExecutablePath;
		private String ParentProcessId;
		private String ProcessId;

		WindowProcessInfo() {
		}

		@Override
		public String toString() {
			return "WindowProcessInfo{" +
					"ExecutablePath='" + ExecutablePath + '\'' +
					", ParentProcessId='" + ParentProcessId + '\'' +
					", ProcessId='" + ProcessId + '\'' +
					'}';
		}

		String getExecutablePath() {
			return ExecutablePath;
		}

		void setExecutablePath(String executablePath) {
			ExecutablePath = executablePath;
		}

		String getParentProcessId() {
			return ParentProcessId;
		}

		void setParentProcessId(String parentProcessId) {
			ParentProcessId = parentProcessId;
		}

		String getProcessId() {
			return ProcessId;
		}

		void setProcessId(String processId) {
			ProcessId = processId;
		}
	}

	/**
	 * For each source, adds every entry in pFullList whose ProcessId equals the source's
	 * ParentProcessId, then recurses on that parent, so grandparents and further ancestors are
	 * added too. pResultSet is mutated and returned. Example: java process 30 with parent 20,
	 * whose parent is 10, gives [30, 20, 10]. The contains check keeps each entry once and ends
	 * cycles.
	 */
	private static List<WindowProcessInfo> getRelatedProcess(
			List<WindowProcessInfo> pFullList,
			List<WindowProcessInfo> pSourceList,
			List<WindowProcessInfo> pResultSet
	) {
		if (pSourceList.size() > 0) {
			for (WindowProcessInfo source : pSourceList) {
				for (WindowProcessInfo windowProcessInfo : pFullList) {
					if (Objects.equals(windowProcessInfo.getProcessId(), source.getParentProcessId())) {
						if (!pResultSet.contains(windowProcessInfo)) {
							pResultSet.add(windowProcessInfo);
							for (WindowProcessInfo relatedProcess : getRelatedProcess(
									pFullList, new ArrayList<>(Collections.singletonList(windowProcessInfo)), pResultSet)) {
								if (!pResultSet.contains(relatedProcess))
									pResultSet.add(relatedProcess);
							}
						}
					}
				}
			}
		}
		return pResultSet;
	}

	/**
	 * The directory must exist before FileHandler opens its file in it. The handler is attached
	 * before the first info call so the startup messages reach the file.
	 */
	final void doIt() {

		// Create Launcher's Logging folder and file
		createDownloadDirectory();
		String logFile = MainForGetJar.launcherInfo.getDownloadDirString() + File.separator + MainForGetJar.launcherInfo.getLogFileName();
		try {
			// Replaces the last four characters, taken to be the extension, with -%g.log. For
			// example, "x.log" becomes "x-%g.log", and FileHandler fills %g with generation 0 to
			// 4.
			String logFilePath = logFile.substring(0, logFile.length() - 4) + "-%g.log";
			Handler handler = new FileHandler(logFilePath, 30000000, 5);
			handler.setFormatter(new LauncherLogFormatter());
			handler.setLevel(Level.ALL);
			javaUtilLogger.setUseParentHandlers(false);
			javaUtilLogger.addHandler(handler);
		} catch (Exception e) {
			e.printStackTrace();
			MainForGetJar.WindowL.closeWithFailure("Log ERROR:" + e.getMessage());
		}
		lvLogger.info("Launcher start to write log...");
		lvLogger.info(LauncherStartInfo.getBeginningLogInfo());

		lvLogger.info("Logging down Original content of 2Factors.properties...");

		// The \\A delimiter matches only at the start of input, so next() returns the whole
		// resource. A missing resource or empty content throws here, and that exception is not
		// caught.
		Scanner lv2FactorsScanner = new Scanner(InitialPeriod.class.getResourceAsStream("/2Factors.properties"), "UTF-8");
		String twoFactorsConfigFileString = lv2FactorsScanner.useDelimiter("\\A").next();
		lv2FactorsScanner.close();
		String breaker = "\r\n";
		StringBuilder twoFactorsConfigSb = new StringBuilder()
				.append(breaker)
				.append("---------- 2Factors.properties - start -----")
				.append(breaker)
				.append(twoFactorsConfigFileString)
				.append(breaker)
				.append("---------- 2Factors.properties -  end -----")
				.append(breaker);
		lvLogger.info(twoFactorsConfigSb.toString());

		// Check Java version
		String javaVersion = System.getProperty("java.version");
		// Only version strings starting with 1.6 are blocked; 1.8.0 and 11.0.2, for example, pass.
		if (javaVersion.startsWith("1.6")) {
			lvLogger.error("Java 1.6 is no longer supported. Please upgrade your java to 1.7 or later.");

			MainForGetJar.WindowL.setFirstLine(InitialPeriodWording.oldjavanotsupported);
			MainForGetJar.WindowL.closeWithFailure(InitialPeriodWording.oldjavasuggestion);
		} else {
			lvLogger.info("Launcher is using java " + javaVersion + ",so passed without blocking.");
		}

		// On Windows, log the Java process stack
		if (System.getProperty("os.name").contains("Windows")) {
			logJavaProcessStackForWindows();
		}

		logDownDiskInfo();

		lvLogger.info("#######################");
		lvLogger.info("#End of Initial Period#");
		lvLogger.info("#######################");
	}

	/**
	 * Sleeps 200 ms, then creates any missing directories. A failed mkdirs is only logged, and an
	 * interrupted sleep skips the check.
	 */
	private void createDownloadDirectory() {
		try {
			Thread.sleep(200);
			if (!MainForGetJar.launcherInfo.getDownloadDirFile().exists()) {
				if (MainForGetJar.launcherInfo.getDownloadDirFile().mkdirs()) {
					lvLogger.info(MainForGetJar.launcherInfo.getDownloadDirString() + " are created!");
				} else {
					lvLogger.warn("Failed to create " + MainForGetJar.launcherInfo.getDownloadDirString());
				}
			} else {
				lvLogger.info(MainForGetJar.launcherInfo.getDownloadDirString() + " is existed.");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
