/*
 * Holds the pre-download stage messages as static fields filled by the constructor. They cover
 * availability checks, the license server exchange, online config loading, log setup, URL parsing
 * and a general exception text.
 */
package com.welnerix.launcher.wordings;

public class PreDownloadPeriodWording {
	public static String availabilitychecking;
	public static String availabilitycheckingdone;

	public static String encryptedsocket_connectingtolicenseserver;
	public static String encryptedsocket_missingfile;
	public static String encryptedsocket_authourizedfromserver;
	public static String getonlineconfig_loadjrevaluefailure;
	public static String getonlineconfig_loadconfigfailure;
	public static String getonlineconfig_loadurlfailure;

	public static String encryptedsocket_licensenotfound;
	public static String encryptedsocket_pleaseupdatelicense;
	public static String encryptedsocket_noresponsefromlicenseserver;

	public static String launcherlog_initializelogfailure;
	public static String regexurl_exception;
	public static String exception;

	/**
	 * Each value comes from WordingsLoader.getProp, which throws on a missing key, so the
	 * constructor stops at that point and the remaining fields stay null.
	 */
	public PreDownloadPeriodWording() throws Exception {
		availabilitychecking = WordingsLoader.getProp("launcher.predownload.availabilitychecking");
		availabilitycheckingdone = WordingsLoader.getProp("launcher.predownload.availabilitycheckingdone");

		// A field name maps to its key by turning the underscore into a dot under
		// launcher.predownload, so encryptedsocket_missingfile reads
		// launcher.predownload.encryptedsocket.missingfile.
		encryptedsocket_connectingtolicenseserver = WordingsLoader
				.getProp("launcher.predownload.encryptedsocket.connectingtolicenseserver");
		encryptedsocket_missingfile = WordingsLoader.getProp("launcher.predownload.encryptedsocket.missingfile");
		encryptedsocket_authourizedfromserver = WordingsLoader
				.getProp("launcher.predownload.encryptedsocket.authourizedfromserver");
		encryptedsocket_licensenotfound = WordingsLoader
				.getProp("launcher.predownload.encryptedsocket.licensenotfound");
		encryptedsocket_pleaseupdatelicense = WordingsLoader
				.getProp("launcher.predownload.encryptedsocket.pleaseupdatelicense");
		encryptedsocket_noresponsefromlicenseserver = WordingsLoader
				.getProp("launcher.predownload.encryptedsocket.noresponsefromlicenseserver");

		getonlineconfig_loadjrevaluefailure = WordingsLoader
				.getProp("launcher.predownload.getonlineconfig.loadjrevaluefailure");
		getonlineconfig_loadconfigfailure = WordingsLoader
				.getProp("launcher.predownload.getonlineconfig.loadconfigfailure");
		getonlineconfig_loadurlfailure = WordingsLoader.getProp("launcher.predownload.getonlineconfig.loadurlfailure");

		launcherlog_initializelogfailure = WordingsLoader
				.getProp("launcher.predownload.launcherlog.initializelogfailure");
		// RegexURL puts this value in front of its failure message, so it has to be loaded before
		// any URL is parsed.
		regexurl_exception=WordingsLoader.getProp("launcher.predownload.regexurl.exception");
		exception=WordingsLoader.getProp("launcher.predownload.exception");
	}
}
