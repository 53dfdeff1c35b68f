/*
 * Converts each byte to two lower-case hex digits and back again. Decoding is the inverse of
 * encoding and accepts upper-case digits too.
 */
package alt.dev.szfoundation;

/** Lower-case hexadecimal encoding of bytes. */
public final class SZHexCoder {
	private static final String Digits = "0123456789abcdef";

	private SZHexCoder() {}

	public static String encode(byte[] bytes) {
		if (bytes == null) throw( new IllegalArgumentException("SZHexCoder.encode: null bytes.") );
		StringBuffer buffer = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The shift keeps the sign of negative bytes, so masking with 15 is needed: byte -1
			// shifted right by 4 is still -1, masks to 15, and encodes as "ff".
			buffer.append(Digits.charAt((bytes[i] >> 4) & 15)).append(Digits.charAt(bytes[i] & 15));
		}
		return( buffer.toString() );
	}

	/** Accepts either case; odd length or a bad digit throws IllegalArgumentException. */
	public static byte[] decode(String string) {
		if (string == null) throw( new IllegalArgumentException("SZHexCoder.decode: null string.") );
		if (string.length() % 2 != 0) throw( new IllegalArgumentException("SZHexCoder.decode: odd length.") );
		byte[] bytes = new byte[string.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Digits.indexOf(Character.toLowerCase(string.charAt(2 * i)));
			int low = Digits.indexOf(Character.toLowerCase(string.charAt(2 * i + 1)));
			if (high < 0 || low < 0) throw( new IllegalArgumentException("SZHexCoder.decode: bad digit.") );
			// "a7" gives high 10 and low 7, and (10 << 4) | 7 = 167 is stored as the byte -89.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return( bytes );
	}
}
