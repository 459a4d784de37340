package com.welnerix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerix.launcher.wordings.InitialPeriodWording;
import com.welnerix.launcher.wordings.PostDownloadPeriodWording;
import com.welnerix.launcher.wordings.PreDownloadPeriodWording;
import com.welnerix.launcher.wordings.WordingsLoader;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The built launcher (target/launcher.jar) as a user starts it, each run in a child process with its own working
 * folder, java.io.tmpdir and, where given, its own 2Factors.properties first on the class path; the display is the
 * one of xvfb-run, the download server is stubs/jar-server.sh. A run that ends in a failure dialog is ended by the
 * test once the failure is logged.
 */
class LauncherRunIT {
	private static final String SERVER = "http://127.0.0.1:18080/launcher";
	private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();

	@BeforeAll
	static void loadWordings() {
		new WordingsLoader();
	}

	private static final class Run {
		final File work;
		File downloadDir;
		String output;
		int exitCode;

		Run(String pName) throws Exception {
			work = new File("target/it/" + pName).getAbsoluteFile();
			LauncherPeriodsTest.deleteTree(work.toPath());
			new File(work, "cp").mkdirs();
			new File(work, "tmp").mkdirs();
		}

		/**
		 * Starts the launcher with the shipped 2Factors.properties (no lines) or with these, and waits for its end or,
		 * where given, for the failure message that it closes with.
		 */
		Run start(String pFailure, String... p2Factors) throws Exception {
			List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Djava.io.tmpdir=" + new File(work, "tmp")));
			if (p2Factors.length == 0) {
				command.addAll(Arrays.asList("-jar", new File("target/launcher.jar").getAbsolutePath()));
			} else {
				Files.write(new File(work, "cp/2Factors.properties").toPath(), Arrays.asList(p2Factors));
				command.addAll(Arrays.asList("-cp", new File(work, "cp") + File.pathSeparator
						+ new File("target/launcher.jar").getAbsolutePath(), "com.welnerix.launcher.MainForGetJar"));
			}
			Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
			StringBuffer lvOutput = new StringBuffer();
			Thread reader = new Thread(() -> {
				try (InputStream in = process.getInputStream()) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						lvOutput.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
					}
				} catch (Exception ignored) {
				}
			});
			reader.start();
			String awaited = "Closing with failure: " + pFailure;
			for (int i = 0; i < 600 && process.isAlive() && (pFailure == null || lvOutput.indexOf(awaited) < 0); i++) {
				Thread.sleep(100);
			}
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			reader.join(5000);
			exitCode = process.exitValue();
			File[] made = new File(work, "tmp").listFiles((dir, name) -> name.startsWith("demo-"));
			downloadDir = made.length == 1 ? made[0] : null;
			output = lvOutput.toString();
			if (pFailure != null) {
				assertTrue(output.contains(awaited), output);
			}
			return this;
		}

		String read(String pFile) throws Exception {
			return LauncherPeriodsTest.read(new File(downloadDir, pFile));
		}

		String marker() throws Exception {
			File marker = new File(downloadDir, "log/demo-software.marker");
			for (int i = 0; i < 100 && marker.length() == 0; i++) {
				Thread.sleep(100);
			}
			return LauncherPeriodsTest.read(marker);
		}
	}

	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	@Test
	void aStartDownloadsTheJarsStartsTheSoftwareAndASecondStartDownloadsNothing() throws Exception {
		Run run = new Run("start").start(null);
		assertEquals(0, run.exitCode, run.output);
		assertEquals("hello-from-launcher", run.marker());
		assertTrue(run.read("WV-launchingCommand.log").endsWith(" DemoSoftware"));
		String log = run.read("launcher-demo-0.log");
		assertTrue(log.contains("Finished: " + run.downloadDir + File.separator + "demo-software.jar"));
		assertTrue(log.contains("Finished: " + run.downloadDir + File.separator + "demo-lib.jar"));
		int portCheck = log.indexOf("Server port checking of the downloaded jars: ready");
		assertTrue(portCheck > 0 && portCheck < log.indexOf("Running Command: "), log);

		run.start(null);
		assertEquals(0, run.exitCode, run.output);
		assertFalse(run.output.contains("Updating: "), run.output);
		assertTrue(run.output.contains("Checksum correct, so skipped demo-software.jar"));
		assertTrue(run.output.contains("Checksum correct, so skipped demo-lib.jar"));
	}

	@Test
	void theFlowRunsOverTlsAndStartsTheHardcodedJava() throws Exception {
		Run run = new Run("https").start(null, "urlSource=https://127.0.0.1:18443/launcher", "companyName=demo",
				"hardcodedJavaExe=" + JAVA);
		assertEquals(0, run.exitCode, run.output);
		assertEquals("hello-from-launcher", run.marker());
		assertTrue(run.read("WV-launchingCommand.log").startsWith("\"" + JAVA + "\" -Xms16m -Xmx64m "));
		assertTrue(run.output.contains("Connecting to SSL Socket (127.0.0.1:18443)"));
		assertFalse(run.output.contains(":18080"), run.output);
	}

	@Test
	void theBundledJreIsUnzippedAndItsJavaIsStarted() throws Exception {
		Run run = new Run("jre").start(PostDownloadPeriodWording.brokenjava, "urlSource=" + SERVER, "companyName=demo",
				"NaturalJavaPath=N");
		assertTrue(run.output.contains("After unzip, countFileFromZip=3, countFileFromFolder=3"), run.output);
		assertTrue(new File(run.downloadDir, "jre/launcher_jre_checked").isDirectory());
		assertTrue(new File(run.downloadDir, "jre/lib/rt.txt").isFile());
		assertTrue(run.read("WV-launchingCommand.log").startsWith("\"" + run.downloadDir + "/jre/bin/java\" -Xms16m"));
	}

	@Test
	void theLicenceCheckRefusesAMissingLicenceAndTheStandInsAnswer() throws Exception {
		new Run("nolicence").start(PreDownloadPeriodWording.encryptedsocket_licensenotfound, "urlSource=" + SERVER,
				"companyName=demo", "isIntranetUseOnly=N");

		Run run = new Run("licence");
		File licence = new File(run.work, "C:/ttl/license.txt");
		licence.getParentFile().mkdirs();
		Files.write(licence.toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
		run.start(PreDownloadPeriodWording.encryptedsocket_pleaseupdatelicense, "urlSource=" + SERVER, "companyName=demo",
				"isIntranetUseOnly=N");
		assertTrue(run.output.contains("Authenticating..."), run.output);
		assertFalse(new File(run.downloadDir, "demo.properties1").exists());
	}

	@Test
	void onlyTheServersThatAnswerAreListed() throws Exception {
		String closed = "http://127.0.0.1:" + closedPort() + "/launcher";
		new Run("noserver").start(InitialPeriodWording.noactiveserver, "urlSource=" + closed, "companyName=demo");

		Run run = new Run("twoservers").start(null, "urlSource=" + closed + ";" + SERVER, "companyName=demo;demo",
				"urlSourceName=Closed server;Local download server");
		assertEquals(0, run.exitCode, run.output);
		assertTrue(run.output.contains("Active servers: [Local download server]"), run.output);
	}
}
