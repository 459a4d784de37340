/*
 * Holds the start-up stage message strings as static fields, which are set only when an instance
 * is constructed, so they stay null until WordingsLoader's constructor has run.
 */
package com.welnerix.launcher.wordings;

public class InitialPeriodWording {
	public static String titlejarversion;
	public static String selectdownloadserver;
	public static String noactiveserver;
	public static String softwareupdating;
	public static String oldjavanotsupported;
	public static String oldjavasuggestion;
	public static String serveroffandretry;

	/**
	 * Each lookup throws on a missing key, which stops the constructor and leaves the fields
	 * assigned after it null.
	 */
	public InitialPeriodWording() throws Exception {
		titlejarversion = WordingsLoader.getProp("launcher.initial.titlejarversion");
		selectdownloadserver = WordingsLoader.getProp("launcher.initial.selectdownloadserver");
		noactiveserver = WordingsLoader.getProp("launcher.initial.noactiveserver");
		softwareupdating = WordingsLoader.getProp("launcher.initial.softwareupdating");
		oldjavanotsupported = WordingsLoader.getProp("launcher.initial.oldjavanotsupported");
		oldjavasuggestion = WordingsLoader.getProp("launcher.initial.oldjavasuggestion");
		serveroffandretry = WordingsLoader.getProp("launcher.initial.serveroffandretry");
	}
}
