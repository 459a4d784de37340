package com.welnerix.launcher.postdownload;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.wordings.PostDownloadPeriodWording;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerPortChecking {
	private final boolean mvIsConnected;
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public ServerPortChecking(final String pJarFolder) {
		// The result is computed once, here, so every later getIsConnected() call returns this
		// cached value without checking again.
		this.mvIsConnected = findJarAndCheckConnection(pJarFolder);
	}

	/**
	 * Find CompanySettings.xml in the jar files of the folder and check that the
	 * servers listed in it can be connected.
	 *
	 * @param pJarFolder Folder to Jar file
	 * @return true if the servers can be connected, false if no
	 *         CompanySettings.xml is found or an exception occurred.
	 */
	private boolean findJarAndCheckConnection(String pJarFolder) {
		try {
			final File currentDirectory = new File(pJarFolder);
			final File[] jarList = currentDirectory.listFiles();
			for (final File f : jarList) {
				if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
					lvLogger.info("Finding CompanySettings.xml in: " + f.getName());
					final InputStream input = new FileInputStream(f);
					final JarInputStream lvJarInputStream = new JarInputStream(input);
					// 1. Find out the CompanySettings.xml
					JarEntry lvJarEntry = null;
					while ((lvJarEntry = lvJarInputStream.getNextJarEntry()) != null) {
						if ("CompanySettings.xml".equals(lvJarEntry.getName())) {
							lvLogger.info("Found CompanySettings.xml in: " + f.getName());
							// The stream is now positioned at CompanySettings.xml
							final boolean lvIsConnected = checkXMLConnection(f, lvJarInputStream);
							lvJarInputStream.close();
							// Only the first jar holding CompanySettings.xml is checked.
							// listFiles() gives no fixed order, so if several jars hold it, which
							// one wins is not defined.
							return lvIsConnected;
						}
					}
					lvJarInputStream.close();
				}// end of if
			}// end of findJar
			return false;
		} catch (Exception e) {
			lvLogger.warn("", e);
			return false;
		}
	}

	/**
	 * Extract server information from CompanySettings.xml: 1.URL/port of each
	 * Channel 2.URL/port of the enabled MDI tag
	 *
	 * @param lvJarInputStream
	 * @return isWebserviceServerPortOK
	 * @throws Exception
	 */
	private boolean checkXMLConnection(File lvJarFile, JarInputStream lvJarInputStream) throws Exception {
		/*
		 * In case checking are all good, isXMLConnectionOK is true
		 */
		boolean isXMLConnectionOK = true;

		/*
		 * Parse CompanySettings.xml without resolving external entities
		 */
		final DocumentBuilderFactory lvXMLParserFactory = DocumentBuilderFactory.newInstance();
		lvXMLParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		lvXMLParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This also stops the parser from fetching an external DTD, so parsing needs no network
		// access.
		lvXMLParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final DocumentBuilder lvXMLParser = lvXMLParserFactory.newDocumentBuilder();
		final XPath lvTargetNodeXPath = XPathFactory.newInstance().newXPath();
		// Reading from the JarInputStream ends at the end of the current entry, so only
		// CompanySettings.xml is parsed.
		final Document lvCompanySettings = lvXMLParser.parse(lvJarInputStream);

		/*
		 * Read and check each Channel
		 */
		final XPathExpression lvServerPortExpr = lvTargetNodeXPath.compile("//Connection/Processor/Channel");
		final NodeList lvChannelList = (NodeList) lvServerPortExpr.evaluate(lvCompanySettings, XPathConstants.NODESET);
		for (int i = 0; i < lvChannelList.getLength(); i++) {// Extract each Channel
			// A missing Name, ServerAddr or ServerPort attribute throws here. The exception ends
			// the whole check, and findJarAndCheckConnection turns it into false.
			final String lvChannelName = lvChannelList.item(i).getAttributes().getNamedItem("Name").getNodeValue();
			// Extract all child server from each Channel
			final NodeList lvServerChild = lvChannelList.item(i).getChildNodes();
			// A channel passes if at least one of its direct Server children answers. A channel
			// with no Server child fails. Every channel must pass.
			boolean anyServerOnSameChannel = false;
			for (int j = 0; j < lvServerChild.getLength(); j++) {
				final Node childServer = lvServerChild.item(j);
				if ("Server".equals(childServer.getNodeName())) {// we only need the server content.
					final String lvHost = lvServerChild.item(j).getAttributes().getNamedItem("ServerAddr").getNodeValue();
					final String lvPort = lvServerChild.item(j).getAttributes().getNamedItem("ServerPort").getNodeValue();
					lvLogger.info(
							lvJarFile.getName() + ": Checking server port> " + lvHost + " : " + lvPort + " (" + lvChannelName + ")");
					MainForGetJar.WindowL.setSecondLine(PostDownloadPeriodWording.portchecking);
					// The placeholder check runs first, so a placeholder host never opens a
					// connection.
					if (checkingDemo(lvHost) || checkingIndividualPort(lvHost, lvPort, lvChannelName, lvJarFile.getName())) {
						anyServerOnSameChannel = true;
					}
				}
			}
			if (!anyServerOnSameChannel) {
				isXMLConnectionOK = false;
			}
		}

		/*
		 * MDI checking
		 */
		if (MainForGetJar.launcherInfo.getIsMDICheckBypassed()) {// with bypassing option
			lvLogger.info("MDI connection checking is bypassed");
		} else {// without bypassing option
			// This matches Server elements at any depth under an enabled MDI, unlike channels,
			// where only direct children count.
			final XPathExpression lvMDIServerPortExpr = lvTargetNodeXPath.compile("//MDI[@Enabled='Y']//Server");
			final NodeList lvMDIServerPorts = (NodeList) lvMDIServerPortExpr.evaluate(lvCompanySettings, XPathConstants.NODESET);
			boolean isMDSOkay = false;
			for (int i = 0; i < lvMDIServerPorts.getLength(); i++) {// check all port
				final String lvPort = lvMDIServerPorts.item(i).getAttributes().getNamedItem("ServerPort").getNodeValue();
				final String lvHost = lvMDIServerPorts.item(i).getAttributes().getNamedItem("ServerAddr").getNodeValue();
				lvLogger.info("Checking server port: " + lvHost + " : " + lvPort + " (MDI)");
				MainForGetJar.WindowL.setSecondLine(PostDownloadPeriodWording.portchecking);
				if (checkingDemo(lvHost) || checkingIndividualPort(lvHost, lvPort, "MDI", lvJarFile.getName())) {
					isMDSOkay = true;
				}
			}
			// If no MDI server is listed, MDI does not fail the check. Otherwise, one reachable
			// server is enough.
			if (lvMDIServerPorts.getLength() > 0 && !isMDSOkay) {// isMDSOkay is false and
				// lvMDIServerPorts length >0
				isXMLConnectionOK = false;
			}
		}

		/*
		 * Return result
		 */
		return isXMLConnectionOK;
	}

	private boolean checkingDemo(final String lvHost) {
		if ("ServerIPAddress".equals(lvHost)) {// placeholder host, skip the checking
			lvLogger.warn("PortChecking is by-passing");
			return true;
		} else {// default case
			return false;
		}
	}

	/**
	 * Checking whether Host is online or not.
	 *
	 * @param pHost URL host
	 * @param pPort port to check
	 * @param pChannelName Channel name
	 * @return true when it is connected
	 */
	private boolean checkingIndividualPort(final String pHost, final String pPort, final String pChannelName, final String pJarName) {
		// A configured timeout of 0 means both modes wait without limit.
		final int timeout = LauncherConfig.getServerportcheckingtimeoutinmilliseconds();
		try {
			int intPort = 0;
			// An empty port selects URL mode, so the host must be a full URL. A scheme that does
			// not give an HttpURLConnection fails the cast and returns false.
			if ("".equals(pPort)) {// URL checking mode
				lvLogger.info("URL mode checking " + pJarName + ": " + pHost + " (" + pChannelName);
				final URL url = new URL(pHost);
				final HttpURLConnection lvURLConnection = (HttpURLConnection) url.openConnection();
				lvURLConnection.setConnectTimeout(timeout);
				// Only the connect step is timed and checked. No request is read, so any HTTP
				// status still counts as connected.
				lvURLConnection.connect();
				lvURLConnection.disconnect();
				lvLogger.info("URL mode " + pJarName + ": " + pHost + ":(" + pPort + ")(" + pChannelName
						+ ") can be connected within " + timeout + " milliseconds");
			} else { // Port mode
				lvLogger.info("PORT mode checking " + pJarName + ": " + pHost + ":(" + pPort + ")(" + pChannelName);
				// A non-numeric port, or one outside 0–65535, throws and returns false.
				intPort = Integer.parseInt(pPort);
				final Socket lvSocket = new Socket();
				lvSocket.connect(new InetSocketAddress(pHost, intPort), timeout);
				lvSocket.close();
				lvLogger.info("PORT mode " + pJarName + ": " + pHost + ":(" + pPort + ")(" + pChannelName
						+ ") can be connected within " + timeout + " milliseconds");
			}
			return true;
		} catch (final Exception e) {
			lvLogger.warn(
					pJarName + ": " + pHost + ":(" + pPort + ")(" + pChannelName + ") cannot be connected within " + timeout + " milliseconds",
					e);
			return false;
		}
	}

	/**
	 * @return true if the servers in CompanySettings.xml can be connected
	 */
	public boolean getIsConnected() {
		return mvIsConnected;
	}

}
