/*
 * Checks a file on disk against an expected checksum, choosing the method by the expected value's
 * length. A 32-character value selects an MD5 digest of the raw bytes. Any other length selects a
 * figure built by adding the stored CRC32 of each entry, with the file read as a zip archive. Both
 * helpers return hex text, which checkFileChecksum compares without regard to case and logs. Any
 * exception, including one from a null expected checksum, is logged and reported as false.
 */
package com.welnerix.launcher.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChecksumChecker {
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	public static FileChecksumChecker getInstance() {
		return new FileChecksumChecker();
	}

	/**
	 * @param pFileAbsPath
	 * @param pInputChecksum
	 * @return true for checksum of downloaded file match user input
	 */
	public boolean checkFileChecksum(String pFileAbsPath, String pInputChecksum) {
		File lvFile = new File(pFileAbsPath);

		if (!lvFile.exists()) {
			return false;
		}

		try {
			String lvChecksum = null;
			// 32 characters is the length of an MD5 hex digest, and the CRC path always returns
			// exactly 8, so an expected value of any other length can never match.
			if (pInputChecksum.length() == 32) {
				lvChecksum = get_MD5_checksum(pFileAbsPath);
			} else {
				lvChecksum = get_CRC32_checksum(pFileAbsPath);
			}

			if (lvChecksum.equalsIgnoreCase(pInputChecksum)) {
				lvLogger.info("CHECKSUM CORRECT: " + pFileAbsPath + "(downloaded file checksum:" + lvChecksum + ")");
				return true;
			} else {
				lvLogger.warn("CHECKSUM INCORRECT: " + pFileAbsPath + "(downloaded file checksum:" + lvChecksum
						+ ")!=(config checksum:" + pInputChecksum + ")");
				return false;
			}
		} catch (Exception e) {
			lvLogger.warn("Exception while checking file checksum: " + pFileAbsPath + "(" + pInputChecksum + ")", e);
			return false;
		}
	}

	private String get_CRC32_checksum(String pFileAbsPath) throws Exception {
		ZipEntry entry = null;
		long sum = 0;

		try (InputStream fis = new FileInputStream(pFileAbsPath); ZipInputStream zis = new ZipInputStream(fis)) {
			while ((entry = zis.getNextEntry()) != null) {
				// Closing the entry first skips through its data, so a CRC written only after the
				// data is filled in before getCrc is read; -1 still means the CRC is unknown.
				zis.closeEntry();
				if (entry.getCrc() == -1) {
					lvLogger.error("Unknown CRC32 in " + entry.getName());
				}
				sum += entry.getCrc();
			}
		}

		// ensure that the result is 8 digit length and all capital letter
		String trimmed_checksum = null;
		// For example, a sum of 0x1A2B3C4D5 gives "1A2B3C4D5", which is cut to the last eight,
		// "A2B3C4D5". A sum of 0xABC gives "ABC", which gets five zeros in front to make
		// "00000ABC".
		String checksum = Long.toHexString(sum).toUpperCase();
		if (checksum.length() >= 8) {
			trimmed_checksum = checksum.substring(checksum.length() - 8);
		} else {
			trimmed_checksum = new String(new char[8 - checksum.length()]).replace('\0', '0') + checksum;
		}
		lvLogger.info("CRC32 in " + pFileAbsPath + "=" + trimmed_checksum);
		return trimmed_checksum;
	}

	private String get_MD5_checksum(String pFileAbsPath) throws Exception {
		InputStream fis = new FileInputStream(pFileAbsPath);

		byte[] buffer = new byte[1024];
		MessageDigest msgDigest = MessageDigest.getInstance("MD5");
		int numOfByteRead = 0;
		while (true) {
			numOfByteRead = fis.read(buffer);
			if (numOfByteRead > 0) {
				msgDigest.update(buffer, 0, numOfByteRead);
			}

			if (numOfByteRead == -1) {
				break;
			}
		}

		fis.close();

		byte[] b = msgDigest.digest();

		StringBuilder md5HashCode = new StringBuilder();
		for (byte b1 : b) {
			// Adding 0x100 forces three hex digits before the first is dropped, which keeps
			// leading zeros: byte 0x0A gives 266, then "10a", then "0a", so the digest becomes 32
			// lowercase characters.
			md5HashCode.append(Integer.toString((b1 & 0xff) + 0x100, 16).substring(1));
		}

		return md5HashCode.toString();
	}
}
