/*
 * Gathers the launcher's start-up settings. It reads JVM and OS system properties once at
 * construction, and flags and server lists from the bundled 2Factors.properties resource. The
 * constructor parses the servers and keeps only those that accept a TCP connection. Any blocking
 * problem goes into initializeError, which is null when start-up may continue. Callers then pass
 * one chosen server to setDownloadServerInfo, which fills the base URL, module name, log file
 * name, download folder and parsed URL parts; until that call those getters return null, false or
 * zero.
 */
package com.welnerix.launcher.object;

import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.tools.RegexURL;
import com.welnerix.launcher.wordings.InitialPeriodWording;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicInfoObject
{
	private final Logger                      lvLogger               = LoggerFactory.getLogger(LauncherConfig.getLoggername());
	//SYSTEM DATA
	private final String                      userName               = System.getProperty("user.name");
	private final String                      javaVersion            = System.getProperty("java.version");
	private final String                      osName                 = System.getProperty("os.name");
	private final String                      jvmBit                 = System.getProperty("sun.arch.data.model");
	private final String                      currentWorkingDir      = System.getProperty("user.dir");
	private final File                        tempDir                = new File(System.getProperty("java.io.tmpdir"));
	/**
	 * Start time, formatted once to millisecond precision when the object is built.
	 */
	private final String                      programRunAt           = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss:SSS").format(new Date());
	//CONFIG PROPERTIES setup
	private final boolean                     NaturalJavaPath;
	private final boolean                     isIntranetUseOnly;
	private final boolean                     isMDICheckBypassed;
	//CROSS-CHECK
	private       String                      logFileName;
	private       String                      baseUrl;
	private       String                      downloadDirString;
	private       File                        downloadDirFile;
	private       String                      moduleName;
	//OTHERS
	private       List<DownloadServerObject>  downloadServers;
	private       boolean                     isHttps;
	private       String                      urlPath;
	private       String                      urlHostName;
	private       int                         urlPort;
	private       String                      initializeError;         // null: fine, no null: block with error wording
	private       File                        hardcodedJavaExe;        // null: normal flow, no null: block Natural Path

	public BasicInfoObject()
	{
		Properties prop = new Properties();
		try
		{
			// If the resource is missing, getResourceAsStream returns null and load throws, so the
			// catch sets initializeError and prop stays empty.
			InputStream lvInputStream = getClass().getResourceAsStream("/2Factors.properties");
			prop.load(lvInputStream);
			lvInputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			initializeError = "2factors.properties is not found: ERROR_2FACTOR_MISSING";
		}
		//Set Up 2 factors
		downloadServers = new ArrayList<>();
		// After an error these become empty arrays, so no server is built. Otherwise each key
		// holds semicolon-separated values that are paired by index.
		String[] urlSources = initializeError == null ? prop.getProperty("urlSource").split(";") : new String[0];
		String[] moduleNames = initializeError == null ? prop.getProperty("companyName").split(";") : new String[0];
		String[] urlSourceNames = null;
		if (prop.getProperty("urlSourceName") != null)
		{
			urlSourceNames = prop.getProperty("urlSourceName").split(";");
		}
		// Only the first min(urlSources, moduleNames) positions are paired; e.g. three URLs and
		// two module names give two servers, and the third URL is dropped. Display names are
		// optional and default to an empty string.
		for (int i = 0; i < Math.min(urlSources.length, moduleNames.length); i++)
		{
			String name = "";
			if (urlSourceNames != null && urlSourceNames.length > i)
			{
				name = urlSourceNames[i];
			}
			downloadServers.add(new DownloadServerObject(name, urlSources[i], moduleNames[i]));
		}
		//Set Up Other 2factors
		NaturalJavaPath = !"N".equals(prop.getProperty("NaturalJavaPath"));
		isIntranetUseOnly = !"N".equals(prop.getProperty("isIntranetUseOnly"));
		isMDICheckBypassed = "Y".equals(prop.getProperty("isMDICheckBypassed"));
		// Replaces the parsed list with its reachable subset, in the same order.
		downloadServers = getOnlineServerByCheckConnection(downloadServers);
		//Exception Handling
		if (downloadServers.isEmpty() && initializeError == null)
		{
			// A missing-resource error takes precedence; the no-active-server wording is set only
			// when the properties loaded but no server answered.
			initializeError = InitialPeriodWording.noactiveserver;
		}
		// Hardcoded Java Exe checking
		// check if exe exists => warning otherwise
		String javaExePropTemp = prop.getProperty("hardcodedJavaExe");
		File javaExeTemp = null;
		// A path that does not exist or that names a folder is logged and ignored, leaving
		// hardcodedJavaExe null so the normal Java selection applies.
		if (javaExePropTemp != null)
		{
			File tempFileCheck = new File(javaExePropTemp);
			if (tempFileCheck.exists() && tempFileCheck.isFile())
			{
				javaExeTemp = tempFileCheck;
			}
			else
			{
				lvLogger.warn(javaExePropTemp + " is not existed or not a file");
			}
		}
		hardcodedJavaExe = javaExeTemp;
	}

	/**
	 * Must run before the URL, module, log file and download folder getters are used. The download
	 * folder is the temp dir plus module name and address hash, ending with a separator; e.g. temp
	 * /tmp, module abc and hash h give /tmp/abc-h/ on a system using /. LaunchingCommand appends
	 * log directly to this string, relying on that trailing separator.
	 */
	public void setDownloadServerInfo(DownloadServerObject serverObject)
	{
		baseUrl = serverObject.getUrl();
		moduleName = serverObject.getModuleName();
		logFileName = "launcher-" + moduleName + ".log";
		downloadDirString = getTempDir() + File.separator + moduleName + "-" + getUrlHash(baseUrl) + File.separator;
		downloadDirFile = new File(downloadDirString);
		RegexURL configUrl = new RegexURL(baseUrl);
		urlHostName = configUrl.getUrlHostName();
		urlPath = configUrl.getUrlPath();
		isHttps = configUrl.isHttps();
		urlPort = configUrl.getUrlPort();
	}

	/**
	 * Tries a plain TCP connect to each server's host and port with a 10 second timeout, one
	 * server after another, so n unreachable servers can take about 10n seconds. Any connect
	 * failure, including an unresolvable host, drops the server with an info log, and the socket
	 * is closed either way.
	 */
	private List<DownloadServerObject> getOnlineServerByCheckConnection(List<DownloadServerObject> downloadServers)
	{
		List<DownloadServerObject> activeServers = new ArrayList<>();
		for (DownloadServerObject server : downloadServers)
		{
			RegexURL regexURL = new RegexURL(server.getUrl());
			Socket s = null;
			try
			{
				s = new Socket();
				s.connect(new InetSocketAddress(regexURL.getUrlHostName(), regexURL.getUrlPort()), 10000);
				activeServers.add(server);
			}
			catch (Exception e)
			{
				lvLogger.info("(" + regexURL.getUrlHostName() + ":" + regexURL.getUrlPort() + ") cannot be connected");
			}
			finally
			{
				if (s != null)
				{
					try
					{
						s.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		lvLogger.info("Active servers: " + activeServers);
		return activeServers;
	}

	/**
	 * @param pServer server url
	 * @return lower-case hex string built from the resolved address and port, FFFFFF if it cannot be resolved
	 */
	private String getUrlHash(String pServer)
	{
		String code = "FFFFFF";
		try
		{
			URL url = new URL(pServer);
			//each address byte gets three decimal digits, the port takes the lowest five
			InetAddress address = InetAddress.getByName(url.getHost());
			int port = getPortFromURL(url);
			// Masking with 255 turns the signed bytes into 0..255; only the first four address
			// bytes are read.
			int ip3 = (address.getAddress()[3] & 255);
			int ip2 = (address.getAddress()[2] & 255);
			int ip1 = (address.getAddress()[1] & 255);
			int ip0 = (address.getAddress()[0] & 255);
			int UpPort = 100000;
			int UpIp = 1000;
			long a0 = (long) (ip0 * Math.pow(UpIp, 3) * UpPort);
			long a1 = (long) (ip1 * Math.pow(UpIp, 2) * UpPort);
			long a2 = (long) (ip2 * Math.pow(UpIp, 1) * UpPort);
			long a3 = (long) (ip3 * Math.pow(UpIp, 0) * UpPort);
			long aSum = a0 + a1 + a2 + a3 + port;
			String lvUrlHash = Long.toHexString(aSum);
			lvLogger.info("downloadDir " + "ActiveServer hashcode: " + address.getHostAddress() + ":" + port + " converted to " + lvUrlHash + " and urlString: " + pServer);
			return lvUrlHash;
		}
		catch (Exception e)
		{
			lvLogger.info("downloadDir " + "ActiveServer hashcode: FFFFFF (network disconnected or Wrong URL:" + pServer + ")", e);
			// For a host that cannot be resolved or a malformed URL, the fallback FFFFFF makes all
			// such servers of one module share a single download folder.
			return code;
		}
	}

	/**
	 * Resolves the port used in the hash: an explicit port wins, then the scheme's default, then
	 * 65535.
	 */
	private int getPortFromURL(URL pUrl)
	{
		if (pUrl.getPort() == -1)
		{
			if (pUrl.getDefaultPort() == -1)
			{
				//URL: file://...
				return 65535;
			}
			else
			{
				//URL: http://...
				return pUrl.getDefaultPort();
			}
		}
		else
		{
			//URL: http://...:8888
			return pUrl.getPort();
		}
	}

//********************************GETTER METHODS**************************************************************************
	public String getUserName()
	{
		return userName;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getJvmBit()
	{
		return jvmBit;
	}

	public String getCurrentWorkingDir()
	{
		return currentWorkingDir;
	}

	public File getTempDir()
	{
		return tempDir;
	}

	public String getProgramRunAt()
	{
		return programRunAt;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public boolean getIsUsingNaturalJavaPath()
	{
		return NaturalJavaPath;
	}

	public String getLogFileName()
	{
		return logFileName;
	}

	public String getDownloadDirString()
	{
		return downloadDirString;
	}

	public File getDownloadDirFile()
	{
		return downloadDirFile;
	}

	public boolean isHttps()
	{
		return isHttps;
	}

	public String getUrlHostName()
	{
		return urlHostName;
	}

	public int getUrlPort()
	{
		return urlPort;
	}

	public String getUrlPath()
	{
		return urlPath;
	}

	public boolean getIsIntranetUseOnly()
	{
		return isIntranetUseOnly;
	}

	public File getHardcodedJavaExe()
	{
		return hardcodedJavaExe;
	}

	public Boolean getIsMDICheckBypassed()
	{
		return isMDICheckBypassed;
	}

	public List<DownloadServerObject> getDownloadServers()
	{
		// Returns the field itself, so changes made by a caller show up here.
		return downloadServers;
	}

	public String getInitializeError()
	{
		return initializeError;
	}
}
