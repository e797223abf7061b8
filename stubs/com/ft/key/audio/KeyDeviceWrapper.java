package com.ft.key.audio;

/**
 * STAND-IN for the audio key's native device wrapper, which on a phone talks to the key over the
 * audio jack. This one is a key that is always plugged in: Initialize must come first, and the
 * serial number it reports is SERIAL. Every call returns 0 on success or an error code.
 */
public class KeyDeviceWrapper {

	public static final byte[] SERIAL = { 0x20, 0x03, 0x15, 0x08, 0x26, 0x00, 0x00, 0x01 };

	// device not initialized
	private static final int ERR_NOT_READY = 1610813184;
	// the caller's buffer cannot hold the answer
	private static final int ERR_BUFFER = 1610678273;

	private static boolean initialized;

	public static int Initialize() {
		initialized = true;
		return 0;
	}

	public static int GetDeviceSerial(int devType, byte[] buffer, int[] length, int mode) {
		if (!initialized) return ERR_NOT_READY;
		if (buffer == null || length == null || buffer.length < SERIAL.length) return ERR_BUFFER;
		System.arraycopy(SERIAL, 0, buffer, 0, SERIAL.length);
		length[0] = SERIAL.length;
		return 0;
	}

	public static int ModuelStart() {
		return initialized ? 0 : ERR_NOT_READY;
	}

	public static int ModuelFinish() {
		return 0;
	}

	public static int Reset() {
		return 0;
	}
}
