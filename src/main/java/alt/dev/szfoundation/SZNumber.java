package alt.dev.szfoundation;

/** Number helpers. */
public final class SZNumber {
	private SZNumber() {}

	/** True for a non-empty string of ASCII digits. */
	public static boolean isNumeric(String string) {
		if (string == null || string.length() == 0) return( false );
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) < '0' || string.charAt(i) > '9') return( false );
		}
		return( true );
	}
}
