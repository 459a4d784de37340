/*
 * Checks every file in the shared jar-and-JRE list against its expected checksum and downloads the
 * ones that do not match, using a fork/join pool. The constructor copies the list and invokes one
 * root task, which splits its list in half until each part holds fewer than ten entries; each leaf
 * then works through its entries over its own lazily opened EncryptedSocket. A zip entry is the
 * JRE archive and is unzipped and checked by file count unless the natural Java path is in use.
 * Each finished entry bumps a shared counter that drives the progress bar. A failing leaf shuts
 * the pool down and returns false, the results are ANDed up the tree, and the constructor turns
 * any false result or exception into Exception("Download_Failure").
 */
package com.welnerix.launcher.downloading;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.object.FileNameAndChecksumObject;
import com.welnerix.launcher.postdownload.JreUnzipWorker;
import com.welnerix.launcher.tools.CleanCache;
import com.welnerix.launcher.tools.EncryptedSocket;
import com.welnerix.launcher.tools.FileChecksumChecker;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.tools.RegexURL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderBoss {

	/**
	 * Shared by every leaf task. It is changed only through the synchronized addOneFinishedTask,
	 * once per entry, including entries that were skipped.
	 */
	private int fileDownloadedCounter = 0;

	/**
	 * A double, so the division in getCurrentProgress is done in floating point. It is set before
	 * the pool starts.
	 */
	private double lv_total_number_of_file;

	private final Logger lvLogger = LoggerFactory
			.getLogger(LauncherConfig.getLoggername());

	public DownloaderBoss(int noOfThread, RegexURL pURL) throws Exception {

		// The copy is the list that createSubtasks slices with subList views.
		List<FileNameAndChecksumObject> lv_file_to_checksum = new ArrayList<FileNameAndChecksumObject>(
				MainForGetJar.jarAndJreInfo);
		lv_total_number_of_file = MainForGetJar.jarAndJreInfo.size();

		// Leaves call shutdownNow on this same pool when they fail.
		ForkJoinPool forkJoinPool = new ForkJoinPool(noOfThread);
		LittleRecursiveDownloader myRecursiveTask = new LittleRecursiveDownloader(
				lv_file_to_checksum, forkJoinPool, pURL);
		try {

			// Blocks until the whole task tree is done. Any exception raised here, for example
			// from tasks cancelled by shutdownNow, reaches the catch below.
			Boolean mergedResult = forkJoinPool.invoke(myRecursiveTask);

			lvLogger.info("mergedResult" + mergedResult);

			lvLogger.info("Result of downloading all jars=" + mergedResult);

			// The exception thrown here is caught by the catch below, which logs it again and
			// throws a new Exception with the same message. Callers therefore see
			// "Download_Failure" on both paths.
			if (!mergedResult) {
				lvLogger.error("Download failure");
				throw new Exception("Download_Failure");
			} else {
				lvLogger.info("ALL DOWNLOADER THREADS ARE DONE CORRECTLY");
			}
		} catch (Exception e) {
			lvLogger.error("Download_Failure", e);
			throw new Exception("Download_Failure");
		}
	}

	/**
	 * Synchronized because leaves on different pool threads finish files at the same time.
	 */
	private synchronized void addOneFinishedTask() {
		fileDownloadedCounter++;
	}

	/**
	 * Example: 3 of 12 entries done gives 0.25, which becomes 25. The cast truncates, so 1 of 3
	 * gives 33.
	 */
	private int getCurrentProgress() {
		double ProgressPercentage = fileDownloadedCounter
				/ lv_total_number_of_file;
		return (int) (ProgressPercentage * 100);
	}

	/**
	 * Each task has its own socket field, so a leaf never shares its connection with another leaf.
	 */
	private class LittleRecursiveDownloader extends
			RecursiveTask<Boolean> {
		private static final long serialVersionUID = 1L;
		private final List<FileNameAndChecksumObject> workLoad;
		private final ForkJoinPool forkJoinPool;
		private final RegexURL lvURL;
		private final Logger innerLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());
		private final String lvDownloadFileDirString = MainForGetJar.launcherInfo
				.getDownloadDirString();
		private final FileChecksumChecker cksumChecker = FileChecksumChecker
				.getInstance();
		/**
		 * Opened on first need by getLocalOneSocket and closed at the end of
		 * downloadTheSetOfFiles.
		 */
		private EncryptedSocket lvEncryptedSocket = null;

		private LittleRecursiveDownloader(
				List<FileNameAndChecksumObject> pWorkLoad,
				ForkJoinPool pFJpool, RegexURL pURL) {
			workLoad = pWorkLoad;
			forkJoinPool = pFJpool;
			lvURL = pURL;
		}

		@Override
		protected Boolean compute() {
			boolean result = true;
			// Halving a list of ten or more never produces an empty half, so this case arises only
			// when the original list is empty.
			if (workLoad.size() == 0) {
				result = true;
			} else if (workLoad.size() < 10) {
				result = downloadTheSetOfFiles();
				// a failed set returns before its socket is closed
				if (!result && lvEncryptedSocket != null) {
					lvEncryptedSocket.closeThisSocket();
				}
			} else {
				List<LittleRecursiveDownloader> sub_tasks = new ArrayList<LittleRecursiveDownloader>(
						createSubtasks());

				// All subtasks are forked before any join, so they can run in parallel.
				for (LittleRecursiveDownloader subtask : sub_tasks) {
					subtask.fork();
				}

				for (LittleRecursiveDownloader sub_task : sub_tasks) {
					// Using &= means every subtask is still joined, but a single false makes the
					// whole result false.
					result &= sub_task.join();
				}
			}
			return result;
		}

		/**
		 * Returns the cached socket or tries to create it twice. If both attempts fail, the field
		 * stays null and the next call tries again.
		 */
		private EncryptedSocket getLocalOneSocket() {
			if (lvEncryptedSocket != null) {
				return lvEncryptedSocket;
			} else {
				innerLogger
						.info("#One Socket is created as need#");
				try {
					lvEncryptedSocket = new EncryptedSocket(lvURL);
				} catch (Exception e) {
					innerLogger.warn("First time create socket failure", e);
					try {
						lvEncryptedSocket = new EncryptedSocket(lvURL);
					} catch (Exception e1) {
						innerLogger.error("Second time create socket failure", e1);
					}
				}
				return lvEncryptedSocket;
			}
		}

		private Boolean downloadTheSetOfFiles() {
			String fileAbsPath;
			for (FileNameAndChecksumObject oneFileObject : workLoad) {

				innerLogger.info("Checking checksum of " + oneFileObject.getName());
				// Checked before anything else. The result decides whether a download is needed at
				// all.
				boolean isChecksumCorrectInitially = cksumChecker
						.checkFileChecksum(lvDownloadFileDirString
								+ oneFileObject.getName(),
								oneFileObject.getChecksum());
				fileAbsPath = lvDownloadFileDirString
						+ oneFileObject.getName();

				// Any entry whose name contains ".zip" takes the JRE path.
				if (oneFileObject.getName().contains(".zip")) {
					// With the natural Java path, the archive is neither checked further nor
					// extracted, but it still counts toward progress.
					if (MainForGetJar.launcherInfo.getIsUsingNaturalJavaPath()) {
						// no need to do any thing about JRE zip
						innerLogger.info("NaturalJavaPath=Y, so JRE ZIP is skipped");
					} else {
						innerLogger.info("NaturalJavaPath!=Y, so JRE ZIP is needed");
						// The result is the download directory, then a separator, then "jre", then
						// a separator.
						String javaFolder = lvDownloadFileDirString
								+ File.separatorChar + "jre"
								+ File.separatorChar;
						boolean isJavaExisting = JreUnzipWorker.getInstance()
								.isJavaExisting(javaFolder);
						boolean isJreCheckFolderExisting = JreUnzipWorker.getInstance()
								.isJreCheckFolderExisting(javaFolder);

						// Comparing the number of entries in the zip with the number of files in
						// the folder detects an incomplete earlier extraction.
						int countFileFromZip = -1;
						int countFileFromFolder = -1;
						List<String> zippedFileList = JreUnzipWorker.getInstance()
								.getFileListFromJreZipped(fileAbsPath);
						List<String> unzippedFileList = JreUnzipWorker
								.getInstance().getFileListFromJreFolder(
										javaFolder);

						JreUnzipWorker.getInstance().logMissingFileList(zippedFileList,
								unzippedFileList);

						countFileFromZip = zippedFileList.size();
						countFileFromFolder = unzippedFileList.size();

						innerLogger.info("countFileFromZip=" + countFileFromZip
								+ ", countFileFromFolder=" + countFileFromFolder);

						// The existing JRE is kept only when all four conditions hold. Otherwise
						// it is rebuilt.
						if (isChecksumCorrectInitially
								&& isJavaExisting
								&& isJreCheckFolderExisting
								&& (countFileFromZip == countFileFromFolder)
								) {// check
																		// whether
																		// jre
																		// checking
																		// file
																		// is
																		// existing.

							innerLogger
									.info("JRE zip checksum correct and java exe is existing");
							innerLogger
									.info("Checksum correct, so skipped "
											+ oneFileObject.getName() + ":"
											+ oneFileObject.getChecksum());

						} else {
							try {
								innerLogger.info("Cleaning folder: " + javaFolder);
								// Deleted first so that the extraction below starts from an empty
								// folder.
								CleanCache.delete(new File(javaFolder));// current
																		// java
																		// folder
																		// is
																		// clean
																		// 1st

								if (!isChecksumCorrectInitially) {
									innerLogger
											.info("Downloading "
													+ oneFileObject.getName()
													+ " to "
													+ lvDownloadFileDirString);

									// Only a bad archive is fetched again (flag true). A correct
									// archive is reused and only re-extracted.
									getLocalOneSocket().downloadThisFile(
											oneFileObject.getName(),
											lvDownloadFileDirString, true);
								}

								innerLogger
								.info("Checking checksum of "
										+ oneFileObject.getName() + " from "
										+ lvDownloadFileDirString);

								// On a mismatch, the file is fetched a second time with flag
								// false, which the log calls complete download mode. It fails only
								// if that copy is also wrong.
								if (!cksumChecker.checkFileChecksum(fileAbsPath,
										oneFileObject.getChecksum()))

								{// recheck
									// file
									// checksum
									// after
									// download.

									innerLogger
											.info("Download Again using complete download mode: "
													+ oneFileObject.getName()
													+ " from " + lvDownloadFileDirString);

									getLocalOneSocket().downloadThisFile(
											oneFileObject.getName(),
											lvDownloadFileDirString, false);
									if (!cksumChecker.checkFileChecksum(
											fileAbsPath, oneFileObject
													.getChecksum())) {
										innerLogger
												.error("CHECKSUM INCORRECT(JRE): "
														+ fileAbsPath);

										// Cancels the other tasks in the pool. The false result
										// travels up through the joins to the constructor.
										forkJoinPool.shutdownNow();
										return false;
									}
								}

								innerLogger.info("Checksum Update Correct: "
										+ oneFileObject.getName() + ":"
										+ oneFileObject.getChecksum());

								JreUnzipWorker.getInstance().unzip(fileAbsPath,
										javaFolder);// start unzip jre.zip file.

								List<String> zippedFileList1 = JreUnzipWorker
										.getInstance().getFileListFromJreZipped(
												fileAbsPath);
								List<String> unzippedFileList1 = JreUnzipWorker
										.getInstance().getFileListFromJreFolder(
												javaFolder);
								// The counts are taken again after extraction. They must now be
								// equal, or the JRE update fails.
								countFileFromZip = zippedFileList1.size();
								countFileFromFolder = unzippedFileList1
										.size();
								JreUnzipWorker.getInstance().logMissingFileList(
										zippedFileList1, unzippedFileList1);

								innerLogger
										.info("After unzip, countFileFromZip="
												+ zippedFileList1.size()
												+ ", countFileFromFolder="
												+ unzippedFileList1.size());

								if (countFileFromZip != countFileFromFolder) {
									innerLogger
											.error("Unzipped file count and file count inside zip are not matched.");

									forkJoinPool.shutdownNow();
									return false;
								}

								innerLogger.info("JRE UNZIP FINISHED");
							} catch (Exception e) {
								innerLogger.error("Failed to update JRE.",
										e);

								forkJoinPool.shutdownNow();
								return false;
							}
						}
					}
				} else if (!isChecksumCorrectInitially) {
					innerLogger.info("Updating: " + fileAbsPath);
					try {
						// The same steps as for the archive: a download with flag true, a recheck,
						// then one retry with flag false.
						getLocalOneSocket().downloadThisFile(
								oneFileObject.getName(), lvDownloadFileDirString,
								true);

						innerLogger.info("Checking checksum: " + fileAbsPath);

						if (!cksumChecker.checkFileChecksum(fileAbsPath,
								oneFileObject.getChecksum()))

						{// recheck
							// file
							// checksum
							// after
							// download.

							innerLogger
									.info("Download Again using complete download mode: "
											+ oneFileObject.getName()
											+ " from " + lvDownloadFileDirString);

							getLocalOneSocket().downloadThisFile(
									oneFileObject.getName(),
									lvDownloadFileDirString, false);
							if (!cksumChecker.checkFileChecksum(fileAbsPath,
									oneFileObject.getChecksum())) {
								innerLogger
										.error("CHECKSUM INCORRECT(JAR): "
												+ fileAbsPath);

								forkJoinPool.shutdownNow();
								return false;
							}
						}

						innerLogger.info("Checksum Update Correct: "
								+ oneFileObject.getName() + ":"
								+ oneFileObject.getChecksum());

					} catch (Exception e) {
						innerLogger.error("Failed to update " + fileAbsPath, e);

						// An I/O or socket error fails the whole run, just like a second checksum
						// mismatch.
						forkJoinPool.shutdownNow();
						return false;
					}
				} else {
					innerLogger.info("Checksum correct, so skipped "
							+ oneFileObject.getName() + ":"
							+ oneFileObject.getChecksum());
				}

				// Reached for every entry that did not return early, including skipped ones, so
				// the progress bar reaches 100 only when all entries have passed.
				addOneFinishedTask();
				// Called from pool worker threads, not from the UI thread.
				MainForGetJar.WindowL
						.updateProgressBar(getCurrentProgress());

			} // end of for loop

			innerLogger.info("Closing socket...");
			// The socket is null if every entry in this leaf was skipped.
			if (lvEncryptedSocket != null) {
				lvEncryptedSocket.closeThisSocket();
			}
			return true;

		}

		private List<LittleRecursiveDownloader> createSubtasks() {
			List<LittleRecursiveDownloader> sub_tasks = new ArrayList<LittleRecursiveDownloader>();
			// Integer halving gives any odd element to the second half. For example, 11 entries
			// split into 5 and 6.
			int full_size = workLoad.size(), half_size = full_size / 2;

			LittleRecursiveDownloader sub_task_1 = new LittleRecursiveDownloader(
					workLoad.subList(0, half_size), forkJoinPool, lvURL);
			LittleRecursiveDownloader sub_task_2 = new LittleRecursiveDownloader(
					workLoad.subList(half_size, full_size), forkJoinPool, lvURL);
			sub_tasks.add(sub_task_1);
			sub_tasks.add(sub_task_2);

			return sub_tasks;
		}
	}
}
