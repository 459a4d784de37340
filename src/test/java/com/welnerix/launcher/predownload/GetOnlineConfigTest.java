/*
 * Each case builds a BasicInfoObject for a server with the given module name and writes the lines
 * as "<module>.properties" into its download folder. It then constructs GetOnlineConfig over it
 * and checks that object's answers. Distinct module names keep the config files of the cases
 * apart.
 */
package com.welnerix.launcher.predownload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnerix.launcher.object.BasicInfoObject;
import com.welnerix.launcher.object.DownloadServerObject;
import com.welnerix.launcher.object.FileNameAndChecksumObject;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * GetOnlineConfig's choices on a merged config in the download folder.
 */
class GetOnlineConfigTest {

	private static GetOnlineConfig configOf(String pModule, String... pLines) throws Exception {
		BasicInfoObject info = new BasicInfoObject();
		info.setDownloadServerInfo(new DownloadServerObject("", "http://127.0.0.1:18080/launcher", pModule));
		// The download folder must exist before the properties file is written into it.
		info.getDownloadDirFile().mkdirs();
		Files.write(new File(info.getDownloadDirFile(), pModule + ".properties").toPath(), Arrays.asList(pLines));
		return new GetOnlineConfig(info);
	}

	@Test
	void theStandbyJarServerIsChosenOnlyWhenUrlSourceDoesNotAnswer() throws Exception {
		// The open socket listens and the closed port has no listener. The standby URL must be
		// chosen only when urlSource refuses the connection.
		try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			int closedPort;
			try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				closedPort = closed.getLocalPort();
			}
			String standby = "urlSource.standby=http://127.0.0.1:" + open.getLocalPort() + "/standby";
			assertEquals("http://127.0.0.1:" + open.getLocalPort() + "/standby",
					configOf("standbyclosed", "urlSource=http://127.0.0.1:" + closedPort + "/jars", standby).getUrlToJars());
			assertEquals("http://127.0.0.1:" + open.getLocalPort() + "/jars",
					configOf("standbyopen", "urlSource=http://127.0.0.1:" + open.getLocalPort() + "/jars", standby).getUrlToJars());
		}
	}

	@Test
	void aConfigWithOnlyTheLegacyJre17EntriesYieldsThatZip() throws Exception {
		// Only old-style entries: one jar plus jre17zip with its checksum. The result must list
		// the jar first and the zip second.
		List<FileNameAndChecksumObject> files = configOf("legacy", "jarNo0=a.jar", "jarMD5No0=0123456789abcdef0123456789abcdef",
				"jre17zip=jre17.zip", "jre17zipMD5=fedcba9876543210fedcba9876543210").getPropertiesValues();
		assertEquals(2, files.size());
		assertEquals("a.jar", files.get(0).getName());
		assertEquals("jre17.zip", files.get(1).getName());
		assertEquals("fedcba9876543210fedcba9876543210", files.get(1).getChecksum());
	}
}
