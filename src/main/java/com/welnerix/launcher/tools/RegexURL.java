/*
 * Splits one URL string with java.net.URL into host, port, path, query and an https flag, once at
 * construction, and hands them out through getters. Only http and https are accepted. Any other
 * protocol, or a parse error, is logged and passed to MainForGetJar.WindowL.closeWithFailure
 * together with the regexurl_exception wording, so the wordings must be loaded first.
 */
package com.welnerix.launcher.tools;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.wordings.PreDownloadPeriodWording;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//many function in this application would need url information, and one can't just use URL protocol/host/port/path/query
//i perform an early split here
public class RegexURL {
	private String urlHostName;
	private int urlPort;
	private boolean isHttps;
	private String urlPath;
	private String urlQuery;

	// protocol is redundant information, by looking at "isHttps" value can tell protocol
	private final String fullUrlPath;
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());

	/**
	 * fullUrlPath always holds the raw input, while fields that are not reached before a failure
	 * keep their defaults of null, 0 or false.
	 */
	public RegexURL(String pUrlAddress) {
		fullUrlPath = pUrlAddress;
		
		URL temp;
		try {
			temp = new URL(pUrlAddress);
			urlHostName = temp.getHost();
			
			urlPath = temp.getPath();
			urlQuery = temp.getQuery();
			
			if (temp.getProtocol().equals("https")) {
				isHttps = true;
			} else if (temp.getProtocol().equals("http")) {
				isHttps = false;
			} else {
				throw new Exception("Failed to get URL protocol");
			}
			
			// With no explicit port the scheme's default is used, so an https address gives 443
			// and an http address gives 80, while an explicit ":8080" is kept as 8080.
			if (temp.getPort() == -1) {
				if (temp.getDefaultPort() == -1) {
					throw new Exception("Failed to get URL port");
				} else {
					urlPort = temp.getDefaultPort();
				}
			} else {
				urlPort = temp.getPort();
			}
		} catch (Exception e) {
			lvLogger.error("Parse URL exception", e);
			MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.regexurl_exception + " " + e.getMessage());
		}
	}

	public String getFullUrlPath() {
		return fullUrlPath;
	}

	public String getUrlHostName() {
		return urlHostName;
	}

	public int getUrlPort() {
		return urlPort;
	}

	public boolean isHttps() {
		return isHttps;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public String getUrlQuery() {
		return urlQuery;
	}
}
