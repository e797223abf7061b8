package app.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {


  /**
   * Returns the file contents decoded with the platform default charset as a whole, so that no
   * character is cut between two reads, or null on any IOException, including a missing file.
   */
  public static String readFile(String path) {
    FileInputStream fin = null;
    String ret = null;
    try {
      fin = new FileInputStream(path);
      ByteArrayOutputStream sb = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n = 0;
      while ((n = fin.read(buffer)) != -1) {
        sb.write(buffer, 0, n);
      }

      ret = sb.toString();
    } catch (IOException e) {
      Logger.logException(e);
    } finally {
      if (fin != null) {
        try {
          fin.close();
        } catch (IOException e) {
          // nothing to do
        }
      }
    }
    return ret;
  }

  /**
   * Writes to a new "vwr*.tmp" file in the default temp directory. Returns null if the file cannot
   * be created, but still returns the path if writing fails afterwards.
   */
  public static String writeTempFile(String content) {
    String path = null;
    Logger.log("writing to temp file: " + content);

    FileWriter fw = null;
    BufferedWriter bw = null;
    try {
      final File tempFile = File.createTempFile("vwr", ".tmp");
      path  = tempFile.getAbsolutePath();
      fw = new FileWriter(path);
      bw = new BufferedWriter(fw, 1024);
      bw.write(content);
    } catch (Exception e) {
      Logger.logException(e);
    } finally {
      try {
        // bw closes first so its buffered text is flushed into fw before fw closes.
        if (bw != null) bw.close();
        if (fw != null) fw.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
    return path;
  }

}
