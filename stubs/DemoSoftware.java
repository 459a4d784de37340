// Stand-in for the software that the launcher starts (served by stubs/jar-server.sh): it writes the value of
// the jnlp property demo.greeting into demo-software.marker in its java.io.tmpdir, so that a launch can be seen.
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class DemoSoftware {
	public static void main(String[] args) throws Exception {
		File lvMarker = new File(System.getProperty("java.io.tmpdir"), "demo-software.marker");
		try (Writer lvWriter = new OutputStreamWriter(new FileOutputStream(lvMarker), "UTF-8")) {
			lvWriter.write(String.valueOf(System.getProperty("demo.greeting")));
		}
	}
}
