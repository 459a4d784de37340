/*
 * Prepares the bundled Java runtime. It unpacks a JRE zip into a folder, marks a finished unpack
 * with the launcher_jre_checked subfolder, and checks a runtime by running its java.exe with
 * -version. The two file-list methods produce relative, backslash-separated names from the zip and
 * from the unpacked folder, so logMissingFileList can compare them directly. A failed unpack
 * deletes the zip and closes the launcher window through MainForGetJar.WindowL, so that window
 * must exist before unzip runs.
 */
package com.welnerix.launcher.postdownload;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.wordings.PostDownloadPeriodWording;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JreUnzipWorker
{
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	/**
	 * Returns a new worker on each call; no instance is shared.
	 */
	public static JreUnzipWorker getInstance()
	{
		return new JreUnzipWorker();
	}

	private final String java_check_folder = "launcher_jre_checked";   //this folder is created inside the jre folder after a finished unzip to mark it as accomplished

	/**
	 * @return false if java.exe is missing, cannot be run or java -version exits with 1
	 */
	public boolean isJavaExisting(String pJreUnzipFolder)
	{
		// Only bin\java.exe under the given folder is checked.
		File javaExe = new File(pJreUnzipFolder + File.separator + "bin" + File.separator + "java.exe");
		if (javaExe.exists())
		{
			lvLogger.info("java.exe location: " + javaExe);
			lvLogger.info("java exe existed, further testing by java -version");
			try
			{
				Runtime rt = Runtime.getRuntime();
				String cmd = javaExe.getAbsolutePath() + " -version";
				lvLogger.info("Executing: " + cmd);
				Process p = rt.exec(new String[] { javaExe.getAbsolutePath(), "-version" });
				lvLogger.info("WaitFor: " + cmd);
				// Blocks until the child process exits.
				p.waitFor();
				int exitValue = p.exitValue();
				lvLogger.info("Exit Value from java -version: " + exitValue);
				// Only exit value 1 counts as failure; every other value returns true.
				if (exitValue == 1)
				{
					lvLogger.warn("JRE Java exit value = 1");
					return false;
				}
				else
				{
					lvLogger.info("JRE Java exit value = 0");
					return true;
				}
			}
			catch (Exception e)
			{
				lvLogger.warn("Exception while checking isJavaExisting: " + pJreUnzipFolder, e);
				return false;
			}
		}
		else
		{
			lvLogger.info("java exe not existed yet, so JRE.zip will be unzipped");
			return false;
		}
	}

	public void logMissingFileList(List<String> pZipFileList, List<String> pUnzippedFileList)
	{
		// Removes one occurrence per unzipped name from a copy of the zip list, so the caller's
		// lists are untouched; what remains are zip entries not found on disk. Both lists must be
		// in the relative backslash form produced by the methods below.
		List<String> missingFileList = new ArrayList<>(pZipFileList);
		for (String file : pUnzippedFileList)
		{
			missingFileList.remove(file);
		}
		lvLogger.info("missingFileList=" + missingFileList);
	}

	public List<String> getFileListFromJreZipped(String pJreZipPath)
	{
		List<String> result = new ArrayList<>();
		try (ZipFile lvZip = new ZipFile(pJreZipPath))
		{
			Enumeration<? extends ZipEntry> lvZipFileEnum = lvZip.entries();
			while (lvZipFileEnum.hasMoreElements())
			{
				ZipEntry entry = lvZipFileEnum.nextElement();
				if (!entry.isDirectory())
				{
					// Directory entries are skipped and forward slashes become backslashes so
					// names match the folder listing. A zip that cannot be opened is logged and
					// yields a partial or empty list.
					result.add(entry.getName().replace('/', '\\'));
				}
			}
		}
		catch (Exception e)
		{
			lvLogger.error("", e);
		}
		lvLogger.info("fileListFromJreZipped=" + result);
		return result;
	}

	public List<String> getFileListFromJreFolder(String pJreUnzipFolder)
	{
		// Both arguments are the same absolute root; the second stays fixed through the recursion
		// and is stripped from each file path.
		List<String> result = getFileListFromJreFolderRecursively(new File(pJreUnzipFolder).getAbsolutePath(), new File(pJreUnzipFolder).getAbsolutePath());
		lvLogger.info("fileListFromJreFolder=" + result);
		return result;
	}

	private List<String> getFileListFromJreFolderRecursively(String iteratedFolder, String pJreUnzipFolder)
	{
		List<String> result = new ArrayList<>();
		try
		{
			File path = new File(iteratedFolder);
			File[] files = path.listFiles();
			// A null listing, e.g. for an unreadable folder, is treated as empty.
			for (File file : (files != null ? files : new File[0]))
			{
				if (file.isFile())
				{
					// Strips the root prefix and then a leading backslash; e.g. root C:\jre and
					// file C:\jre\bin\java.exe give bin\java.exe.
					String temp = file.getAbsolutePath().replace(pJreUnzipFolder, "").replace('/', '\\');
					if (temp.startsWith("\\"))
					{
						result.add(temp.substring(1));
					}
					else
					{
						result.add(temp);
					}
				}
				else if (file.isDirectory())
				{
					result.addAll(getFileListFromJreFolderRecursively(file.getAbsolutePath(),pJreUnzipFolder));
				}
			}
		}
		catch (Exception e)
		{
			lvLogger.error("", e);
		}
		return result;
	}

//Unzip Process ********************************************************************************************************

	/**
	 * @param pJreZipPath      ./jre/jre.zip
	 * @param pJreUnzipFolder  normal: ./jre/
	 */
	public void unzip(String pJreZipPath, String pJreUnzipFolder)
	{
		lvLogger.info("UNZIPPING JRE ZIP");
		// Updates the second line of the launcher window before and after the unpack.
		MainForGetJar.WindowL.setSecondLine(PostDownloadPeriodWording.jreunzipworker_unzipjrezip);
		try (ZipFile lvZip = new ZipFile(pJreZipPath))
		{
			Enumeration<? extends ZipEntry> lvZipFileEnum = lvZip.entries();
			while (lvZipFileEnum.hasMoreElements())
			{
				ZipEntry lvEntry = lvZipFileEnum.nextElement();
				//an entry may only be written inside the unzip folder
				File lvTarget = new File(pJreUnzipFolder + lvEntry.getName()).getCanonicalFile();
				// Canonical paths resolve .. segments, so an entry such as ../x lands outside the
				// root and aborts the whole unpack through the catch below. Targets are built by
				// plain concatenation, so pJreUnzipFolder needs a trailing separator.
				if (!lvTarget.toPath().startsWith(new File(pJreUnzipFolder).getCanonicalFile().toPath()))
				{
					throw new Exception("Zip entry outside of the unzip folder: " + lvEntry.getName());
				}
				if (!lvEntry.isDirectory())
				{
					InputStream iStream = lvZip.getInputStream(lvEntry);
					File lvFile = new File(pJreUnzipFolder + lvEntry.getName());
					//create parent folder if it is not existing
					File lvParent = lvFile.getParentFile();
					if (lvParent != null && !lvParent.exists())
					{
						boolean isSuccess = lvParent.mkdirs();
						lvLogger.info("Create directory for " + lvParent.getAbsolutePath() + " (" + isSuccess + ") ");
					}
					//unzip
					OutputStream oStream = new FileOutputStream(lvFile);
					try
					{
						// Copies in 4 MiB chunks; finally closes both streams even when a write
						// fails.
						int BUFFER_SIZE = 4194304;
						byte[] inBuffer = new byte[BUFFER_SIZE];
						int bytesRead;
						while ((bytesRead = iStream.read(inBuffer)) != -1)
						{
							oStream.write(inBuffer, 0, bytesRead);
						}
					}
					finally
					{
						oStream.close();
						iStream.close();
					}
				}
				else
				{
					// mkdirs returns false when the folder already exists; that result is only
					// logged.
					boolean isSuccess = new File(pJreUnzipFolder + lvEntry.getName()).mkdirs();
					lvLogger.info("Create directory directly for " + pJreUnzipFolder + lvEntry.getName() + " (" + isSuccess + ") ");
				}
			}
			lvLogger.info("FINISHED JRE UNZIP");
			// The marker is created only after every entry has been written, so
			// isJreCheckFolderExisting signals a complete unpack. mkdirs returns false if the
			// marker already exists, and that also takes the failure path.
			File dir = new File(pJreUnzipFolder + File.separator + java_check_folder);
			boolean isSuccess = dir.mkdirs();
			lvLogger.info("Launcher java check folder create (" + isSuccess + ")");
			if (!isSuccess)
			{
				lvLogger.error("Failed to create launcher java check folder");
				//throw to ExceptionHandling zone
				throw new Exception("Failed to create launcher java check folder");
			}
			MainForGetJar.WindowL.setSecondLine(PostDownloadPeriodWording.jreunzipworker_unzipjrezipfinished);
		}
		catch (Exception e)
		{
			lvLogger.error("Cleaning Broken JRE zip", e);
			// Any failure, including a rejected entry or a missing marker, deletes the zip and
			// closes the window with a wording that tells whether the delete worked. Files already
			// unpacked stay in place.
			if (new File(pJreZipPath).delete())
			{
				lvLogger.error("### Successful cleaning Broken JRE zip");
				MainForGetJar.WindowL.closeWithFailure(PostDownloadPeriodWording.jreunzipworker_cleanjrecachesuccess);
			}
			else
			{
				lvLogger.error("### Failure. Failed to clean broken JRE zip");
				MainForGetJar.WindowL.closeWithFailure(PostDownloadPeriodWording.jreunzipworker_cleanjrecachefailure);
			}
		}
	}

	/**
	 * @param pJreUnzipFolder normal: ./jre/
	 * @return check if launcher_jre_checked exists
	 */
	public boolean isJreCheckFolderExisting(String pJreUnzipFolder)
	{
		return new File(pJreUnzipFolder + File.separator + java_check_folder).exists();
	}
}
