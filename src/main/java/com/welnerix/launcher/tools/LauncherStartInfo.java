/*
 * Builds the multi-line text that describes a launcher run. It starts with fixed runtime facts,
 * then values settled after initialization and the thread counts from LauncherConfig. It then adds
 * every JVM system property in sorted order and the addresses bound to the local host name. Each
 * line ends with CRLF except the closing marker, so the caller decides what follows it. Launcher
 * values are read from the static MainForGetJar.launcherInfo, which must be set before
 * getBeginningLogInfo runs, or a NullPointerException results.
 */
package com.welnerix.launcher.tools;

import com.welnerix.launcher.MainForGetJar;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherStartInfo {
	/**
	 * The logger is named from LauncherConfig, the same name the other tools classes use, so these
	 * messages land in one shared log.
	 */
	private static final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public static String getBeginningLogInfo() {
		String line_break = "\r\n";
		StringBuilder sb = new StringBuilder();
		sb.append("-------------------Constant data--------------------").append(line_break);
		sb.append("Hello ").append(MainForGetJar.launcherInfo.getUserName()).append(":)").append(line_break);
		sb.append("versionID         : ").append(MainForGetJar.versionID).append(line_break);
		sb.append("javaVersion       : ").append(MainForGetJar.launcherInfo.getJavaVersion()).append(line_break);
		sb.append("osName            : ").append(MainForGetJar.launcherInfo.getOsName()).append(line_break);
		sb.append("jvmBit            : ").append(MainForGetJar.launcherInfo.getJvmBit()).append(line_break);
		sb.append("currentWorkingDir : ").append(MainForGetJar.launcherInfo.getCurrentWorkingDir()).append(line_break);
		sb.append("tempDir           : ").append(MainForGetJar.launcherInfo.getTempDir()).append(line_break);
		sb.append("programRunAt      : ").append(MainForGetJar.launcherInfo.getProgramRunAt()).append(line_break);
		sb.append("--------------Final data after initialized-----------").append(line_break);
		sb.append("moduleName        : ").append(MainForGetJar.launcherInfo.getModuleName()).append(line_break);
		sb.append("ChosenServerURL   : ").append(MainForGetJar.launcherInfo.getBaseUrl()).append(line_break);
		sb.append("ActiveServerURL   : ").append(MainForGetJar.launcherInfo.getDownloadServers()).append(line_break);
		sb.append("NaturalJavaPath   : ").append(MainForGetJar.launcherInfo.getIsUsingNaturalJavaPath())
				.append(line_break);
		sb.append("logFileName       : ").append(MainForGetJar.launcherInfo.getLogFileName()).append(line_break);
		sb.append("downloadDirString : ").append(MainForGetJar.launcherInfo.getDownloadDirString())
				.append(line_break);
		sb.append("isHttps           : ").append(MainForGetJar.launcherInfo.isHttps()).append(line_break);
		sb.append("ChosenUrlHostName : ").append(MainForGetJar.launcherInfo.getUrlHostName()).append(line_break);
		sb.append("ChosenUrlPort     : ").append(MainForGetJar.launcherInfo.getUrlPort()).append(line_break);
		sb.append("ChosenUrlPath     : ").append(MainForGetJar.launcherInfo.getUrlPath()).append(line_break);
		sb.append("IntranetUseOnly   : ").append(MainForGetJar.launcherInfo.getIsIntranetUseOnly()).append(line_break);
		sb.append("ThreadForPingFile : ").append(LauncherConfig.getNumberofthreadtopingfile()).append(line_break);
		sb.append("ThreadForDownload : ").append(LauncherConfig.getNumberofthreadfordownloading()).append(line_break);
		sb.append("HardcodedJavaExe  : ").append(MainForGetJar.launcherInfo.getHardcodedJavaExe()).append(line_break);
		// The environment section goes last and carries its own START and END markers, so it reads
		// as one block inside the larger text.
		sb.append(getJavaEnvironmentValue());
		return sb.toString();
	}

	private static String getJavaEnvironmentValue() {
		String line_break = "\r\n";

		StringBuilder envSb = new StringBuilder();
		envSb.append("--------------JavaEnvironmentInfo-START---------------").append(line_break);

		Properties lvProperty = System.getProperties();
		// Copying the names into a TreeSet sorts them alphabetically, which gives the dump the
		// same order from run to run; propertyNames also returns names that exist only in the
		// default properties.
		Set<String> lvKeySet = new TreeSet<>();
		Enumeration<?> lvEnum = lvProperty.propertyNames();
		while (lvEnum.hasMoreElements()) {
			lvKeySet.add((String) lvEnum.nextElement());
		}

		envSb.append("Java Runtime Environment").append(line_break);
		for (String lvKey : lvKeySet) {
			String lvValue = lvProperty.getProperty(lvKey);
			envSb.append(lvKey).append("=").append(lvValue).append(line_break);
		}

		try {
			envSb.append("TCP/IP Configuration").append(line_break);
			// Resolves the local host name back to all of its addresses. If either lookup throws,
			// a warning is logged and this section keeps only its heading before the END marker.
			InetAddress lvLocalHostAddress = InetAddress.getLocalHost();
			String lvMyHostName = lvLocalHostAddress.getHostName();
			InetAddress[] lvAddresses = InetAddress.getAllByName(lvMyHostName);
			for (InetAddress lvAddress : lvAddresses) {
				envSb.append(lvAddress.toString()).append(line_break);
			}
		} catch (Exception e) {
			lvLogger.warn("Exception in logDownJavaEnvironmentValue", e);
		}

		envSb.append("--------------JavaEnvironmentInfo--END----------------");
		return envSb.toString();
	}
}
