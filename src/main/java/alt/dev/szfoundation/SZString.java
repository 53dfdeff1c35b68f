/*
 * Static string utilities for trimming, splitting, joining, camel-case breaking and glob matching.
 * Most methods return null for null input; trimNonLetterOrDigit throws on a null string, and
 * componentsSeparatedByString throws on a null separator. matches is package-private and is shared
 * by expressionMatchesPattern here and by SZQualifier's "like" operator, which turns off '?'.
 */
package alt.dev.szfoundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** String helpers. Null in gives null out unless noted. */
public final class SZString {
	private SZString() {}

	public static String trimNonLetterOrDigit(String string) {
		if (string == null) throw( new IllegalArgumentException("SZString.trimNonLetterOrDigit: null string.") );
		return( trim(string, true) );
	}

	public static String trimNonLetter(String string) {
		return( string == null ? null : trim(string, false) );
	}

	/**
	 * begin moves right and end moves left past characters that are not letters (or digits, when
	 * digits is set): "--ab1--" gives "ab" without digits and "ab1" with them. A string with no
	 * such character gives "".
	 */
	private static String trim(String string, boolean digits) {
		int begin = 0, end = string.length();
		while (begin < end && !isLetter(string.charAt(begin), digits)) begin++;
		while (end > begin && !isLetter(string.charAt(end - 1), digits)) end--;
		return( string.substring(begin, end) );
	}

	private static boolean isLetter(char c, boolean digits) {
		return( Character.isLetter(c) || (digits && Character.isDigit(c)) );
	}

	public static String trimWhitespace(String string) {
		// strip() removes all Unicode whitespace, whereas trim() removes only characters up to
		// U+0020.
		return( string == null ? null : string.strip() );
	}

	public static String removeWhitespace(String string) {
		if (string == null) return( null );
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			if (!Character.isWhitespace(string.charAt(i))) buffer.append(string.charAt(i));
		}
		return( buffer.toString() );
	}

	public static String removePrefix(String string, String prefix) {
		return( string != null && prefix != null && string.startsWith(prefix) ? string.substring(prefix.length()) : string );
	}

	public static String removeSuffix(String string, String suffix) {
		return( string != null && suffix != null && string.endsWith(suffix) ? string.substring(0, string.length() - suffix.length()) : string );
	}

	/** Removes the suffix as long as the string ends with it. */
	public static String trimSuffix(String string, String suffix) {
		// The non-empty check is needed because every string ends with the empty string, which
		// would loop forever; "a..." with "." gives "a".
		while (string != null && suffix != null && suffix.length() > 0 && string.endsWith(suffix)) {
			string = string.substring(0, string.length() - suffix.length());
		}
		return( string );
	}

	/** Replaces every literal occurrence of target. */
	public static String replaceStringWithString(String string, String target, String replacement) {
		// An empty target leaves the string unchanged; String.replace would otherwise insert the
		// replacement between every pair of characters.
		return( string == null || target == null || target.length() == 0 || replacement == null ? string : string.replace(target, replacement) );
	}

	public static String capitalizeString(String string) {
		return( string == null || string.length() == 0 ? string : Character.toUpperCase(string.charAt(0)) + string.substring(1) );
	}

	/** Splits a camel-case word into words: "NotConnected" gives "Not Connected". */
	public static String breakString(String string) {
		if (string == null) return( null );
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			// A space goes before an upper-case character that follows a letter or digit, when the
			// previous character is not upper-case, or when it is and the next character is
			// lower-case. That second case starts a word after an acronym: "HTTPServer" gives
			// "HTTP Server", and "Mail2Go" gives "Mail2 Go".
			if (i > 0 && Character.isUpperCase(c) && Character.isLetterOrDigit(string.charAt(i - 1))
				&& (!Character.isUpperCase(string.charAt(i - 1)) || (i + 1 < string.length() && Character.isLowerCase(string.charAt(i + 1))))) {
				buffer.append(' ');
			}
			buffer.append(c);
		}
		return( buffer.toString() );
	}

	/**
	 * The empty string has no non-letter character and so gives true.
	 */
	public static boolean isLetter(String string) {
		if (string == null) return( false );
		for (int i = 0; i < string.length(); i++) {
			if (!Character.isLetter(string.charAt(i))) return( false );
		}
		return( true );
	}

	public static boolean hasLetterOrDigit(String string) {
		if (string == null) return( false );
		for (int i = 0; i < string.length(); i++) {
			if (Character.isLetterOrDigit(string.charAt(i))) return( true );
		}
		return( false );
	}

	/** Anchored glob match: '*' any run, '?' one char. Never throws. */
	public static boolean expressionMatchesPattern(String expression, String pattern) {
		return( expression != null && pattern != null && matches(expression, pattern, true) );
	}

	/** Anchored glob match with '*', and '?' when single is true; all other chars are literal. */
	static boolean matches(String string, String pattern, boolean single) {
		// star holds the last '*' in the pattern, and mark holds the string index where that
		// star's match began. On a mismatch the star takes one more character and matching resumes
		// after it. For "abcd" against "a*d": 'a' matches; the star sets mark to 1; 'b' and then
		// 'c' fail against 'd', each time moving i to the next mark; 'd' matches. That ends with j
		// = 3, the pattern's length, so the match is true.
		int i = 0, j = 0, star = -1, mark = 0;
		while (i < string.length()) {
			if (j < pattern.length() && pattern.charAt(j) == '*') {
				star = j++;
				mark = i;
			} else if (j < pattern.length() && (pattern.charAt(j) == string.charAt(i) || (single && pattern.charAt(j) == '?'))) {
				i++;
				j++;
			} else if (star >= 0) {
				j = star + 1;
				i = ++mark;
			} else {
				return( false );
			}
		}
		while (j < pattern.length() && pattern.charAt(j) == '*') j++;
		// Any pattern left over may only be stars, so "ab" matches "ab**" but not "ab?", and ""
		// matches "*".
		return( j == pattern.length() );
	}

	/** Splits on the literal separator, keeping empty components. */
	public static List componentsSeparatedByString(String string, String separator) {
		if (string == null) return( null );
		if (separator == null) throw( new IllegalArgumentException("SZString.componentsSeparatedByString: null separator.") );
		List list = new ArrayList();
		int start = 0, index;
		// An empty separator skips the loop and gives the whole string as one component. Adjacent
		// or trailing separators give empty pieces: "a,,b," splits into a, "", b and "".
		while (separator.length() > 0 && (index = string.indexOf(separator, start)) >= 0) {
			list.add(string.substring(start, index));
			start = index + separator.length();
		}
		list.add(string.substring(start));
		return( list );
	}

	public static List componentsSeparatedBySpace(String string) {
		return( componentsSeparatedByString(string, " ") );
	}

	/** The words between whitespace, without empty ones. */
	public static List componentsSeparatedByWhitespace(String string) {
		return( words(string, true) );
	}

	/** The words between chars that are not letters or digits, without empty ones. */
	public static List componentsSeparatedByNonLetterOrDigit(String string) {
		return( words(string, false) );
	}

	private static List words(String string, boolean whitespace) {
		if (string == null) return( null );
		List list = new ArrayList();
		int start = 0;
		// i runs one past the end so the last word is added; "  a b " gives [a, b], and a string
		// of only separators gives an empty list.
		for (int i = 0; i <= string.length(); i++) {
			if (i == string.length() || (whitespace ? Character.isWhitespace(string.charAt(i)) : !Character.isLetterOrDigit(string.charAt(i)))) {
				if (i > start) list.add(string.substring(start, i));
				start = i + 1;
			}
		}
		return( list );
	}

	public static String componentsJoinedByString(Collection components, String separator) {
		if (components == null) return( null );
		StringBuffer buffer = new StringBuffer();
		for (Iterator iterator = components.iterator(); iterator.hasNext(); ) {
			// Elements go through append(Object), so a null element appears as "null", and a null
			// separator is also appended as "null".
			buffer.append(iterator.next());
			if (iterator.hasNext()) buffer.append(separator);
		}
		return( buffer.toString() );
	}
}
