/*
 * Runs the launcher's periods in order inside this JVM against the local server at SERVER.
 * MainForGetJar's static fields (WindowL, launcherInfo, urlForJars, jarAndJreInfo) and the files
 * in DOWNLOAD_DIR carry over from each test to the next. For that reason the tests rely on their
 * Order values and fail when run alone. The component helpers search the open Swing frames to read
 * the window's state.
 */
package com.welnerix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerix.launcher.downloading.DownloaderBoss;
import com.welnerix.launcher.object.BasicInfoObject;
import com.welnerix.launcher.object.FileNameAndChecksumObject;
import com.welnerix.launcher.postdownload.LaunchingCommand;
import com.welnerix.launcher.predownload.UnnecessaryCleaner;
import com.welnerix.launcher.tools.EncryptedSocket;
import com.welnerix.launcher.tools.FileChecksumChecker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The periods as MainForGetJar joins them, in this JVM (java.io.tmpdir is target/), against stubs/jar-server.sh.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherPeriodsTest {
	private static final String SERVER = "http://127.0.0.1:18080/launcher";
	/**
	 * The first test expects launcherInfo's download folder to be exactly this path plus a
	 * separator.
	 */
	private static final File DOWNLOAD_DIR = new File(System.getProperty("java.io.tmpdir"), "demo-2d1e952ca78d40");

	@Test
	@Order(1)
	void choosingTheListedServerFillsTheLauncherInfo() throws Exception {
		// Starts from an empty folder so that leftovers from an earlier run cannot affect the
		// cleanup or download checks.
		deleteTree(DOWNLOAD_DIR.toPath());
		PreparePeriod.getInstance().doIt();
		// The selection happens on the event dispatch thread, so this polls the volatile flag up
		// to 100 times at 100 ms, about 10 s.
		for (int i = 0; i < 100 && !MainForGetJar.WindowL.isServerSelected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(MainForGetJar.WindowL.isServerSelected());
		JComboBox<?> box = component(JComboBox.class);
		assertEquals(1, box.getItemCount());
		assertEquals("Local download server", box.getItemAt(0).toString());
		// A disabled box shows that selectServer ran.
		assertFalse(box.isEnabled());
		BasicInfoObject info = MainForGetJar.launcherInfo;
		assertEquals("demo", info.getModuleName());
		assertEquals(SERVER, info.getBaseUrl());
		assertEquals(DOWNLOAD_DIR.getPath() + File.separator, info.getDownloadDirString());
	}

	@Test
	@Order(2)
	void initialPeriodMakesTheFolderAndLogsTheStartInformation() throws Exception {
		InitialPeriod.getInstance().doIt();
		String log = read(new File(DOWNLOAD_DIR, "launcher-demo-0.log"));
		// (?s) lets the final .* span many lines; the pattern fixes the first line's format and
		// its CRLF ending.
		assertTrue(log.matches("(?s)\\[INFO c\\.w\\.l\\.InitialPeriod-\\d+,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]: "
				+ "Launcher start to write log\\.\\.\\.\r\n.*"), log);
		assertTrue(log.contains("moduleName        : demo\r\n"));
		assertTrue(log.contains("ChosenServerURL   : " + SERVER + "\r\n"));
		assertTrue(log.contains("ActiveServerURL   : [Local download server]\r\n"));
	}

	@Test
	@Order(3)
	void preDownloadMergesTheConfigCleansTheFolderAndPingsEveryFile() throws Exception {
		// Planted files: afterwards only the stray jar must be gone, while the log, the
		// .properties7 file and the folder stay.
		Files.write(new File(DOWNLOAD_DIR, "stray.jar").toPath(), new byte[] { 1 });
		Files.write(new File(DOWNLOAD_DIR, "old.log").toPath(), new byte[] { 1 });
		Files.write(new File(DOWNLOAD_DIR, "old.properties7").toPath(), new byte[] { 1 });
		assertTrue(new File(DOWNLOAD_DIR, "somefolder").mkdir());

		PreDownloadPeriod.getInstance().doIt();

		String merged = read(new File(DOWNLOAD_DIR, "demo.properties"));
		assertTrue(merged.contains("urlSource=" + SERVER) && merged.contains("mainClass=DemoSoftware"), merged);
		assertEquals(SERVER, MainForGetJar.urlForJars.getFullUrlPath());
		List<FileNameAndChecksumObject> files = MainForGetJar.jarAndJreInfo;
		assertEquals(Arrays.asList("demo-software.jar", "demo-lib.jar", "jre64.zip"),
				files.stream().map(FileNameAndChecksumObject::getName).collect(Collectors.toList()));
		// Two checksum forms: 32 lower-case hex digits, or 8 upper-case hex digits for
		// demo-lib.jar.
		assertTrue(files.get(0).getChecksum().matches("[0-9a-f]{32}"));
		assertTrue(files.get(1).getChecksum().matches("[0-9A-F]{8}"));
		assertTrue(files.get(2).getChecksum().matches("[0-9a-f]{32}"));

		assertFalse(new File(DOWNLOAD_DIR, "stray.jar").exists());
		assertTrue(new File(DOWNLOAD_DIR, "old.log").exists());
		assertTrue(new File(DOWNLOAD_DIR, "old.properties7").exists());
		assertTrue(new File(DOWNLOAD_DIR, "somefolder").isDirectory());
		// a folder that is not there has nothing to clean
		UnnecessaryCleaner.getInstance().deleteUnnecessary(files, new File(DOWNLOAD_DIR, "absent") + File.separator);

		String log = read(new File(DOWNLOAD_DIR, "launcher-demo-0.log"));
		for (FileNameAndChecksumObject file : files) {
			assertTrue(log.contains("HEAD " + file.getName() + " Response code: 200 OK"), file.getName());
		}
		assertTrue(log.contains("Is all jars are ready on Server = true"));
	}

	@Test
	@Order(5)
	void downloadingPeriodFetchesEveryJarAndFillsTheProgressBar() throws Exception {
		DownloadingPeriod.getInstance().doIt();
		assertChecksumsRight();
		// An empty task run with invokeAndWait returns only after the progress updates queued
		// earlier have run, so the value read next is final.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(100, component(JProgressBar.class).getValue());
	}

	@Test
	@Order(6)
	void aPartialOrWrongJarIsFetchedAgainUntilItsChecksumIsRight() throws Exception {
		Path software = new File(DOWNLOAD_DIR, "demo-software.jar").toPath();
		byte[] whole = Files.readAllBytes(software);
		// Half a file is a partial download. Its resume must ask for the rest, so a 1000-byte jar
		// logs "Range: bytes=500-1000". The zeroed lib keeps its full size but has a wrong
		// checksum.
		Files.write(software, Arrays.copyOf(whole, whole.length / 2));
		Path lib = new File(DOWNLOAD_DIR, "demo-lib.jar").toPath();
		byte[] zeros = new byte[(int) Files.size(lib)];
		Files.write(lib, zeros);
		// the resume of a whole file is refused by the server, and its answer is not appended
		EncryptedSocket socket = new EncryptedSocket(MainForGetJar.urlForJars);
		socket.downloadThisFile("demo-lib.jar", MainForGetJar.launcherInfo.getDownloadDirString(), true);
		socket.closeThisSocket();
		// The refused resume leaves the zeroed bytes untouched.
		assertTrue(Arrays.equals(zeros, Files.readAllBytes(lib)));

		// Must repair both files: the software jar by resuming it and the lib by a complete
		// download, as the log assertions below show.
		new DownloaderBoss(1, MainForGetJar.urlForJars);

		assertChecksumsRight();
		String log = read(new File(DOWNLOAD_DIR, "launcher-demo-0.log"));
		assertTrue(log.contains("Range: bytes=" + whole.length / 2 + "-" + whole.length));
		assertFalse(log.contains("Download Again using complete download mode: demo-software.jar"));
		assertTrue(log.contains("Download Again using complete download mode: demo-lib.jar"));
	}

	@Test
	@Order(7)
	void aChecksumThatNeverMatchesFailsTheDownload() {
		List<FileNameAndChecksumObject> listed = MainForGetJar.jarAndJreInfo;
		// A checksum that the real file cannot match. The finally block restores the list so that
		// test 8 and later runs see the real entries.
		MainForGetJar.jarAndJreInfo = Arrays.asList(new FileNameAndChecksumObject("demo-lib.jar", "00000000"));
		try {
			Exception failure = assertThrows(Exception.class, () -> new DownloaderBoss(1, MainForGetJar.urlForJars));
			assertEquals("Download_Failure", failure.getMessage());
		} finally {
			MainForGetJar.jarAndJreInfo = listed;
		}
	}

	@Test
	@Order(8)
	void theLaunchingCommandIsBuiltFromTheMergedProperties() throws Exception {
		// Expected result: <LogRoot> becomes the download folder plus "log", and each
		// "name!!value" jnlp property becomes -Dname=value.
		Files.write(new File(DOWNLOAD_DIR, "command.properties").toPath(), Arrays.asList(
				"mainClass=demo.Main", "initialHeapSize=32m", "maxHeapSize=1g", "gcLog=<LogRoot>/gc.log",
				"jarNo0=a.jar", "jarNo1=b.jar", "jnlpPropertiesNo0=first!!1", "jnlpPropertiesNo1=second!!two"));

		String command = LaunchingCommand.getCommand("command.properties");

		String dir = DOWNLOAD_DIR.getAbsolutePath() + File.separator;
		// Each class path entry is quoted and followed by ':', including the last one.
		assertEquals("java -Xms32m -Xmx1g -Xloggc:" + dir + "log/gc.log -cp \"" + dir + "a.jar\":\"" + dir + "b.jar\":"
				+ " -Dfirst=1 -Dsecond=two -D\"java.io.tmpdir\"=\"" + dir + "log\" demo.Main", command);
		assertEquals(command, read(new File(DOWNLOAD_DIR, "WV-launchingCommand.log")));
		assertTrue(new File(DOWNLOAD_DIR, "log").isDirectory());
	}

	private static void assertChecksumsRight() {
		// Only the first two entries, the jars, are checked; jre64.zip is left out.
		for (FileNameAndChecksumObject file : MainForGetJar.jarAndJreInfo.subList(0, 2)) {
			assertTrue(FileChecksumChecker.getInstance().checkFileChecksum(
					new File(DOWNLOAD_DIR, file.getName()).getPath(), file.getChecksum()), file.getName());
		}
	}

	/**
	 * Returns the first match found depth-first across all frames, or fails the test with an
	 * AssertionError.
	 */
	private static <T extends Component> T component(Class<T> pType) {
		for (Frame frame : Frame.getFrames()) {
			T found = component(frame, pType);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no " + pType.getSimpleName() + " in the window");
	}

	/**
	 * Depth-first search that returns the first component of the type, or null when there is none.
	 */
	private static <T extends Component> T component(Container pContainer, Class<T> pType) {
		for (Component child : pContainer.getComponents()) {
			if (pType.isInstance(child)) {
				return pType.cast(child);
			}
			if (child instanceof Container) {
				T found = component((Container) child, pType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String read(File pFile) throws Exception {
		return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Reverse order puts each child before its parent, because Files.delete fails on a folder that
	 * is not empty; a missing root does nothing.
	 */
	static void deleteTree(Path pRoot) throws Exception {
		if (Files.exists(pRoot)) {
			try (Stream<Path> paths = Files.walk(pRoot)) {
				for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
					Files.delete(path);
				}
			}
		}
	}
}
