/*
 * Opens one plain or TLS connection to the host and port of a parsed URL, runs a license handshake
 * over it unless the launcher is set for intranet use only, and then reuses that connection for
 * hand-built HTTP/1.1 HEAD and GET requests. The constructor connects and runs the license check
 * before returning, so no request can be sent on an unchecked connection. Every request writes to
 * the shared output stream and reads its reply from the shared buffered input stream. Each
 * response body must therefore be read in full before the next request goes out. When resuming,
 * downloadThisFile first sends a HEAD through getNumberOfByte on the same socket to learn the full
 * size, and closeThisSocket releases the connection.
 */
package com.welnerix.launcher.tools;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.wordings.InitialPeriodWording;
import com.welnerix.launcher.wordings.PreDownloadPeriodWording;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedSocket {
	/**
	 * Parsed URL that supplies the scheme, host, port, path and query for the connection and for
	 * every request line.
	 */
	private final RegexURL mvUrlInfo;
	private final String mvHost;
	private final int mvPort;
	/**
	 * The single connection, chosen by the URL scheme in the constructor: a verified TLS socket
	 * for https, otherwise a plain socket.
	 */
	private final Socket mvSocket;
	private final OutputStream mvOutputStream;
	/**
	 * Used for the 4-byte license reply, for HTTP headers and for bodies alike, so bytes it has
	 * read ahead stay available to the next read on this connection.
	 */
	private final BufferedInputStream mvBufferedInputStream;
	
	/**
	 * Appended to each file-system root when the fixed license path is missing; a second scan also
	 * tries it with an extra ".txt" suffix.
	 */
	private final String mvLicenseFileRelativePath = "/ttl/license.txt";
	private final File mvFirstLicensePath = new File("C://ttl/license.txt");

	/**
	 * Written before the license file bytes in the handshake; the server's reply is read only
	 * after both have been flushed.
	 */
	private final byte[] ProtocolMagic = new byte[] {
		(byte)0x14,(byte)0x29,(byte)0xAB,(byte)0xCD,(byte)0x25,(byte)0x88,(byte)0xCA,(byte)0xFE
	};

	/**
	 * Each 4-byte license reply below is compared whole against the received reply with
	 * Arrays.equals.
	 */
	private final byte[] SUCCESS = new byte[] {
		1,2,10,11
	};
	
	private final byte[] FAILURE_MAGICBYTE_INCORRECT = new byte[] {
		11,-18,-18,-18
	};
	
	private final byte[] FAILURE_FILEBYTE_SERVERSIDE_ERROR = new byte[] {
			12,-18,-18,-18
	};
	
	private final byte[] FAILURE_FILEBYTE_INCORRECT = new byte[] {
			15,-18,-18,-18
	};
	
	/**
	 * A fresh reply buffer is zero-filled, so if the read delivers no bytes the reply stays
	 * 0,0,0,0 and matches this value.
	 */
	private final byte[] NULL_RESPONSE = new byte[] {
			0,0,0,0
	};
	
	private final Logger lvLogger;
	
	/**
	 * Static, so it is shared by every instance in the JVM: once any connection has passed the
	 * check, later ones skip the window status updates for it.
	 */
	private static boolean isEverConnectedToLicenseServer = false;
	
	/**
	 * Connects at once: a plain socket that fails to connect throws out of here, while TLS
	 * connects keep retrying inside getSslSocket.
	 */
	public EncryptedSocket(RegexURL pUrlInfo) throws Exception {	
		lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());
		mvUrlInfo = pUrlInfo;
		mvHost = mvUrlInfo.getUrlHostName();
		mvPort = mvUrlInfo.getUrlPort();
		
		if (mvUrlInfo.isHttps()) {
			mvSocket = getSslSocket();
		} else {
			mvSocket = new Socket(mvHost, mvPort);
			
		}
		lvLogger.info("Just connected to " + mvSocket.getRemoteSocketAddress());
		mvOutputStream = mvSocket.getOutputStream();
		mvBufferedInputStream = new BufferedInputStream(mvSocket.getInputStream());
		
		isAuthorizedToProceed();
	}
	
	/**
	 * Debug output appears only when the system property launcherdebug is exactly "true"; it is
	 * logged at warn level with a DEBUG prefix.
	 */
	private void logDebugMessage(String pMessage) {
		if ("true".equals(System.getProperty("launcherdebug"))) {
			lvLogger.warn("DEBUG " + pMessage);
		}
	}
	
	private void logDebugMessage(String pMessage, Throwable pThrowable) {
		if ("true".equals(System.getProperty("launcherdebug"))) {
			lvLogger.error("DEBUG " + pMessage,pThrowable);
		}
	}

	/**
	 * Finds the license file, sends the magic bytes and the file contents, and waits at most 8000
	 * ms for a 4-byte verdict. The fixed path is tried first; only if it is absent are all roots
	 * scanned. Both root scans run, and a match in the second scan replaces any match from the
	 * first.
	 */
	private void isAuthorizedToProceed() throws Exception {
		
		/**
		 * License checking is skipped when the launcher is for intranet use only
		 */
		if (MainForGetJar.launcherInfo.getIsIntranetUseOnly() == false){
			logDebugMessage("License will be checked (IntranetUseOnly: " + MainForGetJar.launcherInfo.getIsIntranetUseOnly() + ")");
			logDebugMessage("Finding License file");
			File lvResultLicensePath = null;
			
			if (!mvFirstLicensePath.exists()) {
				
				logDebugMessage("License file is not found in " + mvFirstLicensePath.getAbsolutePath());
				logDebugMessage("Searching License file through out all disks because license file not existed in " + mvFirstLicensePath.getAbsolutePath());
				
				for (File lvRoot : File.listRoots()) {
					String path = lvRoot.getAbsolutePath();
					File temp = new File(path + mvLicenseFileRelativePath);
					if (temp.exists()) {
						lvResultLicensePath = temp;
						logDebugMessage("Found License file in " + temp.getAbsolutePath());
						break;
					} else {
						logDebugMessage("License file is not found in " + temp.getAbsolutePath());
					}
				}

				String lvLicenseExtraExtension = ".txt";
				
				logDebugMessage("Finding license file with extra extension=" + lvLicenseExtraExtension);
				
				for (File lvRoot : File.listRoots()) {
					String path = lvRoot.getAbsolutePath();
					File temp = new File(path + mvLicenseFileRelativePath + lvLicenseExtraExtension);
					if (temp.exists()) {
						lvResultLicensePath = temp;
						logDebugMessage("Found License file in " + temp.getAbsolutePath());
						break;
					} else {
						logDebugMessage("License file is not found in " + temp.getAbsolutePath());
					}
				}

				
			} else {
				lvResultLicensePath = mvFirstLicensePath;
				logDebugMessage("License file is found in " + mvFirstLicensePath.getAbsolutePath());
			}
			
			if (lvResultLicensePath == null) {
				lvLogger.error("Please Update your license. License file is not found");

				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_licensenotfound);
				
			}
			
			mvOutputStream.write(ProtocolMagic);
			mvOutputStream.flush();
			logDebugMessage("Validating license file: " + lvResultLicensePath.getAbsolutePath());
			lvLogger.info("Authenticating...");
			FileInputStream fileis = new FileInputStream(lvResultLicensePath);
			
			// The read buffer is sized from available(), and a size of zero is reported as an
			// empty license through closeWithFailure.
			int fileByteSize = fileis.available();
			if (fileByteSize == 0) {
				lvLogger.error("Please Update your license");
				logDebugMessage(lvResultLicensePath.getAbsolutePath() + " is empty file");
				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_pleaseupdatelicense);
			}
			
			byte[] file_content = new byte[fileByteSize];
			fileis.read(file_content, 0, fileByteSize);
			fileis.close();

			mvOutputStream.write(file_content);
			mvOutputStream.flush();
			lvLogger.info("Waiting response from License Server...");

			// Only the first connection to reach this point in the JVM shows the connecting
			// message in the window.
			if(!isEverConnectedToLicenseServer) {
				MainForGetJar.WindowL.setSecondLine(PreDownloadPeriodWording.encryptedsocket_connectingtolicenseserver);
			}
			
			byte[] responseByte = null;
			
			// The read runs on a pool thread so that the wait can be bounded: future.get gives up
			// after 8000 ms, and cancel(true) in the finally block interrupts the reader whether
			// or not it finished.
			Callable<byte[]> getResponseByte = new Callable<byte[]>() {
				@Override
				public byte[] call() throws Exception {
					byte[] tempByte = new byte[4];
					mvBufferedInputStream.read(tempByte, 0, 4);
					return tempByte;
				}
			};
			
			ExecutorService executor = Executors.newCachedThreadPool();
			Future<byte[]> future = executor.submit(getResponseByte);

			try {
				responseByte = future.get(8000, TimeUnit.MILLISECONDS);
			} catch (Exception pException) {
				logDebugMessage("Exception when waiting reply from license server",pException);
				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_pleaseupdatelicense);
			} finally {
				future.cancel(true);
			}
			
			
			// Every reply except SUCCESS leads to closeWithFailure with a matching message, and
			// only SUCCESS sets the static flag.
			if (Arrays.equals(responseByte, SUCCESS)) {
				lvLogger.info("THIS PC IS AUTHOURIZED FROM LICENSE SERVER");
				if(!isEverConnectedToLicenseServer) {MainForGetJar.WindowL.setSecondLine(PreDownloadPeriodWording.encryptedsocket_authourizedfromserver);}
				isEverConnectedToLicenseServer = true;
			} else if (Arrays.equals(responseByte, FAILURE_MAGICBYTE_INCORRECT)) {
				lvLogger.error("FAILURE_MAGICBYTE_INCORRECT, PLEASE UPDATE LICENSE");
				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_pleaseupdatelicense);
			} else if (Arrays.equals(responseByte, FAILURE_FILEBYTE_SERVERSIDE_ERROR)) {
				lvLogger.error("FAILURE_FILEBYTE_SERVERSIDE_ERROR, PLEASE UPDATE LICENSE");
				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_pleaseupdatelicense);
			} else if (Arrays.equals(responseByte, FAILURE_FILEBYTE_INCORRECT)) {
				lvLogger.error("FAILURE_FILEBYTE_INCORRECT, PLEASE UPDATE LICENSE");
				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_pleaseupdatelicense);
			} else if (Arrays.equals(responseByte, NULL_RESPONSE)){
				lvLogger.error("LICENSE SERVER CONNECT TIMEOUT (NULL RESPONSE FROM LICENSE SERVER)");
				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_noresponsefromlicenseserver);
			} else {
				// Integer.toHexString widens each byte to an int with its sign, so a reply byte of
				// -18 is logged as 0xffffffee.
				logDebugMessage("Unhandled License server response byte (STRING): " + new String(responseByte));
				StringBuilder dec_sb = new StringBuilder();
				StringBuilder hex_sb = new StringBuilder();
				for (Byte oneByte : responseByte){
					dec_sb.append(":").append(oneByte);
					hex_sb.append(":0x").append(Integer.toHexString(oneByte));
				}
				logDebugMessage("Unhandled License server response byte (BYTE[])(DECIMAL)" + dec_sb.toString());
				logDebugMessage("Unhandled License server response byte (BYTE[])(HEX)" + hex_sb.toString());
				MainForGetJar.WindowL.closeWithFailure(PreDownloadPeriodWording.encryptedsocket_pleaseupdatelicense);
			}
		} else {
			logDebugMessage("Skipped License Checking (IntranetUseOnly: " + MainForGetJar.launcherInfo.getIsIntranetUseOnly() + ")");
		}
	}

	/**
	 * Builds one trust manager from the platform defaults and then loops until a verified
	 * handshake succeeds.
	 */
	private SSLSocket getSslSocket() throws Exception {
		
		TrustManager trustManager;
		String JavaVersion = MainForGetJar.launcherInfo.getJavaVersion();
		lvLogger.info("SSL socket is using X509ExtendedTrustManager (Java 1.7 or later)(currently using java " + JavaVersion + ")");
		// the platform's trust manager: the server's certificate chain must lead to a trusted certificate
		TrustManagerFactory lvTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		lvTrustManagerFactory.init((KeyStore) null);
		trustManager = lvTrustManagerFactory.getTrustManagers()[0];
		
		int retryCounter = 0;
		SSLSocket resultSocket;
		
		// A null from getConnectedSslSocket means both handshake attempts failed. The loop waits 5
		// seconds between tries and shows the retry count in the window. When the count reaches
		// 999 it calls closeWithFailure.
		while((resultSocket=getConnectedSslSocket(trustManager)) == null) {
			retryCounter += 1;
			lvLogger.warn("Retry Number (" + retryCounter + "). Connection failure, retry after a while");
			MainForGetJar.WindowL.setSecondLine(InitialPeriodWording.serveroffandretry + " (" + retryCounter + ")");
			try {
				Thread.sleep(5000);
			} catch (Exception eX){}
			
			if (retryCounter == 999) {
				MainForGetJar.WindowL.closeWithFailure("Can not connect to server after retried 999 times");
			}
		}
		
		return resultSocket;
	}
	
	/**
	 * Connects with an 8000 ms timeout. Calling startHandshake here makes certificate and
	 * host-name failures throw now, inside getConnectedSslSocket's catch, rather than on the first
	 * write.
	 */
	private SSLSocket getSocketBySSLContext(SSLContext sc) throws Exception {
		SSLSocketFactory factory = sc.getSocketFactory();
		SSLSocket socket = (SSLSocket)factory.createSocket();
		// the server's certificate must name the host that is connected
		SSLParameters lvSslParameters = socket.getSSLParameters();
		lvSslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(lvSslParameters);
		socket.connect(new InetSocketAddress(mvHost, mvPort), 8000);
		
		socket.startHandshake();
			
		return socket;
	}
	
	/**
	 * Makes two attempts, first with a generic "TLS" context and then with an explicit "TLSv1.2"
	 * context, and returns null only when both throw.
	 */
	private SSLSocket getConnectedSslSocket(TrustManager pTrustManager) {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { pTrustManager }, null);
			lvLogger.info("Connecting to SSL Socket (" + mvHost + ":" + mvPort + ") using handshake TLS default");
			return getSocketBySSLContext(sc);
		} catch (Exception eFirst) {
			try {
				lvLogger.warn("Failed to handshake by TLS default (most likely 1.7 java bugs)",eFirst);
				lvLogger.warn("Handshake by TLSv1.2 by Hard-coded");

				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				sc.init(null, new TrustManager[] { pTrustManager }, null);
				lvLogger.info("Connecting to SSL Socket (" + mvHost + ":" + mvPort + ") using handshake TLSv1.2");
				return getSocketBySSLContext(sc);
			} catch (Exception eSecond) {
				lvLogger.warn("Failed to handshake by TLS1.2 (most likely server is not online)",eSecond);
				return null;
			}
		}
	}
	
	/**
	 * For example, a URL path "/files" with no query, host h, port 443 and target "a.jar" give
	 * "HEAD /files/a.jar HTTP/1.1", then "Host: h:443" and "Connection: keep-alive", ending in a
	 * blank line. Keep-alive asks the server to leave the socket open for the next request.
	 */
	private String buildHeadRequest(String pTargetDownloadFile) {
		String pPathOnUrl = mvUrlInfo.getUrlPath();
		StringBuilder lvSendRequestSb= new StringBuilder();
		lvSendRequestSb.append("HEAD ").append(pPathOnUrl).append("/").append(pTargetDownloadFile);

		if (mvUrlInfo.getUrlQuery() != null) {
			lvSendRequestSb.append("?").append(mvUrlInfo.getUrlQuery());
		}
		lvSendRequestSb.append(" ");
		lvSendRequestSb.append("HTTP/1.1");
		lvSendRequestSb.append("\r\n");
		lvSendRequestSb.append("Host: " + mvHost + ":" + mvPort + "\r\nConnection: keep-alive\r\n" + "\r\n");
		return lvSendRequestSb.toString();
	}
	
	/**
	 * Adds a Range header only when resuming and the partial file exists at location, separator,
	 * name. The range starts at the local length and ends at the size returned by a HEAD sent on
	 * this socket while the GET is being built. For example, a 400-byte local file and a
	 * Content-Length of 1000 give "Range: bytes=400-1000".
	 */
	private String buildGetRequest(String pTargetDownloadFile, String pSaveFileLocation, Boolean isContinueDownload) throws Exception {
		String pPathOnUrl = mvUrlInfo.getUrlPath();
		StringBuilder lvSendRequestSb= new StringBuilder();
		lvSendRequestSb.append("GET ").append(pPathOnUrl).append("/").append(pTargetDownloadFile);

		if (mvUrlInfo.getUrlQuery() != null) {
			lvSendRequestSb.append("?").append(mvUrlInfo.getUrlQuery());
		}
		
		lvSendRequestSb.append(" ");
		lvSendRequestSb.append("HTTP/1.1").append("\r\n");
		lvSendRequestSb.append("Connection: keep-alive").append("\r\n");
		lvSendRequestSb.append("Host: ").append(mvHost).append(":").append(mvPort).append("\r\n");
		
		File downloadFile = new File(pSaveFileLocation + File.separatorChar + pTargetDownloadFile);
		
		if (isContinueDownload && downloadFile.exists()) {
			
			Long targetFileSize = getNumberOfByte(pTargetDownloadFile);
			
			lvLogger.info("#FOUNDBYTE#=" + targetFileSize);
			
			Long currentFileSize = downloadFile.length();
			
			lvLogger.info("#NOWFILESIZE=" + currentFileSize);
			
			lvSendRequestSb.append("Range: bytes=").append(currentFileSize).append("-").append(targetFileSize).append("\r\n");
		}
		lvSendRequestSb.append("\r\n");
		return lvSendRequestSb.toString();
	}
	
	/**
	 * Returns only the header bytes up to and including the first CRLF CRLF, or everything read if
	 * the stream ends first. The body stays unread in the buffered stream for the caller.
	 */
	private byte[] getResultFromRequest(String request) throws Exception {
		lvLogger.info("Sending request (" + request.replace("\r\n", ";") + ")");
		mvOutputStream.write(request.getBytes());
		mvOutputStream.flush();
		
		byte[] contents = new byte[1];
		List<Byte> headerByteList = new ArrayList<>();

		// read byte by byte until the blank line that ends the header
		while (mvBufferedInputStream.read(contents) != -1) {
			headerByteList.add(contents[0]);
			// The terminator is tested only once more than four bytes have been collected.
			if (headerByteList.size() > 4) {
				if (headerByteList.get(headerByteList.size() - 1).equals((byte)'\n')
					&& headerByteList.get(headerByteList.size() - 2).equals((byte)'\r')
					&& headerByteList.get(headerByteList.size() - 3).equals((byte)'\n')
					&& headerByteList.get(headerByteList.size() - 4).equals((byte)'\r'))
					break;

			}
		}
		
		// Unboxes the list into an array, which callers decode with new String using the platform
		// default charset.
		byte[] result = new byte[headerByteList.size()];
		for (int i=0;i<headerByteList.size();i++){
			result[i] = headerByteList.get(i);
		}
		
		return result;
	}


	
	
	/**
	 * Returns the Content-Length of a HEAD reply for the file, or -1 if the header has none. The
	 * status line comes first, so 404 or any code other than 200 throws before a Content-Length is
	 * reached.
	 */
	private Long getNumberOfByte(String pTargetDownloadFile) throws Exception {

		String headRequest = buildHeadRequest(pTargetDownloadFile);
		String fullHeader = new String(getResultFromRequest(headRequest));
		
		lvLogger.info("Request Response header(" + pTargetDownloadFile + "): " + fullHeader.replace("\r\n", ";"));

		// parsing the number of bytes
		String[] headers = fullHeader.split("\r\n");
		// Headers are checked in arrival order, and the method returns at the first Content-Length
		// it finds.
		for (String header : headers) {
			if (header.startsWith("Content-Length: ")) {
				header = header.replace("Content-Length: ", "");
				return Long.parseLong(header);
			}
			
			if (header.startsWith("HTTP/1.1 ")) {
				header = header.replace("HTTP/1.1 ", "").trim();
				if (header.equals("200 OK") || header.equals("200")) {
					lvLogger.info("Get " + pTargetDownloadFile + " Response code: 200 OK");
				} else if (header.equals("404 Not Found")) {
					lvLogger.info("404 Not Found " + pTargetDownloadFile);
					throw new Exception("HTTP/1.1 code 404 not found: " + pTargetDownloadFile);
				} else {
					throw new Exception("HTTP/1.1 code is not equal to 200 OK while downloading " + pTargetDownloadFile);
				}
			}
		}
		
		return -1L;
	}

	
	/**
	 * Sends the GET and reads exactly Content-Length body bytes, which keeps the socket aligned
	 * for the next request. If the reply has no Content-Length, no body is read and no file is
	 * written.
	 */
	public void downloadThisFile(String pTargetDownloadFile, String pSaveFileLocation, Boolean isContinueDownload) throws Exception {

		
		String lvSendRequest = buildGetRequest(pTargetDownloadFile, pSaveFileLocation, isContinueDownload);
		String fullHeader = new String(getResultFromRequest(lvSendRequest));
		long numberOfByte = -1;
		long UnchangedNumberOfByte = -1;
		boolean isResumeRefused = false;
		
		lvLogger.info("GET Request Response header(" + pTargetDownloadFile + "): " + fullHeader.replace("\r\n", ";"));

		// parsing the number of bytes
		String[] headers = fullHeader.split("\r\n");
		for (String header : headers) {

			
			if (header.startsWith("Content-Length: ")) {
				header = header.replace("Content-Length: ", "");
				// The working count goes down as bytes arrive, while the unchanged copy stays as
				// the total for progress logging.
				numberOfByte = Long.parseLong(header);
				UnchangedNumberOfByte = numberOfByte;
			}

			// Only status lines get past here; Content-Length is handled above for every line.
			if (!header.startsWith("HTTP/")) {
				continue;
			}
			
			// a resume that the server refuses: its body is read off the connection but not appended to the file
			if (isContinueDownload && !header.startsWith("HTTP/1.1 200") && !header.startsWith("HTTP/1.1 206")) {
				lvLogger.warn("Resuming " + pTargetDownloadFile + " is answered " + header + ", so nothing is appended");
				isResumeRefused = true;
				continue;
			}
			
			// A non-resume reply must be HTTP/1.1; the exception text keeps only its first 8
			// characters, such as "HTTP/1.0".
			if (!header.startsWith("HTTP/1.1 ")) {
				lvLogger.error("Unsupported HTTP protocol: " + header);
				throw new Exception("Unsupported HTTP protocol: " + header.substring(0, 8));
			}
			
			header = header.replace("HTTP/1.1 ", "").trim();

			// 200 and 206 are accepted, 404 throws with the full URL, and any other code throws.
			switch (header) {
				case "200":
				case "200 OK":
					lvLogger.info("Get " + pTargetDownloadFile + " Response code: 200 OK");
					break;
				case "206 Partial Content":
					lvLogger.info("Get " + pTargetDownloadFile + " Response code: 206 Partial Content");
					break;
				case "404 Not Found":
					lvLogger.error("404 Not Found " + pTargetDownloadFile + " from (" + mvUrlInfo.getFullUrlPath() + ")");
					throw new Exception("HTTP/1.1 404 Not found " + pTargetDownloadFile + " from (" + mvUrlInfo.getFullUrlPath() + ")");
				default:
					throw new Exception("HTTP/1.1 code is not equal to 200 OK while downloading " + pTargetDownloadFile);
			}
			
		}


		// saving this file to the local disk
		if (numberOfByte != -1) {
			// Opens in append mode when resuming, so the ranged body extends the partial file;
			// otherwise the file is truncated.
			FileOutputStream fileOutputStream = new FileOutputStream(pSaveFileLocation + pTargetDownloadFile, isContinueDownload);
			try {
				// The 10 MiB buffer fills across several reads and is written when full or when
				// the last expected byte arrives. For example, a 25 MiB body is written as 10, 10
				// and 5 MiB.
				int bufferSize = 1024 * 1024 * 10;
				byte[] buffer = new byte[bufferSize];
				
				int bufferPointer = 0;
				while (numberOfByte > 0) {
					int number = mvBufferedInputStream.read(buffer, bufferPointer, (bufferSize-bufferPointer));
					if (number == -1) {
						throw new Exception("Connection closed with " + numberOfByte + " bytes of " + pTargetDownloadFile + " still to come");
					}
					numberOfByte -= number;
					bufferPointer += number;
					
					if (bufferPointer < bufferSize && numberOfByte > 0)
						continue;
					
					// On a refused resume the bytes are still drained from the connection, but the
					// file is left unchanged.
					if (!isResumeRefused) {
						fileOutputStream.write(buffer,0,bufferPointer);
					}
					bufferPointer = 0;
					
					try {
						// Percent done is computed in whole numbers: with a total of 1000 and 250
						// bytes still to come, (750 * 100) / 1000 = 75.
						lvLogger.info("Writing to file " + pTargetDownloadFile + " [" + (((UnchangedNumberOfByte-numberOfByte) * 100) / UnchangedNumberOfByte) + "] " + (UnchangedNumberOfByte-numberOfByte) + "/" + UnchangedNumberOfByte + " bytes." );
					} catch (Exception Ex) {
						lvLogger.warn("Writing to file " + pTargetDownloadFile, Ex);
					}
				}
				
				fileOutputStream.flush();
			} finally {
				fileOutputStream.close();
			}
		}
		lvLogger.info("Finished: " + pSaveFileLocation + pTargetDownloadFile);
	}

	/**
	 * Checks only the HEAD status line; a HEAD reply has no body, so nothing further needs reading
	 * before the next request.
	 */
	public synchronized void pingThisFile(String pTargetDownloadFile) throws Exception {
		String lvSendRequest = buildHeadRequest(pTargetDownloadFile);

		String fullHeader = new String(getResultFromRequest(lvSendRequest));
		lvLogger.info("HEAD Request Response header(" + pTargetDownloadFile + "): " + fullHeader.replace("\r\n", ";"));

		String[] headers = fullHeader.split("\r\n");
		for (String header : headers) {

			if (header.startsWith("HTTP/1.1 ")) {
				header = header.replace("HTTP/1.1 ", "").trim();
				
				if (header.equals("200 OK") || header.equals("200")) {
					lvLogger.info("HEAD " + pTargetDownloadFile + " Response code: 200 OK");
					lvLogger.info(pTargetDownloadFile + " is available on server");
				} else if (header.equals("404 Not Found")) {
					lvLogger.error("404 Not Found " + pTargetDownloadFile + " from (" + mvUrlInfo.getFullUrlPath() + ")" );
					throw new Exception("404 Not Found " + pTargetDownloadFile);
				} else {
					throw new Exception("HTTP/1.1 code is not equal to 200 OK while Heading " + pTargetDownloadFile);
				}
			}
		}
	}
	
	/**
	 * Closes the output stream, the input stream and then the socket. The first failure is logged,
	 * and the closes after it in the try block are skipped.
	 */
	public void closeThisSocket() {
		try {
			mvOutputStream.close();
			mvBufferedInputStream.close();
			mvSocket.close();
		} catch (Exception eX) {
			lvLogger.warn("Failed to close this socket or data outputstream or buffer inputstream",eX);
		}
	}
	
}
