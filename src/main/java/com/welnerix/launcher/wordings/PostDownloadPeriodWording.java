/*
 * Holds the post-download stage messages as static fields filled from the wordings file when an
 * instance is built. They cover port checks, server readiness, the launch command, JRE unzip and
 * cache cleanup, and finishing.
 */
package com.welnerix.launcher.wordings;

public class PostDownloadPeriodWording {
	public static String portchecking;
	public static String serverready;
	public static String servernotready;
	public static String commandnull;
	public static String brokenjava;
	public static String someportsnotfunctioningOne;
	public static String someportsnotfunctioningTwo;

	public static String jreunzipworker_unzipjrezip;
	public static String launchingcommand_parsecommandfailure;
	public static String jreunzipworker_unzipjrezipfinished;
	public static String jreunzipworker_cleanjrecachesuccess;
	public static String jreunzipworker_cleanjrecachefailure;
	public static String openingthesoftware;
	public static String finishedupdate;

	/**
	 * Keys are launcher.postdownload plus the field name, with an underscore in the field name
	 * standing for a dot in the key, as jreunzipworker_unzipjrezip reads
	 * launcher.postdownload.jreunzipworker.unzipjrezip.
	 */
	public PostDownloadPeriodWording() throws Exception {
		portchecking = WordingsLoader.getProp("launcher.postdownload.portchecking");
		serverready = WordingsLoader.getProp("launcher.postdownload.serverready");
		servernotready = WordingsLoader.getProp("launcher.postdownload.servernotready");
		commandnull = WordingsLoader.getProp("launcher.postdownload.commandnull");
		brokenjava = WordingsLoader.getProp("launcher.postdownload.brokenjava");
		// The first missing key throws and leaves null every field assigned after it in this
		// sequence, which is not the same as the fields declared after it.
		finishedupdate = WordingsLoader.getProp("launcher.postdownload.finishedupdate");
		openingthesoftware = WordingsLoader.getProp("launcher.postdownload.openingthesoftware");
		someportsnotfunctioningOne = WordingsLoader.getProp("launcher.postdownload.someportsnotfunctioningOne");
		someportsnotfunctioningTwo = WordingsLoader.getProp("launcher.postdownload.someportsnotfunctioningTwo");

		jreunzipworker_unzipjrezip = WordingsLoader.getProp("launcher.postdownload.jreunzipworker.unzipjrezip");
		jreunzipworker_unzipjrezipfinished = WordingsLoader
				.getProp("launcher.postdownload.jreunzipworker.unzipjrezipfinished");
		jreunzipworker_cleanjrecachesuccess = WordingsLoader
				.getProp("launcher.postdownload.jreunzipworker.cleanjrecachesuccess");
		jreunzipworker_cleanjrecachefailure = WordingsLoader
				.getProp("launcher.postdownload.jreunzipworker.cleanjrecachefailure");

		launchingcommand_parsecommandfailure = WordingsLoader
				.getProp("launcher.postdownload.launchingcommand.parsecommandfailure");
	}
}
