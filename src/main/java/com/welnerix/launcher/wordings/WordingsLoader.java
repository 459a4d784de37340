/*
 * Loads the wording properties from the classpath once, at class initialization, and serves
 * lookups by key; the constructor fills all four stage wording classes.
 */
package com.welnerix.launcher.wordings;

import java.io.InputStream;
import java.util.Properties;

public class WordingsLoader {
	private final static Properties prop = new Properties();
	private static final String englishWord = "/wording/wording.properties";

	static {
		// English wording
		try {
			// A missing resource gives a null stream, which makes load throw, so the process exits
			// with status 1.
			InputStream lvInputStream = WordingsLoader.class.getResourceAsStream(englishWord);
			prop.load(lvInputStream);
			lvInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public WordingsLoader() {
		try {
			new InitialPeriodWording();
			new PreDownloadPeriodWording();
			new DownloadingPeriodWording();
			new PostDownloadPeriodWording();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Throws instead of returning null, so each stage constructor fails at the first key missing
	 * from the file.
	 */
	public static String getProp(String pPropName) throws Exception {
		String wordingValue = prop.getProperty(pPropName);
		if (wordingValue == null) {
			throw new Exception(pPropName + " is not found");
		}
		return wordingValue;
	}
}
