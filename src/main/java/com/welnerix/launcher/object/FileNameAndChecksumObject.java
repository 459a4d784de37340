/*
 * Immutable pair of a file name and its checksum string, both fixed at construction.
 */
package com.welnerix.launcher.object;

public class FileNameAndChecksumObject
{
	private final String name;
	private final String checksum;

	public FileNameAndChecksumObject(String pName, String pChecksum)
	{
		name = pName;
		checksum = pChecksum;
	}

	public String getName()
	{
		return name;
	}

	public String getChecksum()
	{
		return checksum;
	}
}
