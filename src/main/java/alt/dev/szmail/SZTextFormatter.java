package alt.dev.szmail;

import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Rewraps plain mail text to about LineLength columns, keeping blank-line paragraphs and putting
 * leading '>' quotes back after wrapping.
 */
public final class SZTextFormatter
{
	/**
	 * Target width; the break search can push a line beyond it.
	 */
	private static final int LineLength = 60;
	private static final String LineSeparator = System.getProperty("line.separator");
	private static final String ParagraphSeparator = LineSeparator.concat(LineSeparator);
	/**
	 * Breaks right after these characters are refused, keeping URLs, paths and addresses on one
	 * line.
	 */
	private static final char[] NonBreakingCharacters = { '.', ':', '/', '%', '#', '~', '-', '_', '?', '=', '&', '+', '@' };

	/**************************************************************************
	*	Constructors.
	**************************************************************************/

	private SZTextFormatter()
	{ // Do nothing.
	}

	/**************************************************************************
	*	Text.
	**************************************************************************/

	private static String textWithLines(List lines)
	{
		if (lines != null)
		{
			String string;
			StringBuffer buffer = new StringBuffer();
			// Lines and separators alternate, so every second element is a separator.
			boolean isSeparator = false;
			for (Iterator iterator = lines.iterator(); iterator.hasNext(); )
			{
				string = (String)iterator.next();
				if (string.length() > 0)
				{
					buffer.append(string);
				}
				else if (isSeparator)
				{ // Preserve empty line.
					// An empty separator, as quote removal leaves it, becomes a separator again;
					// a blank line adds nothing, since the separator after it keeps it.
					buffer.append(LineSeparator);
				}
				isSeparator = !isSeparator;
			}
			return buffer.toString();
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.textWithLines: null lines.");
		}
	}

	private static int breakOffsetFromIndexInText(int index, String text)
	{
		if (text != null)
		{
			BreakIterator iterator = BreakIterator.getLineInstance();
			iterator.setText(text);
			int next, offset, length;
			char c;

			iterator.first();
			next = iterator.next();
			while (next != BreakIterator.DONE)
			{
				if (next > index)
				{
					boolean result = true;
					// Get character before next break in text,
					// checking for beginning of text.
					offset = next - 1;
					if (offset < 0)
					{
						offset = 0;
					}
					// The punctuation check applies to the character before next, the break whose
					// offset is returned; a refused break moves the search on to the following one.
					c = text.charAt(offset);
					length = NonBreakingCharacters.length;
					for (int i = 0; i < length; i++)
					{ // If it's a break after some punctuation,
						// then it's not safe to use it.
						if (c == NonBreakingCharacters[i])
						{
							result = false;
							break;
						}
					}
					// If last break is OK, return length of line from index to next break.
					if (result == true)
					{ // Return safe break offset from index,
						// where breakOffset = nextBreakIndex - textIndex - 1.
						return (next - index) - 1;
					}
				}
				// Next.
				next = iterator.next();
			}
			// Line is too long. Return entire line from index to end of text.
			return (text.length() - index) - 2;
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.breakIndexWithOffsetInText: null text.");
		}
	}

	private static void appendLineToBuffer(StringBuffer line, StringBuffer output)
	{
		if (line != null)
		{
			if (output != null)
			{
				final String tempSeparator = "<br>";
  
				String string;
				string = line.toString();
				// Paragraph separators are swapped for a placeholder first, so the next step,
				// which turns every remaining single line separator into a space, leaves them
				// intact; they are restored afterwards.
				string = SZString.replaceStringWithString(string, ParagraphSeparator, tempSeparator);
				string = SZString.replaceStringWithString(string, LineSeparator, " ");
				string = SZString.replaceStringWithString(string, tempSeparator, ParagraphSeparator);

				output.append(string);
				// A line that ends a paragraph already ends with its separators.
				if (!string.endsWith(LineSeparator))
				{
					output.append(LineSeparator);
				}
  
				// Empties the caller's buffer so the next line starts fresh.
				line.setLength(0);
			}
			else
			{
				throw new IllegalArgumentException("SZTextFormatter.appendLineToBuffer: null buffer.");
			}
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.appendLineToBuffer: null line.");
		}
	}

	public static String addQuoteToText(String quote, String text)
	{
		if (quote != null)
		{
			if (text != null)
			{
				String string, line;
				StringBuffer buffer = new StringBuffer();
				Iterator iterator = linesInText(text).iterator();
				while (iterator.hasNext())
				{
					line = (String)iterator.next();
					string = SZString.trimWhitespace(line);
					if (string.length() > 0)
					{
						// Each non-blank element gets the quote and a space in front; a separator
						// element becomes one line separator, and a blank line adds nothing more.
						buffer.append(quote);
						buffer.append(" ");
						buffer.append(string);
					}
					else if (line.equals(LineSeparator))
					{
						buffer.append(LineSeparator);
					}
				}
				return buffer.toString();
			}
			else
			{
				throw new IllegalArgumentException("SZTextFormatter.addQuoteToText: null text.");
			}
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.addQuoteToText: null quote.");
		}
	}

	private static String addQuotesFromTextToText(Collection quotes, String textWithQuotes, String textWithoutQuotes)
	{
		if (quotes != null)
		{
			if (textWithQuotes != null)
			{
				if (textWithoutQuotes != null)
				{
					Collection linesWithQuotes = linesInText(textWithQuotes);
					Collection paragraphsWithoutQuotes = paragraphsInText(textWithoutQuotes);
					if (paragraphsWithoutQuotes != null)
					{
						String paragraphWithoutQuotes, lineWithQuotes, string;
						StringBuffer buffer = new StringBuffer();
						for (Iterator paragraphIterator = paragraphsWithoutQuotes.iterator(); paragraphIterator.hasNext(); )
						{
							paragraphWithoutQuotes = SZString.trimWhitespace((String)paragraphIterator.next());
							if (paragraphWithoutQuotes.length() > 0)
							{
								// The first original line whose unquoted text occurs in this
								// paragraph decides the quote for the whole paragraph; a paragraph
								// matching none stays unquoted.
								for (Iterator lineIterator = linesWithQuotes.iterator(); lineIterator.hasNext(); )
								{
									lineWithQuotes = SZString.trimWhitespace((String)lineIterator.next());
									if (lineWithQuotes.length() > 0)
									{
										string = removeQuotesFromLine(quotes, lineWithQuotes);
										if (string.length() > 0)
										{
											if (!string.equals(lineWithQuotes))
											{
												if (paragraphWithoutQuotes.indexOf(string) >= 0)
												{
													string = SZString.removeSuffix(lineWithQuotes, string);
													// Get last quote.
													string = SZString.trimWhitespace(string);
													// Only the first character of the stripped prefix is
													// put back, so a paragraph regains one quote level
													// even if its source line had several.
													string = "" + string.charAt(0);
													if (string.length() > 0)
													{
														// Trimmed, as the separator element after it ends the paragraph.
														paragraphWithoutQuotes = SZString.trimWhitespace(addQuoteToText(string, paragraphWithoutQuotes));
														break;
													}
												}
											}
										}
									}
								}
								buffer.append(paragraphWithoutQuotes);
							}
							else
							{ // Blank line represents beginning of new paragraph.
							  // Paragraph is empty, so don't bother checking it. Use as is.
								buffer.append(ParagraphSeparator);
							}
						}
						return buffer.toString();
					}
					else
					{ // If couldn't split paragraphs for some reason,
						// bail and don't do quoting.
						return textWithoutQuotes;
					}
				}
				else
				{
					throw new IllegalArgumentException("SZTextFormatter.addQuotesFromTextToText: null other text.");
				}
			}
			else
			{
				throw new IllegalArgumentException("SZTextFormatter.addQuotesFromTextToText: null text.");
			}
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.addQuotesFromTextToText: null quotes.");
		}
	}

	public static String formatText(String text)
	{
		if (text != null)
		{
			List inputLines, outputLines;
			inputLines = linesInText(text);
			if (inputLines != null)
			{ // Remove leading quotes and note which were removed.
				String originalText = text;
				// quotes is null when no line starts with a quote, and then the formatted text is
				// returned without requoting.
				Collection quotes = quotesForLines(inputLines);
				if (quotes != null)
				{
					removeQuotesFromLines(quotes, inputLines);
					outputLines = inputLines;
				}
				else
				{
					outputLines = inputLines;
				}
				StringBuffer buffer = new StringBuffer();
				StringBuffer outputBuffer = new StringBuffer();
				// Rejoining the split lines makes every line ending LineSeparator whatever the
				// input used, and the ParagraphSeparator checks below rely on that.
				String noQuotesText = textWithLines(outputLines);

				char[] charArray = noQuotesText.toCharArray();
				char c;
				int i, length, breakOffset, urlSpamScore;
				boolean breakOut = false;
				length = charArray.length;
				urlSpamScore = 0;
				for (i = 0; i < length; i++)
				{ // Build normal case.
					c = charArray[i];
					buffer.append(c);

					// Considering long runs of URL-like characters to be spam, so
					// manually break at last character.
					if (!Character.isWhitespace(c))
					{ // Characters that <b>are not</b> letters probably will indicate
					  // some sort of URL or one-word run on paragraph.
						if (!Character.isLetterOrDigit(c))
						{ // Increment spam score.
							urlSpamScore++;
						}
						else
						{ // Letter or digit after a long run of URL-like characters, so break here.
							// More than 10 non-letter, non-space characters since the last flush,
							// followed by a letter or digit, force a break; whitespace does not
							// reset the count. The letter is removed and i stepped back so that
							// letter starts the next line.
							if (urlSpamScore > 10)
							{
								breakOut = true;
								urlSpamScore = 0;
								// Remove last character.
								buffer.deleteCharAt(buffer.length() - 1);
								// Decrement i so the same value is used in next iteration.
								i--;
							}
						}
					}
					// Break lines longer than LineLength on next word
					//	unless that word is supposed to be on the same line,
					//	ie: old web URL or file path.
					if (breakOut == true ||
						buffer.length() == LineLength ||
						buffer.toString().endsWith(ParagraphSeparator))
					{
						if (SZString.hasLetterOrDigit(buffer.toString()))
						{ // Don't bother with trailing punctuation or whitespace.
							// Extends the line to the next allowed break, so a line can run past
							// LineLength; in "hello world" at index 3 the offset is 2, adding "o "
							// and ending before "world".
							breakOffset = breakOffsetFromIndexInText(i, noQuotesText);
							for (int j = 0; j < breakOffset; j++)
							{ // Append all characters to end of break.
								i++;
								buffer.append(charArray[i]);
							}
						}
						appendLineToBuffer(buffer, outputBuffer);
						breakOut = false;
						urlSpamScore = 0;
					}
				} // End character for loop.
				// Append completed string to output buffer.
				appendLineToBuffer(buffer, outputBuffer);
				String quoteRemovedAndFormattedText = outputBuffer.toString();
				if (quotes != null)
				{ // Put quotes back in.
					text = addQuotesFromTextToText(quotes, originalText, quoteRemovedAndFormattedText);
				}
				else
				{
					text = quoteRemovedAndFormattedText;
				}
			}
			// Else no lines at all.

			return text;
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.formatText: null text.");
		}
	}

	/**************************************************************************
	*	Lines.
	**************************************************************************/

	public static String removeQuotesFromLine(Collection quotes, String line)
	{
		if (quotes != null)
		{
			if (line != null)
			{
				StringBuffer trimLine = new StringBuffer(SZString.trimWhitespace(line));
				// Strips quote characters one at a time, trimming after each, so "> > text" gives
				// "text"; quotes later in the line stay.
				while (trimLine.length() > 0 &&
						quotes.contains(("" + trimLine.charAt(0))))
				{
					trimLine.deleteCharAt(0);
					trimLine = new StringBuffer(SZString.trimWhitespace(trimLine.toString()));
				}
				return trimLine.toString();
			}
			else
			{
				throw new IllegalArgumentException("SZTextFormatter.removeQuotesFromLine: null line.");
			}
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.removeQuotesFromLine: null quotes.");
		}
	}

	public static void removeQuotesFromLines(Collection quotes, List lines)
	{
		if (quotes != null)
		{
			if (lines != null)
			{
				String line;
				ListIterator iterator = lines.listIterator();
				while (iterator.hasNext())
				{
					line = (String)iterator.next();
					line = removeQuotesFromLine(quotes, line);
					iterator.set(line);
				}
			}
			else
			{
				throw new IllegalArgumentException("SZTextFormatter.removeQuotesFromLines: null lines.");
			}
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.removeQuotesFromLines: null quotes.");
		}
	}

	public static Collection quotesForLine(String line)
	{
		if (line != null)
		{
			line = SZString.trimWhitespace(line);
			// Lines without any letter or digit give null rather than an empty collection, as do
			// lines with no leading quote.
			if (line.length() > 0 && SZString.hasLetterOrDigit(line))
			{ // Line has text, so prepare to return list.
				Collection quotes;
				quotes = new ArrayList();
				char[] charArray = line.toCharArray();
				int len = charArray.length;
				char last = charArray[len - 1];

				// Build list of leading punctuation.
				for (int i = 0; i < len; i++)
				{
					char c = charArray[i];
					// Skip inter-quote whitespace.
					if (!Character.isWhitespace(c))
					{
						if (Character.isLetterOrDigit(c))
						{ // Leading quotes end at first letter or digit.
							break;
						}
						// Only '>' is ever collected, and none when the trimmed line itself ends
						// with '>'; collecting stops at the first letter or digit.
						if (c != last && c != '-' && c == '>')
						{
							quotes.add("" + c);
						}
					}
				}
				// If any quotes were found, return them to caller.
				if (!quotes.isEmpty())
				{
					return quotes;
				}
				else
				{
					return null;
				}
			}
			else
			{ // Line is blank or has no letters or digits.
				return null;
			}
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.quotesForLine: null lines.");
		}
	}

	public static Collection quotesForLines(List lines)
	{
		if (lines != null)
		{
			String string;
			SZCountedSet quotesSet = new SZCountedSet();
			for (Iterator iterator = lines.iterator(); iterator.hasNext(); )
			{
				string = (String)iterator.next();
				Collection quotes = quotesForLine(string);
				if (quotes != null)
				{
					quotesSet.addAll(quotes);
				}
			}
			if (!quotesSet.isEmpty())
			{
				Collection quotes = new ArrayList();
				List setReturnedInCountOrder = new ArrayList(quotesSet);
				// Order follows quotesSet used as the comparator; the method gives null when no
				// line had a quote.
				Collections.sort(setReturnedInCountOrder, quotesSet);
				for (Iterator iterator = setReturnedInCountOrder.iterator(); iterator.hasNext(); )
				{
					Object quote = iterator.next();
					quotesSet.countForObject(quote);
					quotes.add(quote);
				}
				if (!quotes.isEmpty())
				{
					return quotes;
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			throw new IllegalArgumentException("SZTextFormatter.quotesForLines: null lines.");
		}
	}

	/**************************************************************************
	*	Paragraphs.
	**************************************************************************/

	private static List paragraphsInText(String text)
	{
		if (text != null)
		{
			List paragraphs = new ArrayList();
			StringBuffer buffer = new StringBuffer();
			char[] charArray = text.toCharArray();
			String string;
			for (char ch : charArray)
			{
				buffer.append(ch);
				string = buffer.toString();
				// The separator is checked after each appended character, so a run of three line
				// separators splits after the first two.
				if (string.endsWith(ParagraphSeparator))
				{
					// Add the non-separator string as a paragraph.
					string = SZString.removeSuffix(buffer.toString(), ParagraphSeparator);
					paragraphs.add(string);
					// Add the separator as the second object to preserve
					// the ability to recreate the text.
					paragraphs.add(ParagraphSeparator);
					// Empty out the buffer.
					buffer.setLength(0);
				}
			}
			// Add the non-separator string as a paragraph.
			string = SZString.removeSuffix(buffer.toString(), ParagraphSeparator);
			paragraphs.add(string);
			// Add the separator as the second object to preserve
			// the ability to recreate the text.
			paragraphs.add(ParagraphSeparator);
			return paragraphs;
		}
		return null;
	}

	public static List linesInText(String text)
	{
		if (text != null)
		{
			List lines = new ArrayList();
			StringReader stringReader = new StringReader(text);
			BufferedReader bufferedReader = new BufferedReader(stringReader);
			String lineString = null;
			try
			{
				while ((lineString = bufferedReader.readLine()) != null)
				{
					// Each line is followed by its own LineSeparator element, so the list
					// alternates text and separator; blank input lines appear as empty strings.
					lines.add(lineString);
					lines.add(LineSeparator);
				}
			}
			catch (Exception exception)
			{
				SZLog.warning(exception);
			}
			return lines;
		}
		return null;
	}
}
