/*
 * Builds the command line that starts the downloaded application from a properties file in the
 * download folder, logs it, and writes it to WV-launchingCommand.log in that folder. The command
 * is assembled in a fixed order: Java executable, heap sizes, optional GC log, class path, -D
 * properties, the temp folder setting, then the main class. It reads MainForGetJar.launcherInfo,
 * so setDownloadServerInfo must already have run.
 */
package com.welnerix.launcher.postdownload;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.wordings.PostDownloadPeriodWording;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchingCommand
{
	/**
	 * Holds the last built command and is shared across calls, so a failed call returns the
	 * previous result, or null if none was built.
	 */
	private static String     LaunchingCommandString;
	private static final Logger lvLogger               = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	/**
	 * mixedProperties is a file name relative to the download folder.
	 */
	public static String getCommand(String mixedProperties)
	{
		String downloadDir = MainForGetJar.launcherInfo.getDownloadDirString();
		List<String> jarList = new ArrayList<>();
		List<String> javaPropertiesList = new ArrayList<>();
		try
		{
			Properties prop = new Properties();
			FileInputStream inputStream = new FileInputStream(downloadDir + File.separatorChar + mixedProperties);
			prop.load(inputStream);
			inputStream.close();
			String mainClass = prop.getProperty("mainClass");
			String initialHeapSize = prop.getProperty("initialHeapSize");
			String maxHeapSize = prop.getProperty("maxHeapSize");
			String gcLog = prop.getProperty("gcLog");
			String logFolderInsideLauncherFolder = MainForGetJar.launcherInfo.getDownloadDirString() + "log";
			//obtain jars NO of mixed.properties
			int i = 0;
			// Keys are read from jarNo0 upward and reading stops at the first missing index, so a
			// gap hides all later jars; the jnlpPropertiesNo keys work the same way.
			while (prop.getProperty("jarNo" + i) != null)
			{
				jarList.add(prop.getProperty("jarNo" + i));
				i++;
			}
			//obtain java properties NO of mixed.properties
			int j = 0;
			while (prop.getProperty("jnlpPropertiesNo" + j) != null)
			{
				javaPropertiesList.add(prop.getProperty("jnlpPropertiesNo" + j));
				j++;
			}
			StringBuilder builder = new StringBuilder();
			//wrap java . exe
			if (MainForGetJar.launcherInfo.getHardcodedJavaExe() != null)
			{
				// A hardcoded exe takes precedence over NaturalJavaPath. Otherwise the bare java
				// command is used, or else the jre inside the download folder. Explicit paths are
				// quoted so spaces survive.
				lvLogger.info("HardCoded java exe existed: " + MainForGetJar.launcherInfo.getHardcodedJavaExe() + ", it override NaturalJavaPath variable");
				builder.append("\"").append(MainForGetJar.launcherInfo.getHardcodedJavaExe().getAbsolutePath()).append("\"");
			}
			else if (MainForGetJar.launcherInfo.getIsUsingNaturalJavaPath())
			{
				builder.append("java");
			}
			else
			{
				builder.append("\"").append(new File(downloadDir + "/jre/bin/java").getAbsolutePath()).append("\"");
			}

			builder.append(" -Xms").append(initialHeapSize);
			builder.append(" -Xmx").append(maxHeapSize);

			if (gcLog != null)
			{
				// The <LogRoot> placeholder becomes the log subfolder of the download folder.
				gcLog = gcLog.replace("<LogRoot>", logFolderInsideLauncherFolder);
				builder.append(" -Xloggc:").append(gcLog);
			}
			//Import libraries
			builder.append(" -cp ");
			for (String jar : jarList)
			{
				// Each jar is quoted and followed by the platform path separator, including after
				// the last one.
				builder.append("\"");
				builder.append(new File(downloadDir + "/" + jar).getAbsolutePath());
				builder.append("\"");
				builder.append(File.pathSeparatorChar);
			}
			//Import jnlp properties
			for (String javaProperty : javaPropertiesList)
			{
				// Every !! is replaced by =; e.g. a!!b becomes -Da=b.
				builder.append(" -D").append(javaProperty.replace("!!", "="));
			}
			//Import Java tmp folder
			File logFolder = new File(logFolderInsideLauncherFolder);
			// The log folder is created here because it also becomes the launched program's temp
			// directory.
			if (!logFolder.exists())
			{
				boolean logFolderMkdirsIsSuccess = logFolder.mkdirs();
				lvLogger.info("Create log folder(" + logFolderMkdirsIsSuccess + "):" + logFolder.getAbsolutePath());
			}
			// Points java.io.tmpdir of the launched program at the log folder.
			builder.append(" -D").append("\"java.io.tmpdir\"=").append("\"").append(logFolderInsideLauncherFolder).append("\"");
			//Append MainClass
			builder.append(" ").append(mainClass);
			//Convert launchingCommand to String and store it in the static field
			LaunchingCommandString = builder.toString();
			//Print and write out command
			lvLogger.info("### LaunchingCommandString ###");
			lvLogger.info(LaunchingCommandString);
			//write File
			File commandFile = new File(downloadDir + File.separator + "WV-launchingCommand.log");
			// Any previous command file is deleted and recreated before the new command is
			// written.
			if (commandFile.exists())
			{
				lvLogger.info("Delete command file: " + "(" + commandFile.delete() + ")" + commandFile.getAbsolutePath());
			}
			lvLogger.info("Create new file: " + "(" + commandFile.createNewFile() + ")" + commandFile.getAbsolutePath());
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(commandFile.getAbsoluteFile()));
			bufferedWriter.write(LaunchingCommandString);
			bufferedWriter.close();
			lvLogger.info("Successful to parse launching command");
		}
		catch (Exception e)
		{
			lvLogger.error("Failed to parse or get LaunchingCommandString", e);
			// After closing the window, execution still reaches the return below.
			MainForGetJar.WindowL.closeWithFailure(PostDownloadPeriodWording.launchingcommand_parsecommandfailure);
		}
		return LaunchingCommandString;
	}
}
