/*
 * Runs the built launcher jar as a child process, the way a user starts it. Each Run has its own
 * work folder, which is the child's working directory, and a tmp folder that becomes its
 * java.io.tmpdir. start either runs the jar directly or puts a cp folder holding the given
 * 2Factors.properties lines ahead of it. It polls the merged output for up to 60 s, waiting for
 * the awaited text or for the process to end, and then kills the process. It records the exit
 * code, the output and the single "demo-" download folder. The tests then check the output, the
 * logs and the files in that folder.
 */
package com.welnerix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerix.launcher.wordings.InitialPeriodWording;
import com.welnerix.launcher.wordings.PostDownloadPeriodWording;
import com.welnerix.launcher.wordings.PreDownloadPeriodWording;
import com.welnerix.launcher.wordings.WordingsLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The built launcher (target/launcher.jar) as a user starts it, each run in a child process with its own working
 * folder, java.io.tmpdir and, where given, its own 2Factors.properties first on the class path; the display is the
 * one of xvfb-run, the download server is stubs/jar-server.sh. A run that ends in a failure dialog, or that retries
 * without end, is ended by the test once the awaited text is logged.
 */
class LauncherRunIT {
	private static final String SERVER = "http://127.0.0.1:18080/launcher";
	/**
	 * The java of the JVM running the tests, so that every child uses the same runtime.
	 */
	private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
	/**
	 * Trust-store system properties for the child, added only in tests whose TLS connection must
	 * be trusted.
	 */
	private static final List<String> TRUSTING_THE_STAND_IN = Arrays.asList("-Djavax.net.ssl.trustStorePassword=changeit",
			"-Djavax.net.ssl.trustStore=" + new File("stubs/work/truststore.p12").getAbsolutePath());

	/**
	 * Built once, before any test reads the wording texts used in the awaited failure lines.
	 */
	@BeforeAll
	static void loadWordings() {
		new WordingsLoader();
	}

	/**
	 * A Run can be started more than once; later starts reuse its work and tmp folders, so files
	 * downloaded earlier stay in place.
	 */
	private static final class Run {
		final File work;
		final List<String> options = new ArrayList<>();
		/**
		 * Can be replaced before start, as the no-2Factors test does.
		 */
		File jar = new File("target/launcher.jar").getAbsoluteFile();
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
		 * where given, for the awaited text in its output.
		 */
		Run start(String pAwaited, String... p2Factors) throws Exception {
			List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Djava.io.tmpdir=" + new File(work, "tmp")));
			command.addAll(options);
			// With no lines the jar runs through -jar. Otherwise cp comes first on the class path,
			// so its 2Factors.properties is found before the one inside the jar, and the main
			// class must be named because -cp ignores the manifest.
			if (p2Factors.length == 0) {
				command.addAll(Arrays.asList("-jar", jar.getPath()));
			} else {
				Files.write(new File(work, "cp/2Factors.properties").toPath(), Arrays.asList(p2Factors));
				command.addAll(Arrays.asList("-cp", new File(work, "cp") + File.pathSeparator + jar,
						"com.welnerix.launcher.MainForGetJar"));
			}
			Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
			// StringBuffer because the reader thread appends while this thread calls indexOf; its
			// methods are synchronized.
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
			// Up to 600 polls at 100 ms, 60 s in all; the loop stops early when the process ends
			// or when the awaited text appears.
			for (int i = 0; i < 600 && process.isAlive() && (pAwaited == null || lvOutput.indexOf(pAwaited) < 0); i++) {
				Thread.sleep(100);
			}
			// Kills the process even if it already ended, and waits up to 10 s so that exitValue
			// can be read. A test that expects exit code 0 therefore needs the launcher to end on
			// its own first.
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			// Waits for the reader so that the output holds everything the process printed.
			reader.join(5000);
			exitCode = process.exitValue();
			File[] made = new File(work, "tmp").listFiles((dir, name) -> name.startsWith("demo-"));
			// null when tmp holds no "demo-" folder or more than one.
			downloadDir = made.length == 1 ? made[0] : null;
			output = lvOutput.toString();
			if (pAwaited != null) {
				assertTrue(output.contains(pAwaited), output);
			}
			return this;
		}

		String read(String pFile) throws Exception {
			return LauncherPeriodsTest.read(new File(downloadDir, pFile));
		}

		String marker() throws Exception {
			File marker = new File(downloadDir, "log/demo-software.marker");
			// The launched software can write the marker after the launcher has ended, so this
			// waits up to 10 s for the file to be non-empty; length() is 0 while the file is still
			// missing.
			for (int i = 0; i < 100 && marker.length() == 0; i++) {
				Thread.sleep(100);
			}
			return LauncherPeriodsTest.read(marker);
		}
	}

	/**
	 * The line that LauncherWindow.closeWithFailure logs before its dialog appears.
	 */
	private static String failure(String pWording) {
		return "Closing with failure: " + pWording;
	}

	private static int closedPort() throws Exception {
		// Binds any free loopback port and closes it at once, so nothing listens on the returned
		// port unless another program takes it in the meantime.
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
		// The port check must be logged, and before the command that starts the software.
		int portCheck = log.indexOf("Server port checking of the downloaded jars: ready");
		assertTrue(portCheck > 0 && portCheck < log.indexOf("Running Command: "), log);

		// Same Run and folders, so the jars are already present and must be skipped as correct.
		run.start(null);
		assertEquals(0, run.exitCode, run.output);
		assertFalse(run.output.contains("Updating: "), run.output);
		assertTrue(run.output.contains("Checksum correct, so skipped demo-software.jar"));
		assertTrue(run.output.contains("Checksum correct, so skipped demo-lib.jar"));
	}

	@Test
	void theFlowRunsOverTlsAndStartsTheHardcodedJava() throws Exception {
		Run run = new Run("https");
		run.options.addAll(TRUSTING_THE_STAND_IN);
		// With hardcodedJavaExe set, the command must start with that java, quoted.
		run.start(null, "urlSource=https://127.0.0.1:18443/launcher", "companyName=demo", "hardcodedJavaExe=" + JAVA);
		assertEquals(0, run.exitCode, run.output);
		assertEquals("hello-from-launcher", run.marker());
		assertTrue(run.read("WV-launchingCommand.log").startsWith("\"" + JAVA + "\" -Xms16m -Xmx64m "));
		assertTrue(run.output.contains("Connecting to SSL Socket (127.0.0.1:18443)"));
		// No traffic may fall back to the plain HTTP port.
		assertFalse(run.output.contains(":18080"), run.output);
	}

	@Test
	void aServerCertificateThatIsNotTrustedOrNamesAnotherHostIsRefused() throws Exception {
		// Without the trust-store options the TLS handshake fails. The second run trusts the
		// certificate but connects as localhost, which it does not name.
		Run run = new Run("untrusted").start("PKIX path building failed", "urlSource=https://127.0.0.1:18443/launcher",
				"companyName=demo");
		assertFalse(run.output.contains("Finished: "), run.output);

		run = new Run("otherhost");
		run.options.addAll(TRUSTING_THE_STAND_IN);
		run.start("No name matching localhost found", "urlSource=https://localhost:18443/launcher", "companyName=demo");
		assertFalse(run.output.contains("Finished: "), run.output);
	}

	@Test
	void theBundledJreIsUnzippedAndItsJavaIsStarted() throws Exception {
		// NaturalJavaPath=N makes the launcher use the bundled JRE. The run ends in the brokenjava
		// failure, which the test waits for before checking the unzip.
		Run run = new Run("jre").start(failure(PostDownloadPeriodWording.brokenjava), "urlSource=" + SERVER,
				"companyName=demo", "NaturalJavaPath=N");
		assertTrue(run.output.contains("After unzip, countFileFromZip=3, countFileFromFolder=3"), run.output);
		assertTrue(new File(run.downloadDir, "jre/launcher_jre_checked").isDirectory());
		assertTrue(new File(run.downloadDir, "jre/lib/rt.txt").isFile());
		assertTrue(run.read("WV-launchingCommand.log").startsWith("\"" + run.downloadDir + "/jre/bin/java\" -Xms16m"));

		// the jre folder is cleaned whole before it is unzipped again
		assertTrue(new File(run.downloadDir, "jre/stale/folder").mkdirs());
		run.start(failure(PostDownloadPeriodWording.brokenjava), "urlSource=" + SERVER, "companyName=demo", "NaturalJavaPath=N");
		assertFalse(new File(run.downloadDir, "jre/stale").exists());
		assertTrue(new File(run.downloadDir, "jre/lib/rt.txt").isFile());
	}

	@Test
	void aJarMissingOnTheServerStopsTheStart() throws Exception {
		// A server path where the listed jar answers 404.
		Run run = new Run("missing").start(failure(PreDownloadPeriodWording.encryptedsocket_missingfile),
				"urlSource=http://127.0.0.1:18080/missing", "companyName=demo");
		assertTrue(run.output.contains("404 Not Found demo-lib.jar from (http://127.0.0.1:18080/missing)"), run.output);
		assertFalse(run.output.contains("Updating: "), run.output);
	}

	@Test
	void aLauncherWithout2FactorsSaysSo() throws Exception {
		Run run = new Run("no2factors");
		// A copy of the built jar without its 2Factors.properties entry; the no-line start below
		// runs this copy with -jar.
		run.jar = new File(run.work, "launcher.jar");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream("target/launcher.jar"));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(run.jar))) {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (!entry.getName().equals("2Factors.properties")) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				}
			}
		}
		run.start(failure("2factors.properties is not found: ERROR_2FACTOR_MISSING"));
	}

	@Test
	void theLicenceCheckRefusesAMissingLicenceAndTheStandInsAnswer() throws Exception {
		// No licence file exists in the work folder.
		new Run("nolicence").start(failure(PreDownloadPeriodWording.encryptedsocket_licensenotfound),
				"urlSource=" + SERVER, "companyName=demo", "isIntranetUseOnly=N");

		Run run = new Run("licence");
		// Where paths start with '/', this path is relative, so it lands inside the work folder,
		// which is the child's working directory.
		File licence = new File(run.work, "C:/ttl/license.txt");
		licence.getParentFile().mkdirs();
		Files.write(licence.toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
		run.start(failure(PreDownloadPeriodWording.encryptedsocket_pleaseupdatelicense), "urlSource=" + SERVER,
				"companyName=demo", "isIntranetUseOnly=N");
		assertTrue(run.output.contains("Authenticating..."), run.output);
		// The refused licence must stop the run before this file is written.
		assertFalse(new File(run.downloadDir, "demo.properties1").exists());
	}

	@Test
	void onlyTheServersThatAnswerAreListed() throws Exception {
		String closed = "http://127.0.0.1:" + closedPort() + "/launcher";
		// With the closed port as the only server, no server answers.
		new Run("noserver").start(failure(InitialPeriodWording.noactiveserver), "urlSource=" + closed, "companyName=demo");

		// Parallel ';'-separated lists. Only the answering server is listed, and since it is the
		// only one the run finishes without user input.
		Run run = new Run("twoservers").start(null, "urlSource=" + closed + ";" + SERVER, "companyName=demo;demo",
				"urlSourceName=Closed server;Local download server");
		assertEquals(0, run.exitCode, run.output);
		assertTrue(run.output.contains("Active servers: [Local download server]"), run.output);
	}
}
