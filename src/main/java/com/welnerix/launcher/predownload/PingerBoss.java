/*
 * Checks that every jar and JRE entry from a snapshot of MainForGetJar.jarAndJreInfo can be pinged
 * on the server, all inside the constructor. A fork/join task halves the list until each piece has
 * fewer than 30 entries, and each piece is then pinged over its own EncryptedSocket. The fork/join
 * run is wrapped in a separate executor thread so the constructor can wait on it with a configured
 * timeout. A false result or a failure closes the launcher window with the missing-file wording,
 * while a timeout or interruption is only logged.
 */
package com.welnerix.launcher.predownload;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.object.FileNameAndChecksumObject;
import com.welnerix.launcher.tools.EncryptedSocket;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.tools.RegexURL;
import com.welnerix.launcher.wordings.PreDownloadPeriodWording;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingerBoss {

	/**
	 * Static, so each new PingerBoss replaces the list seen by every instance.
	 */
	private static List<FileNameAndChecksumObject> fileToChecksum;
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public PingerBoss(final int noOfThread, final RegexURL pURL) {
		// The subList views made while splitting index into this new list rather than into the
		// shared MainForGetJar list.
		fileToChecksum = new ArrayList<FileNameAndChecksumObject>(MainForGetJar.jarAndJreInfo);
		final ForkJoinPool forkJoinPool = new ForkJoinPool(noOfThread);
		final LittleRecursivePinger myRecursiveTask = new LittleRecursivePinger(fileToChecksum, forkJoinPool, pURL);
		final ExecutorService executor = Executors.newCachedThreadPool();

		// Wrapping invoke in a Callable lets future.get apply a timeout. Any failure is rethrown
		// as a plain Exception, which reaches the general catch below wrapped by the future.
		final Callable<Object> task = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				try {
					final Boolean mergedResult = forkJoinPool.invoke(myRecursiveTask);
					lvLogger.info("Is all jars are ready on Server = " + mergedResult);
					return mergedResult;
				} catch (final Exception e) {
					lvLogger.error("Some files are missing on server", e);
					throw new Exception("Some files are missing");
				}
			}
		};
		final Future<Object> future = executor.submit(task);
		try {
			// A false result is turned into an exception so it takes the same closeWithFailure
			// path as a failed task.
			if (!(Boolean) future.get(LauncherConfig.getPingerbosstimeoutinmilliseconds(), TimeUnit.MILLISECONDS)) {
				throw new Exception("Some files are missing");
			}
		} catch (final TimeoutException ignoreE1) {
			lvLogger.info("TimeoutException for ping checking", ignoreE1);
		} catch (final InterruptedException ignoreE2) {
			lvLogger.info("InterruptedException for ping checking", ignoreE2);
		} catch (Exception e) {
			lvLogger.error("FATAL EXCEPTION Some files are missing on server", e);
			MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_missingfile);
		} finally {
			// cancel(true) interrupts the executor thread still blocked in invoke, and the two
			// shutdown calls stop both pools from accepting new work.
			future.cancel(true);
			executor.shutdown();
			forkJoinPool.shutdown();
		}
		lvLogger.info("End of Running PingerBoss");
	}

	private class LittleRecursivePinger extends RecursiveTask<Boolean> {
		private static final long serialVersionUID = 1L;
		private final List<FileNameAndChecksumObject> workLoad;
		private final ForkJoinPool forkJoinPool;
		private final RegexURL lvURL;
		private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

		private LittleRecursivePinger(final List<FileNameAndChecksumObject> fileToChecksum, final ForkJoinPool pFJpool, final RegexURL pURL) {
			this.workLoad = fileToChecksum;
			this.forkJoinPool = pFJpool;
			this.lvURL = pURL;
		}

		@Override
		protected Boolean compute() {
			// An empty list counts as success. This happens only when the original list is empty,
			// because splitting starts at 30 entries and so yields halves of at least 15.
			if (workLoad.size() == 0) {
				return true;
			}
			if (workLoad.size() < 0) {
				return false;
			}
			// Process here
			if (workLoad.size() < 30) {
				EncryptedSocket lvEncryptedSocket = null;
				try {
					lvEncryptedSocket = new EncryptedSocket(lvURL);
					for (int i = 0; i < workLoad.size(); i++) {
						final FileNameAndChecksumObject oneFileObject = workLoad.get(i);
						lvLogger.info("Normal ping this file=" + oneFileObject.getName());
						// A failed ping is retried once over a fresh socket. If the retry fails as
						// well, the exception escapes to the outer catch, which fails the whole
						// piece.
						try {
							lvEncryptedSocket.pingThisFile(oneFileObject.getName());
						} catch (Exception e) {
							lvLogger.warn("Recovery ping this file=" + oneFileObject.getName(), e);
							lvEncryptedSocket.closeThisSocket();
							lvEncryptedSocket = new EncryptedSocket(lvURL);
							lvEncryptedSocket.pingThisFile(oneFileObject.getName());
						}
					}
					lvEncryptedSocket.closeThisSocket();
				} catch (final Exception e) {
					lvLogger.error("Failed to ping file", e);
					if (lvEncryptedSocket != null) {
						lvEncryptedSocket.closeThisSocket();
					}
					// Stops the pool's remaining work once any file fails, so the merged result
					// becomes false without waiting for the other pieces.
					forkJoinPool.shutdownNow();
					return false;
				} // end of catch block.

				return true;
			} // end of ping process
				// if not yet small enough, split the task.
			final List<LittleRecursivePinger> subtasks = new ArrayList<LittleRecursivePinger>();
			subtasks.addAll(createSubtasks());

			for (final LittleRecursivePinger subtask : subtasks) {
				subtask.fork();// splitting it up
			}

			Boolean result = true;
			for (final LittleRecursivePinger subtask : subtasks) {
				// The non-short-circuit & still joins every forked subtask after a false result.
				// For example, true & false & true gives false.
				result = result & subtask.join();// joining together, collecting the result
				// of all subtasks.
			}

			return result;
		}

		private List<LittleRecursivePinger> createSubtasks() {
			final List<LittleRecursivePinger> subtasks = new ArrayList<LittleRecursivePinger>();

			final int fullsize = workLoad.size();
			// An odd size gives the extra entry to the second half, so 31 splits into 15 and 16.
			final int halfSize = fullsize / 2;

			final LittleRecursivePinger subtask1 = new LittleRecursivePinger(workLoad.subList(0, halfSize), forkJoinPool, lvURL);
			final LittleRecursivePinger subtask2 = new LittleRecursivePinger(workLoad.subList(halfSize, fullsize), forkJoinPool, lvURL);

			subtasks.add(subtask1);
			subtasks.add(subtask2);
			return subtasks;
		}
	}
}
