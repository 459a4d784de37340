// Helper of the download server stand-in (stubs/jar-server.sh): prints the CRC32 checksum of a jar in the form
// that the launcher's config holds it: the sum of the zip entries' CRCs, its last 8 hex digits in upper case.
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipCrcSum {
	public static void main(String[] args) throws Exception {
		long lvSum = 0;
		try (ZipInputStream lvZip = new ZipInputStream(new FileInputStream(args[0]))) {
			ZipEntry lvEntry;
			while ((lvEntry = lvZip.getNextEntry()) != null) {
				lvZip.closeEntry();
				lvSum += lvEntry.getCrc();
			}
		}
		String lvHex = String.format("%08X", lvSum);
		System.out.println(lvHex.substring(lvHex.length() - 8));
	}
}
