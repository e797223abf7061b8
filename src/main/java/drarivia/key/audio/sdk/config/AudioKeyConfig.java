package drarivia.key.audio.sdk.config;

import android.content.Context;

import drarivia.key.audio.sdk.comm.AudioComm;
import drarivia.key.audio.sdk.log.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Tuning of the audio channel for this device, read from "audiokey.properties" in the app's files
 * directory when that file exists. Keys: player_type, vol_factor, play_append_0. Missing keys keep
 * the defaults of AudioComm.
 */
public class AudioKeyConfig {
	public static final String FILE_NAME = "audiokey.properties";
	private static Properties mProps = new Properties();

	public static void loadProperties(Context ctx) {
		Properties props = new Properties();
		File f = new File(ctx.getFilesDir(), FILE_NAME);
		if (f.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				props.load(in);
			} catch (IOException e) {
				L.d("AudioKeyConfig", "loadProperties() - " + e);
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
		mProps = props;
	}

	/**
	 * Applies the loaded values to the channel options. A value that does not parse is ignored.
	 */
	public static void setProperties() {
		try {
			String v = mProps.getProperty("player_type");
			if (v != null) AudioComm.PLAYER_TYPE = Integer.parseInt(v.trim());
			v = mProps.getProperty("vol_factor");
			if (v != null) AudioComm.SET_VOL_FACTOR = Double.parseDouble(v.trim());
			v = mProps.getProperty("play_append_0");
			if (v != null) AudioComm.PLAY_DATA_APPEND_0 = Boolean.parseBoolean(v.trim());
		} catch (NumberFormatException e) {
			L.d("AudioKeyConfig", "setProperties() - " + e);
		}
	}
}
