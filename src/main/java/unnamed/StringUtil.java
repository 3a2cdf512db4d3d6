package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Text helpers for outgoing SMS fields and request parameters.
 */
public class StringUtil {
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Makes a value one safe token: letters and digits stay, every other byte of its UTF-8 form
	 * becomes %XX. Null gives "".
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		final StringBuffer result = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			final int c = bytes[i] & 0xff;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
				result.append((char) c);
			} else {
				result.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			}
		}
		return result.toString();
	}
}
