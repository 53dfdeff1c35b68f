/*
 * Tests SZText's text measures on fixed strings, including empty and whitespace-only input.
 */
package alt.dev.sztext;

import static org.junit.Assert.*;

import org.junit.Test;

public class SZTextTest {

	@Test
	public void trimTextToLength() {
		// Cuts at the last word break that fits: "The quick brown" is 15 characters, over 12, so
		// "The quick" (9) remains.
		assertEquals("The quick", SZText.trimTextToLength("The quick brown fox jumps", 12));
		// Runs of whitespace, line breaks included, become one space, and the ends are trimmed.
		assertEquals("one two", SZText.trimTextToLength("  one\r\n\r\n\ttwo ", 80));
		// A single word longer than the limit is cut mid-word.
		assertEquals("abcd", SZText.trimTextToLength("abcdefghij", 4));
		assertEquals("", SZText.trimTextToLength("", 80));
	}

	@Test
	public void simpleWordCount() {
		assertEquals(4, SZText.simpleWordCountInText("  one two\nthree\t four "));
		assertEquals(0, SZText.simpleWordCountInText(""));
		assertEquals(0, SZText.simpleWordCountInText(" \r\n "));
	}

	@Test
	public void readability() {
		double easy = SZText.readability("The cat sat on the mat. It was a good day. We had fun.");
		double hard = SZText.readability("Notwithstanding considerable institutional heterogeneity, interdisciplinary collaboration necessitates comprehensive organizational restructuring.");
		// Scores are not clamped: the long-word sentence drops below 0.
		assertTrue(easy + " vs " + hard, easy > 80 && hard < 0);
		// With no words the score is 0, not a division by zero.
		assertEquals(0, SZText.readability(""), 0);
		assertEquals(0, SZText.readability(" ... !"), 0);
		// One sentence of six one-syllable words gives 206.835 − 1.015×6 − 84.6×1 = 116.145;
		// counting the CRLF as a second sentence would give 119.19.
		assertEquals("a closing line break is no sentence", 116.145, SZText.readability("The cat sat on the mat.\r\n"), 0.001);
	}

	@Test
	public void capitalizeText() {
		assertEquals("New York", SZText.capitalizeText("new york"));
		assertEquals("United States", SZText.capitalizeText("United States"));
		// Only the first letter of each word is raised and the rest is left as it stands, so
		// "mcDonald" becomes "McDonald".
		assertEquals("McDonald Ok", SZText.capitalizeText("mcDonald ok"));
		assertEquals("", SZText.capitalizeText(""));
	}
}
