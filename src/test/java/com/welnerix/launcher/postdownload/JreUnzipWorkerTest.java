package com.welnerix.launcher.postdownload;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The check of the bundled JRE's java, in a jre folder whose path holds a space.
 */
class JreUnzipWorkerTest {

	@Test
	void theJavaOfAJreFolderWithASpaceInItsPathIsRun() throws Exception {
		File jre = new File(Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), "a jre").toFile(), "jre");
		assertTrue(new File(jre, "bin").mkdirs());
		// The link named java.exe points to this JVM's java. The folder name "a jre" puts a space
		// into the path.
		Files.createSymbolicLink(new File(jre, "bin/java.exe").toPath(), new File(System.getProperty("java.home"), "bin/java").toPath());
		assertTrue(JreUnzipWorker.getInstance().isJavaExisting(jre.getPath()));
	}
}
