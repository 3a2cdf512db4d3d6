package unnamed;

/**
 * CRC-16 (CCITT polynomial 0x1021, most significant bit first) over the bytes of the SMS text;
 * GameCanvas.sendStatsSms turns the result into two check characters.
 */
public class Checksum {

	/** The CRC of data[offset .. offset + length - 1], started from initial; 0..0xffff. */
	public int compute(byte[] data, int offset, int length, int initial) {
		int crc = initial & 0xffff;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x8000) != 0) {
					crc = ((crc << 1) ^ 0x1021) & 0xffff;
				} else {
					crc = (crc << 1) & 0xffff;
				}
			}
		}
		return crc;
	}
}
