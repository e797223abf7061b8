package drarivia.key.audio.sdk.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends bytes to a log file. A file that cannot be written is skipped without an error.
 */
public class LogFile {

	public static void write(File f, byte[] data, int offset, int len) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f, true);
			out.write(data, offset, len);
		} catch (IOException e) {
			L.d("LogFile", "write() - " + e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
