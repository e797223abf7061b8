package ft.mobile.bank.utils;

/**
 * STAND-IN for the audio key vendor's utility class: only the hex conversion that the key API
 * calls.
 */
public class FTOneKeyTools {

	/**
	 * The first len bytes of data as upper-case hex, two digits a byte.
	 */
	public static String Bytes2HexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}
}
