/*
 * Turns a MIME part into plain text by trying an ordered static list of decoder instances and
 * letting the first one whose content type matches the part produce the result. decode(Part)
 * starts with a counter of zero, and the multipart decoders call decode again on each subpart with
 * the counter raised by one per level, so nesting past the configured depth yields null. The list
 * is built once in the static block from the Classes array, and registerDecoder swaps in a copy
 * with the new decoder at the end. If the chosen decoder throws, the part's decoded byte stream is
 * read as raw text instead.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Abstract base class for EML document text decoders.
 * <p>
 * The following sample shows how to decode a pdf attachment with Apache PDFBox, for example:
 * <code>
 * <pre>
 * ...
 *
 * import alt.dev.szmail.SZTextDecoder;
 *
 * import javax.mail.BodyPart;
 * import javax.mail.internet.MimePart;
 *
 * ...
 *
 * private static class PDFAttachmentDecoder extends alt.dev.szmail.SZTextDecoder
 * {
 * protected PDFAttachmentDecoder() { }
 *
 * public String contentType()
 * {
 * return "application/pdf";
 * }
 *
 * public String decodePart(Part aPart, int aDepth)
 * throws MessagingException, IOException
 * {
 * String		myValue = null;
 * PDDocument	myDocument = null;
 *
 * if (aPart.isMimeType(contentType()) == false)
 * throw new IllegalStateException("PDFAttachmentDecoder.decodePart: unexpected mime type: " + aPart.getContentType());
 *
 * try
 * {
 * myDocument = PDDocument.load(((MimePart)aPart).getDataHandler().getInputStream());
 * myValue = new PDFTextStripper().getText(myDocument);
 * }
 * finally
 * {
 * if (myDocument != null) myDocument.close();
 * }
 *
 * return myValue;
 * }
 * }
 *
 * static
 * {
 * // ...
 * SZTextDecoder.registerDecoder(new PDFAttachmentDecoder());
 * // ...
 * }
 *
 * // ...
 * </pre>
 * </code>
 */
public abstract class SZTextDecoder
{
	/**
	 * Pairs a decoded string with its charset name; the constructor is private, so only code
	 * inside SZTextDecoder can create one.
	 */
	static final class Content
	{
		private String _charset = null;
		private String _value = null;

		String charset()
		{
			return _charset;
		}

		private void setCharset(String aString)
		{
			_charset = aString;
		}

		private void setValue(String aString)
		{
			_value = aString;
		}

		String value()
		{
			return _value;
		}

		private Content(String aValue, String aCharset)
		{
			setValue(aValue);
			setCharset(aCharset);
		}
	}

	/**
	 * Last built-in entry and catch-all for any multipart subtype not matched earlier, such as
	 * multipart/alternative or multipart/related.
	 */
	private static final class MultipartDecoder extends SZTextDecoder
	{
		private static final String ContentType			= "multipart/*";
		private static final String TextContentType		= "text/*";

		protected String contentType()
		{
			return ContentType;
		}

		/**
		 * Adds a default Content-Type and charset to a non-multipart subpart before it is decoded,
		 * so the text decoders see a charset to work with.
		 */
		protected void fixPart(MimePart aPart)
		{
			if (aPart == null) throw new IllegalArgumentException("SZTextDecoder.MultipartDecoder.fixPart: null part.");

			try
			{
				if (aPart.isMimeType(ContentType) == false)
				{
					ContentType									myType = null;

					String				myValue = aPart.getHeader("Content-Type", null);
					boolean	myFlag = false;

					// A missing header falls back to SZMessage.ContentType, and the flag forces
					// the header to be written back even when a charset is already present.
					if (myValue == null) { myValue = SZMessage.ContentType; myFlag = true; }
					if (myValue != null) myType = new ContentType(myValue);
					if ((myType != null) && (myType.getParameter("charset") == null)) { myType.setParameter("charset", SZMessage.CharacterSet); myFlag = true; }
					if ((myType != null) && (myFlag == true))
					{
						SZLog.debug("aValue: " + aPart.getHeader("Content-Type", null));
						SZLog.debug("aType: " + myType.toString());

						aPart.setHeader("Content-Type", myType.toString());
					}
				}
			}
			catch(Exception anException)
			{
				// Parse errors and parts whose headers cannot be set are only logged, and decoding
				// of the subpart still goes ahead.
				SZLog.warning(anException);
			}
		}

		protected MultipartDecoder()
		{
			super();
		}

		/**
		 * Returns the text of the first subpart that decodes to non-null. For example, an
		 * alternative holding text/plain then text/html yields the plain text, and the html part
		 * is never read.
		 */
		public String decodePart(Part aPart, int aCounter)
		throws MessagingException, IOException
		{
			String		myValue = null;

			if (aPart == null) throw new IllegalArgumentException("MultipartDecoder.decodePart: null part.");
			else
			{
				Object	myContent = aPart.getContent();

				if (myContent == null) throw new IllegalStateException("MultipartDecoder.decodePart: null content.");
				else if (!(myContent instanceof Multipart)) throw new IllegalStateException("MultipartDecoder.decodePart: " + myContent.getClass().getName() + " not instance of " + Multipart.class.getName() + ".");
				else
				{
					Multipart		myParent = (Multipart)myContent;
					BodyPart		mySubPart = null;

					int	I = 0;
					int	C = myParent.getCount();

					while (I < C)
					{
						mySubPart = myParent.getBodyPart(I++);

						fixPart((MimePart)mySubPart);

						// A failing subpart counts as null, so the loop moves on to the next
						// alternative instead of aborting.
						try { myValue = SZTextDecoder.decode(mySubPart, aCounter); }
						catch(Exception anException) { myValue = null; }
						if (myValue != null) break;
					}
				}
			}

			return myValue;
		}
	}

	private static final class MultipartMixedDecoder extends SZTextDecoder
	{
		private static final String ContentType			= "multipart/mixed";

		protected String contentType()
		{
			return ContentType;
		}

		/**
		 * Joins the text of every subpart in order with no separator between them, and then trims
		 * the result.
		 */
		public String decodePart(Part aPart, int aCounter)
		throws MessagingException, IOException
		{
			String		myValue = null;

			if (aPart == null) throw new IllegalArgumentException("MultipartMixedDecoder.decodePart: null part.");
			else
			{
				Object	myContent = aPart.getContent();

				if (myContent == null) throw new IllegalStateException("MultipartMixedDecoder.decodePart: null content.");
				else if (!(myContent instanceof Multipart)) throw new IllegalStateException("MultipartMixedDecoder.decodePart: " + myContent.getClass().getName() + " not instance of " + Multipart.class.getName() + ".");
				else
				{
					StringBuffer	myValueBuffer = new StringBuffer();

					Multipart		myParent = (Multipart)myContent;
					BodyPart		mySubPart = null;

					int	I = 0;
					int	C = myParent.getCount();

					while (I < C)
					{
						mySubPart = myParent.getBodyPart(I++);

						try
						{
							String	aDisposition = mySubPart.getDisposition();
							String	aName = SZPart.fileNameWithPart((MimePart)mySubPart);

							myValue = SZTextDecoder.decode(mySubPart, aCounter);

							if (myValue != null) myValueBuffer.append(myValue);

							// An inline subpart with a file name but no text leaves a marker. For
							// example, "Hi" followed by an inline a.png builds "Hi <a.png> ",
							// which is trimmed to "Hi <a.png>".
							if ((myValue == null) && (aName != null) && ("inline".equalsIgnoreCase(aDisposition)))
							{
								myValueBuffer.append(" <");
								myValueBuffer.append(aName.trim());
								myValueBuffer.append("> ");
							}
						}
						catch(Exception anException)
						{
							// A subpart that throws is logged and skipped, so the other subparts
							// still contribute.
							SZLog.debug(anException);
						}
					}

					// If no subpart gave any text, the result is null rather than an empty string.
					if (myValueBuffer.length() > 0) myValue = myValueBuffer.toString().trim();
					else myValue = null;
				}
			}

			return myValue;
		}

		protected MultipartMixedDecoder()
		{
			super();
		}
	}

	private static final class MultipartDigestDecoder extends SZTextDecoder
	{
		private static final String ContentType			= "multipart/digest";

		protected String contentType()
		{
			return ContentType;
		}

		/**
		 * Unlike the other multipart decoders there is no per-entry catch. A failure in any entry
		 * propagates to decode, which then reads the whole digest as a raw stream.
		 */
		public String decodePart(Part aPart, int aCounter)
		throws MessagingException, IOException
		{
			String		myValue = null;

			if (aPart == null) throw new IllegalArgumentException("MultipartDigestDecoder.decodePart: null part.");
			else
			{
				Object	myContent = aPart.getContent();

				if (!(myContent instanceof Multipart)) throw new IllegalStateException("MultipartDigestDecoder.decodePart: not a multipart.");
				else
				{
					// Each entry is a message; the texts of the entries are joined.
					StringBuffer	myValueBuffer = new StringBuffer();
					Multipart		myParent = (Multipart)myContent;

					for (int I = 0; I < myParent.getCount(); I++)
					{
						// An entry without a Content-Type is a message too, so it is parsed from its stream.
						Object	myEntry = myParent.getBodyPart(I).getContent();

						// The MimeMessage is built with a null session, so only the entry's bytes
						// are parsed.
						if (!(myEntry instanceof Part)) myEntry = new MimeMessage(null, myParent.getBodyPart(I).getInputStream());
						myValue = SZTextDecoder.decode((Part)myEntry, aCounter);

						if (myValue != null) myValueBuffer.append(myValue).append('\n');
					}

					if (myValueBuffer.length() > 0) myValue = myValueBuffer.toString().trim();
					else myValue = null;
				}
			}

			return myValue;
		}

		protected MultipartDigestDecoder()
		{
			super();
		}
	}

	/**
	 * Not part of the decoder list; it is used only as the fallback when a decoder throws, by
	 * TextPlainDecoder for non-String content, and by streamDecoder.
	 */
	private static final class InputStreamDecoder extends SZTextDecoder
	{
		private static final String ContentType			= "*/*";

		protected String contentType()
		{
			return ContentType;
		}

		public String decodePart(Part aPart, int aCounter)
		throws MessagingException, IOException
		{
			if (aPart == null) throw new IllegalArgumentException("InputStreamDecoder.decodePart: null part.");
			else
			{
				String			myValue = null;
				// The decoded stream, so a content transfer encoding such as base64 is undone.
				InputStream		myStream = aPart.getInputStream();

				if (myStream == null) throw new IllegalStateException("InputStreamDecoder.decodePart: null input stream.");
				else
				{
					Writer				myWriter = new CharArrayWriter();
					int					myInt = -1;
					int					myAttempts = 0;

					// An html part is handed to the html parser first. If that throws, the code
					// falls through to reading the stream raw.
					if (htmlDecoder().canHandlePart(aPart) == true)
					{
						try
						{
							return SZHTMLParser.textWithInputStream(myStream, SZPart.encodingWithPart((MimePart)aPart));
						}
						catch(Exception anException)
						{
							SZLog.warning(anException);
						}
					}

					// keeps reading after read errors, up to 10 retries
					while(true)
					{
						try
						{
							while ((myInt = myStream.read()) != -1) myWriter.write(myInt);

							break;
						}
						catch(Exception anException)
						{
							SZLog.warning(anException);
							// The counter is raised before the test, so reading resumes after each
							// of the first ten failures, and the eleventh failure stops the loop
							// with whatever was read so far.
							if (++myAttempts <= 10) continue;
							SZLog.warning("Giving up...");
							break;
						}
					}
					myStream.close();

					myValue = myWriter.toString();
				}

				return myValue;
			}
		}

		protected InputStreamDecoder()
		{
			super();
		}
	}

	/**
	 * Catch-all for any text subtype not matched by the three decoders before it; the part is read
	 * the same way as enriched text.
	 */
	private static final class TextDecoder extends SZTextDecoder
	{
		private static final String ContentType			= "text/*";

		protected String contentType()
		{
			return ContentType;
		}

		public String decodePart(Part aPart, int aCounter)
		throws MessagingException, IOException
		{
			if (aPart == null) throw new IllegalArgumentException("TextDecoder.decodePart: null part.");
			else
			{
				return SZTextDecoder.enrichedDecoder().decodePart(aPart, aCounter);
			}
		}

		protected TextDecoder()
		{
			super();
		}
	}

	private static final class TextEnrichedDecoder extends SZTextDecoder
	{
		private static final String ContentType			= "text/enriched";

		protected String contentType()
		{
			return ContentType;
		}

		public String decodePart(Part aPart, int aCounter)
		throws MessagingException, IOException
		{
			if (aPart == null) throw new IllegalArgumentException("TextEnrichedDecoder.decodePart: null part.");
			else
			{
				// Only a stream content is accepted. A String, which JavaMail gives for text types
				// it has a handler for, throws here, and decode then falls back to the raw stream
				// reader.
				Object	myContent = aPart.getContent();

				if (myContent == null) throw new IllegalStateException("TextEnrichedDecoder.decodePart: null content.");
				else if (!(myContent instanceof InputStream)) throw new IllegalStateException("TextEnrichedDecoder.decodePart: '" + myContent.getClass().getName() + "' not instance of '" + InputStream.class.getName() + "'.");
				else
				{
					String		myValue = null;
					Writer		myWriter = new CharArrayWriter();
					int			myInt = -1;

					InputStream		myStream = (InputStream)myContent;

					while ((myInt = myStream.read()) != -1) myWriter.write(myInt);

					myValue = myWriter.toString();

					return myValue;
				}
			}
		}

		protected TextEnrichedDecoder()
		{
			super();
		}
	}

	private static final class TextHTMLDecoder extends SZTextDecoder
	{
		private static final String ContentType			= "text/html";

		protected String contentType()
		{
			return ContentType;
		}

		public String decodePart(Part aPart, int aCounter)
		throws MessagingException, IOException
		{
			if (aPart == null) throw new IllegalArgumentException("TextHTMLDecoder.decodePart: null part.");
			else
			{
				InputStream		myStream = aPart.getInputStream();

				if (myStream == null) throw new IllegalStateException("TextHTMLDecoder.decodePart: null input stream.");
				else
				{
					// The part's own encoding is passed so the parser can turn the decoded bytes
					// into characters.
					return SZHTMLParser.textWithInputStream(myStream, SZPart.encodingWithPart((MimePart)aPart));
				}
			}
		}

		protected TextHTMLDecoder()
		{
			super();
		}
	}

	private static final class TextPlainDecoder extends SZTextDecoder
	{
		private static final String ContentType			= "text/plain";

		protected String contentType()
		{
			return ContentType;
		}

		public String decodePart(Part aPart, int aCounter)
		throws MessagingException, IOException
		{
			if (aPart == null) throw new IllegalArgumentException("TextPlainDecoder.decodePart: null part.");
			else
			{
				Object	myContent = aPart.getContent();

				if (myContent == null) throw new IllegalStateException("TextPlainDecoder.decodePart: null content.");
				else if (myContent instanceof String) return (String)myContent;
				else return new InputStreamDecoder().decodePart(aPart, aCounter);
			}
		}

		protected TextPlainDecoder()
		{
			super();
		}
	}

	private static final String DefaultCharset = "US-ASCII";

	/**
	 * The order matters: decode stops at the first match, and plainDecoder, htmlDecoder and
	 * enrichedDecoder read indexes 0 to 2. The catch-alls TextDecoder and MultipartDecoder must
	 * come after the specific types they would otherwise shadow.
	 */
	private static final Class[] Classes = new Class[]
										   {
										   // default decoders...
											   TextPlainDecoder.class,
											   TextHTMLDecoder.class,
											   TextEnrichedDecoder.class,
											   TextDecoder.class,
											   MultipartMixedDecoder.class,
											   MultipartDigestDecoder.class,
											   MultipartDecoder.class,
										   };

	/**
	 * Maximum nesting level, read from the configuration key depth with a default of 10. A value
	 * of 0 turns the limit off.
	 */
	private static final int Depth = SZConfiguration.get(SZTextDecoder.class).get("depth", 10);

	private static SZTextDecoder[] _decoders = null;

	/**
	 * Any decoder that cannot be instantiated makes class initialization fail with a
	 * RuntimeException.
	 */
	static
	{
		int	I = 0;
		int C = Classes.length;

		_decoders = new SZTextDecoder[C];

		while (I < C)
		{
			Class		aClass = Classes[I];

			try
			{
				SZTextDecoder		anInstance = (SZTextDecoder)aClass.newInstance();

				_decoders[I] = anInstance;
			}
			catch(Exception anException)
			{
				throw new RuntimeException("SZTextDecoder.decoders: " + anException);
			}

			I++;
		}
	}

	protected SZTextDecoder()
	{
	}

	private static SZTextDecoder[] decoders()
	{
		return _decoders;
	}

	/**
	 * Text decoder for plain text MIME type (e.g., text/plain)
	 *
	 * @return a plain text decoder
	 */
	public static SZTextDecoder plainDecoder()
	{
		return decoders()[0];
	}

	/**
	 * Text decoder for html text MIME type (e.g., text/html)
	 *
	 * @return an html text decoder
	 */
	public static SZTextDecoder htmlDecoder()
	{
		return decoders()[1];
	}

	/**
	 * Text decoder for enriched text MIME type (e.g., text/enriched)
	 *
	 * @return an enriched text decoder
	 */
	public static SZTextDecoder enrichedDecoder()
	{
		return decoders()[2];
	}

	/**
	 * Stream decoder for unknown or unsupported MIME types; this decoder supports all MIME types
	 *
	 * @return a stream decoder
	 */
	public static SZTextDecoder streamDecoder()
	{
		// Returns a new instance on each call, not an entry of the decoder list.
		return new InputStreamDecoder();
	}

	/**
	 * Reads the charset from an encoded word of the form =?charset?...; for example,
	 * "=?utf-8?q?abc?=" gives "UTF-8". A string that is not an encoded word, or that lacks a
	 * second '?', gives US-ASCII.
	 */
	static String charset(String aString)
	{
		String			myValue = DefaultCharset;

		if (aString == null) throw new IllegalArgumentException("SZTextDecoder.charset: null string.");
		else if (aString.startsWith("=?") == false) return myValue;
		else
		{
			int			I = 2;
			int			P = aString.indexOf('?', I);

			if (P >= 0) myValue = aString.substring(I, P).toUpperCase();
		}

		return myValue;
	}

	protected abstract String contentType();

	protected boolean canHandlePart(Part aPart)
	throws MessagingException
	{
		if (aPart == null) throw new IllegalArgumentException("SZTextDecoder.canHandlePart: null part.");
		else
		{
			String		myContentType = contentType();

			if (myContentType == null) throw new IllegalStateException("SZTextDecoder.canHandlePart: null contentType.");
			else
			{
				boolean				myValue = false;

				if (aPart.isMimeType(myContentType) == true) myValue = true;
				else if (aPart.isMimeType(myContentType + ";") == true) myValue = true;

				return myValue;
			}
		}
	}

	public abstract String decodePart(Part aPart, int aCounter)
	throws MessagingException, IOException;

	/**
	 * Decodes a mime part
	 *
	 * @param aPart a mime part to decode
	 * @return the decoded mime part
	 * @exception MessagingException if an unexpected messaging error occurs
	 * @exception IOException if an unexpected i/o error occurs
	 */
	public static String decode(Part aPart)
	throws MessagingException, IOException
	{
		return decode(aPart, 0);
	}

	/**
	 * The counter is raised on entry, so the top-level part runs at 1. With a depth of 10, parts
	 * down to the tenth level are decoded and anything deeper gives null.
	 */
	private static String decode(Part aPart, int aCounter)
	throws MessagingException, IOException
	{
		if ((++aCounter <= Depth) || (Depth == 0))
		{
			if (aPart == null) throw new IllegalArgumentException("SZTextDecoder.decode: null part.");
			else
			{
				String								myValue = null;

				for (SZTextDecoder myDecoder : decoders())
				{
					// The first matching decoder decides the result, even when it returns null,
					// and later decoders are never tried.
					if (myDecoder.canHandlePart(aPart))
					{
						try
						{
							myValue = myDecoder.decodePart(aPart, aCounter);
						}
						catch(Exception anException)
						{
							SZLog.debug(anException);

							InputStreamDecoder		myInputStreamDecoder = new InputStreamDecoder();
							// The fallback can itself throw, and that exception reaches the
							// caller.
							myValue = myInputStreamDecoder.decodePart(aPart, aCounter);
						}

						return myValue;
					}
				}

				// The debug note is logged only for parts without a file name, so unmatched
				// attachments pass without one.
				if ((myValue == null) && (aPart.getFileName() == null)) SZLog.debug("don't know how to decode '" + aPart.getContentType() + "'.");

				return myValue;
			}
		}
		else
		{
			SZLog.debug("Document depth > " + Depth + ". Giving up.");
			return null;
		}
	}

	/**
	 * Returns the charset from the first Content-Type header in upper case. For example,
	 * text/plain; charset="utf-8" becomes the element CHARSET="UTF-8", and stripping the quotes
	 * leaves UTF-8. A missing header, a header without a charset, or any error gives US-ASCII.
	 */
	private static String charset(Part aPart)
	{
		if (aPart == null) throw new IllegalArgumentException("SZTextDecoder.charset: null part.");
		else
		{
			try
			{
				String[]	myHeaders = aPart.getHeader("Content-Type");

				if (myHeaders == null) return DefaultCharset;
				else
				{
					String		myHeader = myHeaders[0].toUpperCase();

					if (myHeader.indexOf("CHARSET") < 0) return DefaultCharset;
					else
					{
						Collection<String>		myHeaderElements = SZString.componentsSeparatedByString(myHeader, ";");

						SZLog.debug(myHeader);

						for (String aString : myHeaderElements)
						{
							if (aString.indexOf("CHARSET") >= 0)
							{
								int		I = aString.indexOf("=");

								// An '=' at index 0 is ignored, so only an element with a name
								// before the '=' counts.
								if (I > 0)
								{
									aString = SZString.trimWhitespace(aString.substring(I + 1, aString.length()));
									aString = SZString.removePrefix(aString, "\"");
									aString = SZString.removeSuffix(aString, "\"");

									return aString;
								}
							}
						}

						return DefaultCharset;
					}
				}
			}
			catch(Exception anException)
			{
				SZLog.debug(anException);
				return DefaultCharset;
			}
		}
	}

	/**
	 * Register the specified instance of SZTextDecoder. The instance that you specify must be
	 * an instance of a concrete subclass of SZTextDecoder. You must register your custom
	 * text decoder from a class initialization block (JLS 8.7) or else there may be concurrency
	 * issues.
	 * <p>
	 * See the code example above.
	 * <p>
	 * @param aDecoder the decoder to register
	 * @exception IllegalArgumentException if aDecoder is null
	 */
	public static void registerDecoder(SZTextDecoder aDecoder)
	{
		if (aDecoder == null) throw new IllegalArgumentException("SZTextDecoder.registerDecoder: null decoder");
		else
		{
			// The array is copied and then replaced, not changed in place, so a loop in decode
			// that already holds the old array is not affected.
			List<SZTextDecoder>			myList = new ArrayList<>(Arrays.asList(decoders()));

			SZLog.info(aDecoder);

			// The new decoder goes at the end, so it only receives parts no built-in matches, such
			// as application/pdf. A text or multipart type is always taken first by TextDecoder or
			// MultipartDecoder.
			myList.add(aDecoder);

			_decoders = myList.toArray(new SZTextDecoder[myList.size()]);
		}
	}
}
