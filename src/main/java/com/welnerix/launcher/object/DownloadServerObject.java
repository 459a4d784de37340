/*
 * Holds one download server: its display name, its base URL and its module name. toString gives
 * the text that the server box shows, which is the URL when the name is empty.
 */
package com.welnerix.launcher.object;

public class DownloadServerObject
{
	private final String name;
	private final String url;
	private final String moduleName;

	public DownloadServerObject(String pName, String pUrl, String pModuleName)
	{
		name = pName;
		url = pUrl;
		moduleName = pModuleName;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	@Override
	public String toString()
	{
		return name.isEmpty() ? url : name;
	}
}
