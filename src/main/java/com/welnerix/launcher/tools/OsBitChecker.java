/*
 * Reports the platform as 64 or 32 bit. It trusts the JVM data model property first and checks the
 * Windows processor environment variables only when that property is not "64".
 */
package com.welnerix.launcher.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsBitChecker {
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public static OsBitChecker getInstance() {
		return new OsBitChecker();
	}

	public int getOsBit() {
		int systemValue = 32;

		// 1st check, check using
		// System.getProperty("sun.arch.data.model");
		String osBit = System.getProperty("sun.arch.data.model");

		if (osBit != null) {
			if (osBit.equals("64")) {
				systemValue = 64;
				lvLogger.info("System property sun.arch.data.model is 64bits");
			}
		}

		if (systemValue == 64) {
			lvLogger.info("Final OS bit is 64");
			return systemValue;
		}

		// 2nd check, check using
		// System.getenv("PROCESSOR_ARCHITECTURE");
		// System.getenv("PROCESSOR_ARCHITEW6432");
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		lvLogger.info("System environment variable PROCESSOR_ARCHITECTURE is " + arch);

		String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
		lvLogger.info("System environment variable PROCESSOR_ARCHITEW6432 is " + wow64Arch);

		// && binds tighter than ||, so either variable ending in "64" gives 64.
		// PROCESSOR_ARCHITECTURE "x86" with PROCESSOR_ARCHITEW6432 "AMD64" gives 64, and both
		// unset gives 32.
		systemValue = (arch != null && arch.endsWith("64") || wow64Arch != null && wow64Arch.endsWith("64")) ? 64 : 32;
		lvLogger.info("Final OS bit is " + systemValue);

		return systemValue;
	}
}
