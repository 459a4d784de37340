/*
 * Writes a jar holding a CompanySettings.xml that names a Channel server and an MDI server, then
 * asks ServerPortChecking whether the jars in that folder can reach them. One socket that listens
 * and one port that was just closed give each case a known answer.
 */
package com.welnerix.launcher.postdownload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;

/**
 * The port check of the servers that the CompanySettings.xml inside a downloaded jar names.
 */
class ServerPortCheckingTest {

	private static boolean checkJarNaming(int pChannelPort, int pMdiPort) throws Exception {
		return checkJarNaming("127.0.0.1", pChannelPort, "127.0.0.1", pMdiPort);
	}

	private static boolean checkJarNaming(String pChannelHost, int pChannelPort, String pMdiHost, int pMdiPort) throws Exception {
		// A fresh folder for each call, so each check sees only its own jar.
		File folder = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), "ports").toFile();
		String settings = "<CompanySettings><Connection><Processor><Channel Name=\"Main\">"
				+ "<Server ServerAddr=\"" + pChannelHost + "\" ServerPort=\"" + pChannelPort + "\"/></Channel></Processor></Connection>"
				+ "<MDI Enabled=\"Y\"><Server ServerAddr=\"" + pMdiHost + "\" ServerPort=\"" + pMdiPort + "\"/></MDI></CompanySettings>";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "software.jar")), new Manifest())) {
			jar.putNextEntry(new ZipEntry("CompanySettings.xml"));
			jar.write(settings.getBytes(StandardCharsets.UTF_8));
		}
		return new ServerPortChecking(folder.getPath()).getIsConnected();
	}

	@Test
	void theJarPassesOnlyWhenTheChannelAndMdiPortsListen() throws Exception {
		// This socket never accepts; connections wait in its backlog of 5, which is enough for a
		// connect-only check.
		try (ServerSocket listening = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			int closedPort;
			// Binding and closing at once leaves a port number with no listener.
			try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				closedPort = closed.getLocalPort();
			}
			int open = listening.getLocalPort();
			// Both ports listening gives true; either port closed gives false.
			assertEquals(true, checkJarNaming(open, open));
			assertEquals(false, checkJarNaming(closedPort, open));
			assertEquals(false, checkJarNaming(open, closedPort));
			// the placeholder host is not checked: it passes whatever its port
			assertEquals(true, checkJarNaming("ServerIPAddress", closedPort, "127.0.0.1", open));
			assertEquals(true, checkJarNaming("127.0.0.1", open, "ServerIPAddress", closedPort));
		}
	}
}
