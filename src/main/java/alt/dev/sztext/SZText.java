package alt.dev.sztext;

/**
 * Helpers for running text: cutting, counting words, readability and capitals.
 */
public final class SZText {

	private SZText() {
		super();
	}

	/**
	 * The start of the text, its white space folded, cut at a word break to at most length
	 * characters.
	 */
	public static String trimTextToLength(String text, int length) {
		String result = text.trim().replaceAll("\\s+", " ");
		if ( result.length() > length ) {
			int end = result.lastIndexOf(' ', length);
			result = result.substring(0, ( end > 0 ) ? end : length);
		}
		return( result );
	}

	public static int simpleWordCountInText(String text) {
		String trimmed = text.trim();
		return( ( trimmed.length() == 0 ) ? 0 : trimmed.split("\\s+").length );
	}

	/**
	 * The Flesch reading ease of the text: higher is easier. 0 for a text without words.
	 */
	public static double readability(String text) {
		String[] words = text.split("[^\\p{L}\\p{N}']+");
		int wordCount = 0;
		int syllableCount = 0;
		for ( int i = 0; i < words.length; i++ ) {
			if ( words[i].length() > 0 ) {
				wordCount++;
				syllableCount += syllableCount(words[i]);
			}
		}
		if ( wordCount == 0 ) { return( 0 ); }
		int sentenceCount = Math.max(1, text.trim().split("[.!?]+(\\s|$)").length);
		return( 206.835 - 1.015 * wordCount / sentenceCount - 84.6 * syllableCount / wordCount );
	}

	private static int syllableCount(String word) {
		int count = 0;
		boolean wasVowel = false;
		String w = word.toLowerCase();
		for ( int i = 0; i < w.length(); i++ ) {
			boolean isVowel = "aeiouy".indexOf(w.charAt(i)) >= 0;
			if ( isVowel && !wasVowel ) { count++; }
			wasVowel = isVowel;
		}
		if ( ( count > 1 ) && w.endsWith("e") && !w.endsWith("le") ) { count--; }
		return( Math.max(1, count) );
	}

	/**
	 * Upper-cases the first letter of every word and leaves the others as they are.
	 */
	public static String capitalizeText(String text) {
		StringBuffer buffer = new StringBuffer(text);
		boolean atStart = true;
		for ( int i = 0; i < buffer.length(); i++ ) {
			char c = buffer.charAt(i);
			if ( atStart && Character.isLetter(c) ) { buffer.setCharAt(i, Character.toUpperCase(c)); }
			atStart = Character.isWhitespace(c);
		}
		return( buffer.toString() );
	}
}
