/*
 * Tests the plain-text helpers by feeding literal text and checking the resulting lines:
 * SZTextFormatter's wrapping, quoting and paragraph spacing, and SZSmiley's tables of names and
 * codes. Output is split on any line break, so the checks hold whatever separator the formatter
 * writes.
 */
package alt.dev.szmail;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class TextTest {

	private static final String Link = "http://www.example.com/a/very/long/path/to/something.html";

	/**
	 * \R matches CRLF, LF or CR alike; String.split drops trailing empty strings, so a blank line
	 * at the very end is not counted.
	 */
	private static List<String> lines(String text) {
		return Arrays.asList(text.split("\\R"));
	}

	@Test
	public void formatsText() {
		List<String> lines = lines(SZTextFormatter.formatText("This is a fairly long line of plain text that goes on and on well beyond sixty columns, see " + Link + " for more.\n\nSecond paragraph here."));
		int links = 0;
		for (String line : lines) {
			links += line.contains(Link) ? 1 : 0;
			// A line may pass 65 columns only when it holds the link, which must stay whole; links
			// counts such lines and must end at exactly one.
			assertTrue(line, (line.length() <= 65) || line.contains(Link));
		}
		assertEquals(1, links);
		// The long first paragraph has to wrap, so with the blank line and the second paragraph
		// there are at least four lines.
		assertTrue(lines.toString(), lines.size() >= 4);
		// Read from the end: the paragraph's last text line, exactly one empty line, then the
		// second paragraph.
		assertEquals("one blank line between paragraphs", "", lines.get(lines.size() - 2));
		assertEquals("Second paragraph here.", lines.get(lines.size() - 1).trim());
		assertFalse(lines.get(lines.size() - 3).isEmpty());
		// The wrap point falls right after "http:", where no break is allowed.
		String wrapped = SZTextFormatter.formatText("xx some words here to fill the line up to and over sixty " + Link + " end.");
		assertTrue(wrapped, wrapped.contains(Link));
	}

	@Test
	public void requotesAndBreaksRuns() {
		List<String> lines = lines(SZTextFormatter.formatText("> This is a quoted line that is long enough to need wrapping at about sixty columns.\n> > And another quoted line.\n\nMy answer."));
		assertTrue(lines.get(0), lines.get(0).startsWith("> This"));
		assertTrue(lines.get(1), lines.get(1).startsWith("> ") && !lines.get(1).startsWith("> >") && lines.get(1).contains("And another"));
		assertEquals("My answer.", lines.get(lines.size() - 1));
		assertEquals("", lines.get(lines.size() - 2));
		assertFalse(lines.get(lines.size() - 3).isEmpty());
		// A run of punctuation ends the line before the letters glued to it, so the first line
		// stops after the "!" run and "bbb" moves on.
		assertEquals("aaaa !!!!!!!!!!!!", lines(SZTextFormatter.formatText("aaaa !!!!!!!!!!!!bbb ccc")).get(0));
		// One entry per leading quote mark; a mark that is not at the start of the line gives
		// null, not an empty list.
		assertEquals(Arrays.asList(">", ">"), SZTextFormatter.quotesForLine("> > text"));
		assertNull(SZTextFormatter.quotesForLine("text >"));
		// Each line gets the mark and a space, but a whitespace-only line comes out empty, with no
		// mark.
		assertEquals(Arrays.asList("| one", "", "| two"), lines(SZTextFormatter.addQuoteToText("|", "one\n  \ntwo")));
	}

	@Test
	public void listsSmileys() {
		assertEquals(new HashSet(Arrays.asList("smile", "frown")), new HashSet(SZSmiley.names()));
		assertEquals("smile", SZSmiley.codeMap().get(":)"));
		assertEquals("smile", SZSmiley.codeMap().get(":-)"));
		assertEquals("frown", SZSmiley.codeMap().get(":-("));
		assertEquals(new HashSet(Arrays.asList(":-)", ":)")), new HashSet(SZSmiley.smileyWithName("smile").codes()));
		assertNull(SZSmiley.smileyWithName("wink"));
	}
}
