package com.welnerix.launcher.predownload;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.object.BasicInfoObject;
import com.welnerix.launcher.object.FileNameAndChecksumObject;
import com.welnerix.launcher.tools.EncryptedSocket;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.tools.OsBitChecker;
import com.welnerix.launcher.tools.RegexURL;
import com.welnerix.launcher.wordings.PreDownloadPeriodWording;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetOnlineConfig {
	private final String baseUrl;
	private final String configDestination;
	private final String propertiesName;

	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public GetOnlineConfig(BasicInfoObject info) {
		this.baseUrl = info.getBaseUrl();
		this.configDestination = info.getDownloadDirString();
		// For module "abc", this gives "abc.properties", and the parts are "abc.properties1" and
		// "abc.properties2".
		this.propertiesName = info.getModuleName() + ".properties";
	}

	/**
	 * Download &lt;module&gt;.properties1 and &lt;module&gt;.properties2 for Config.
	 * 
	 * @throws Exception
	 */
	public void downloadConfig() throws Exception {
		EncryptedSocket lvEncryptedSocket = new EncryptedSocket(new RegexURL(baseUrl));

		// Download two .properties files(part 1 and part 2) separately into
		// destination folder, no compress mode here
		try {
			// Part 2 is only requested if part 1 succeeds. The socket is closed in every case.
			lvEncryptedSocket.downloadThisFile(propertiesName + "1", configDestination, false);
			lvEncryptedSocket.downloadThisFile(propertiesName + "2", configDestination, false);
		} finally {
			// close the socket here
			lvEncryptedSocket.closeThisSocket();
		}
	}

	/**
	 * Merge the two online config files into one local config file.
	 */
	public void mergeAndCopyProperties() {
		try {

			// configDestination is joined without a separator, so it must already end with one.
			final String mergedPropertiesPath = configDestination + propertiesName;
			final File oneSingleProperties = new File(mergedPropertiesPath);
			// The merged file is rebuilt from scratch on every call, so it never keeps lines from
			// an earlier merge.
			if (oneSingleProperties.exists()) {
				lvLogger.info("Delete file " + oneSingleProperties + " (" + oneSingleProperties.delete() + ")");
			} // end of if
			lvLogger.info("Create file " + oneSingleProperties + " (" + oneSingleProperties.createNewFile() + ")");
			// open the master file to write
			final FileWriter fileWriter = new FileWriter(oneSingleProperties);
			final BufferedWriter out = new BufferedWriter(fileWriter);

			// Part 1 is written before part 2. Properties.load keeps the last value of a duplicate
			// key, so a key in part 2 overrides the same key in part 1.
			for (int i = 1; i < 3; i++) {
				// get the source file
				final File fin = new File(mergedPropertiesPath + i);
				final String breaker = System.lineSeparator();
				final StringBuilder sb = new StringBuilder();
				sb.append("######################################################").append(breaker);
				sb.append("Reading property file: ").append(fin.getAbsolutePath()).append(breaker);
				final FileInputStream fis = new FileInputStream(fin);
				final BufferedReader in = new BufferedReader(new InputStreamReader(fis));
				String aLine;
				while ((aLine = in.readLine()) != null) {
					// copy the line
					sb.append(aLine).append(breaker);
					out.write(aLine);
					out.newLine();
				}
				in.close();
				sb.append("Finished reading property file: ").append(fin.getAbsolutePath()).append(breaker);
				sb.append("######################################################").append(breaker);
				// The full contents of both parts are logged, one block per part.
				lvLogger.info(sb.toString());
			} // end of for loop

			out.close();
		} catch (final Exception e) {
			lvLogger.error("", e);
			MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.getonlineconfig_loadconfigfailure);
		} // end of catch block
	}

	/**
	 * @return Jar & Jre online config data
	 */
	public List<FileNameAndChecksumObject> getPropertiesValues() {
		final List<FileNameAndChecksumObject> result = new ArrayList<FileNameAndChecksumObject>();
		try {
			lvLogger.info("Read config data from " + configDestination);
			final FileInputStream inputStream = new FileInputStream(configDestination + propertiesName);
			final Properties prop = new Properties();
			prop.load(inputStream);
			inputStream.close();

			int i = 0;
			// Entries are numbered from jarNo0 upward. Reading stops at the first missing index,
			// so jarNo0, jarNo1, jarNo3 gives only two jars.
			while (prop.getProperty("jarNo" + i) != null) {
				final String jarName = prop.getProperty("jarNo" + i);
				// CRC32 is preferred to MD5. The checksum is null if neither key exists.
				final String checksum = (prop.getProperty("jarCRC32No" + i) == null ? prop.getProperty("jarMD5No" + i)
						: prop.getProperty("jarCRC32No" + i));
				result.add(new FileNameAndChecksumObject(jarName, checksum));
				i++;
			}
			// Jre properties
			result.add(getJreValues());
		} catch (Exception e) {
			lvLogger.error("", e);
			MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.getonlineconfig_loadconfigfailure);
			return result;
		} // end of catch
		return result;
	}

	/**
	 * Select one accessible url from original url in properties and standby url in
	 * properties.
	 * 
	 * @return correct jar server url
	 */
	public String getUrlToJars() {
		lvLogger.info("Finding the correct URL to Jars");
		String activeJarServer = null;
		try {
			// Read config file to get urls.
			lvLogger.info("Read config UrlToJar from " + configDestination + propertiesName);
			FileInputStream inputStream = new FileInputStream(configDestination + propertiesName);
			Properties prop = new Properties();
			prop.load(inputStream);
			inputStream.close();
			// read original jar server url
			activeJarServer = prop.getProperty("urlSource");
			// read standby jar server url
			String standbyJarServer = prop.getProperty("urlSource.standby");

			// if standby urls is not found or null, use original jar server directly.
			if (standbyJarServer == null) {
				lvLogger.info("urlSource.standby (standby server) is not found, so urlSource(" + activeJarServer
						+ ") will be used to download jars.");
				return activeJarServer;
			} else {
				lvLogger.info("urlSource.standby (standby server) is found, connection check to judge use which jar server");
			}

			// show original url and standby url
			lvLogger.info("Read from " + configDestination + propertiesName + "," + "urlSource=" + activeJarServer);
			lvLogger.info("Read from " + configDestination + propertiesName + "," + "urlSource.standby=" + standbyJarServer);

			// judge whether original jar server is accessible, to judge which jar server
			// will be used.
			RegexURL lvRegexURL = new RegexURL(activeJarServer);
			Socket s = null;
			try {
				s = new Socket();// create a Socket connection
				// set the time allowed to judge the connection is successful or not
				int timeoutInMilliseconds = 1000 * 10;
				s.connect(new InetSocketAddress(lvRegexURL.getUrlHostName(), lvRegexURL.getUrlPort()), timeoutInMilliseconds);

				// if the connection is not interrupted, then original jar server can be use.
				lvLogger.info("Original Jar Server can be connected ");
				lvLogger.info("Chosen Original Jar Server: " + activeJarServer);
				return activeJarServer;
			} catch (IOException e) {
				// if IOException is catched, means connection fails, we will use standby
				// url.
				lvLogger.info(
						"Original Jar Server " + activeJarServer + " cannot be connected, Chosen Standby Jar Server: " + standbyJarServer);

				return standbyJarServer;

			} finally {
				// close the socket whichever server is chosen
				if (s != null)
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		} catch (final Exception e) {
			lvLogger.error("Get online config loadurlfailure", e);
			MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.getonlineconfig_loadurlfailure);
			lvLogger.info("Chosen Original Jar Server: " + activeJarServer);
			return activeJarServer;
		}
	}

	/**
	 * @return JRE zip file name and MD5
	 */
	private FileNameAndChecksumObject getJreValues() {
		FileNameAndChecksumObject jreData = null;
		try {
			final Properties prop = new Properties();
			final FileInputStream inputStream = new FileInputStream(configDestination + propertiesName);
			prop.load(inputStream);
			inputStream.close();

			// Now, identify the OS Bit.
			int osBit = OsBitChecker.getInstance().getOsBit();
			lvLogger.info("OsBitChecker think this machine is " + osBit + "bit");
			final String lv_zip_name = "jre" + osBit + "Zip";

			final String lv_os_bit_md5_checksum = "jre" + osBit + "ZipMD5";
			final String lv_os_bit_crc32_checksum = "jre" + osBit + "ZipCRC32";

			// CRC32 is picked in high priority
			if (prop.getProperty(lv_zip_name) != null && prop.getProperty(lv_os_bit_crc32_checksum) != null) {
				jreData = new FileNameAndChecksumObject(prop.getProperty(lv_zip_name), prop.getProperty(lv_os_bit_crc32_checksum));
				lvLogger.info("jreZip && (" + lv_os_bit_crc32_checksum + "): " + jreData.getName() + "," + jreData.getChecksum());
			} // end of CRC32

			// MD5 is only chosen if CRC32 cant be found.
			// os Bit specific to find zip file and MD5.
			if (jreData == null && prop.getProperty(lv_zip_name) != null && prop.getProperty(lv_os_bit_md5_checksum) != null) {
				jreData = new FileNameAndChecksumObject(prop.getProperty(lv_zip_name), prop.getProperty(lv_os_bit_md5_checksum));
				lvLogger.info("jreZip && jreZipChecksum: " + jreData.getName() + "," + jreData.getChecksum());
			} // end of md5

			// general purpose search to find zip file and MD5.
			if (jreData == null && prop.getProperty("jreZip") != null && prop.getProperty("jreZipMD5") != null) {
				jreData = new FileNameAndChecksumObject(prop.getProperty("jreZip"), prop.getProperty("jreZipMD5"));
				lvLogger.info("jreZip && jreZipChecksum: " + jreData.getName() + "," + jreData.getChecksum());
			} // end of md5

			if (jreData == null) {
				// legacy jre17 entries
				if (prop.getProperty("jre17zip") != null && prop.getProperty("jre17zipMD5") != null) {
					jreData = new FileNameAndChecksumObject(prop.getProperty("jre17zip"), prop.getProperty("jre17zipMD5"));
					lvLogger.info("jreZip && jreZipChecksum: " + jreData.getName() + "," + jreData.getChecksum());
					return jreData;
				} // end of jre17 md5

				lvLogger.error("(Failure) Jre Data is null");
				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.getonlineconfig_loadjrevaluefailure);
				return null;
			}

			lvLogger.info("Chosen JRE zip: " + jreData.getName() + " with checksum: " + jreData.getChecksum());
		} catch (final Exception e) {
			lvLogger.error("Failed to load JRE Values from local file.", e);
			MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.getonlineconfig_loadjrevaluefailure);
		}

		return jreData;
	}
}
