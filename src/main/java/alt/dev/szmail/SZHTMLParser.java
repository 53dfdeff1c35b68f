package alt.dev.szmail;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.Translate;
import org.htmlparser.visitors.NodeVisitor;

public class SZHTMLParser {

	

	/**
	 * The no-argument constructor inhibits external construction.  
	 */
	private SZHTMLParser() {
		super();
	}
	
	/* Utilities methods */
	
	/**
	 * Do the actual HTML parsing and return the text.
	 * @param inputStream A valid HTML input stream; it is closed when done.
	 * @param charset The character set to assume for the page.
	 * @return A decoded and whitespaced string, or null on failure.
	 */
	public static String textWithInputStream(InputStream inputStream, String charset) {
		// The result.
		String result = null;
		//
		if (inputStream != null) {
			try (inputStream) {
				// a buffered input stream.
				InputStream stream = new BufferedInputStream(inputStream);
				stream.mark(Integer.MAX_VALUE);

				// The page
				Page page = new Page(stream, charset);
				Lexer lexer = new Lexer(page);
				Parser parser = new Parser(lexer);
				// The number of attempts.
				final int MaxAttempts = 0x3;
				// The extractor.
				TextExtractor extractor = null;
				//
				for (int i = 0; i < MaxAttempts; i++) {
					//
					try {
						parser.reset();
						extractor = new TextExtractor();
						parser.visitAllNodesWith(extractor);
						break;
					} catch (Exception exception) {
						SZLog.debug(exception);
						// Text from a failed attempt is not returned.
						extractor = null;
					}					
				}
				//
				result = (extractor != null) ? extractor.toString().trim() : null;
			} catch (Exception exception) {
				SZLog.warning(exception);
			}
		} else {
			throw new IllegalArgumentException("SZHTMLParser.textWithInputStream: null input stream.");
		}
		//
		return result;
	}
	
	
	
	/* Collects the text of the visited nodes */
	private static class TextExtractor extends NodeVisitor {
		
		/* The line separator */
		private static final String LineSeparator = System.getProperty("line.separator");
		
		/* Instance variables */
		
		// the buffer
		private final StringBuffer _buffer = new StringBuffer();

		// is a pre tag
		private boolean _isPreTag = false;
		// is a script tag
		private boolean _isScriptTag = false;
		// is a style tag
		private boolean _isStyleTag = false;
		// is a title tag
		private boolean _isTitleTag = false;
		
		/* Instance methods */
		
		// Returns the buffer.
		private StringBuffer buffer() {
			return _buffer;
		}
		
		// True when a pre tag is being parsed.
		private boolean isPreTag() {
			return _isPreTag;
		}
		//
		private void setIsPreTag(boolean value) {
			_isPreTag = value;
			//
			return;
		}
		
		// True when a script tag is being parsed.
		private boolean isScriptTag() {
			return _isScriptTag;
		}
		//
		private void setIsScriptTag(boolean value) {
			_isScriptTag = value;
			//
			return;
		}
		
		// True when a style tag is being parsed.
		private boolean isStyleTag() {
			return _isStyleTag;
		}
		//
		private void setIsStyleTag(boolean value) {
			_isStyleTag = value;
			//
			return;
		}
		
		// True when a title tag is being parsed.
		private boolean isTitleTag() {
			return _isTitleTag;
		}
		//
		private void setIsTitleTag(boolean value) {
			_isTitleTag = value;
			//
			return;
		}
		
		/* Overidden methods */
		
		// Intercepts tags.
		public void visitTag(Tag tag) {
			// The name.
			String name = tag.getTagName();
			//
			if ("pre".equalsIgnoreCase(name) == true) {
				setIsPreTag(true);
			} else if ("script".equalsIgnoreCase(name) == true) {
				setIsScriptTag(true);
			} else if ("style".equalsIgnoreCase(name) == true) {
				setIsStyleTag(true);
			} else if ("title".equalsIgnoreCase(name) == true) {
				setIsTitleTag(true);
			}
			//
			if (tag.breaksFlow() == true) {
				buffer().append(LineSeparator);
			}
			//
			return;
		}
		
		//
		public void visitEndTag(Tag tag) {
			// The name.
			String name = tag.getTagName();
			//
			if ("pre".equalsIgnoreCase(name) == true) {
				setIsPreTag(false);
			} else if ("script".equalsIgnoreCase(name) == true) {
				setIsScriptTag(false);
			} else if ("style".equalsIgnoreCase(name) == true) {
				setIsStyleTag(false);
			} else if ("title".equalsIgnoreCase(name) == true) {
				setIsTitleTag(false);
			}
			//
			return;
		}
		
		//
		public void visitStringNode(Text node) {
			// ignore blocks of scripts, styles and titles
			if ((isScriptTag() == false) && (isStyleTag() == false) && (isTitleTag() == false)) {
				// The string value.
				String value = node.getText();
				
				// 
				if (isPreTag() == false) {
					value = Translate.decode(value).replace('\u00a0', ' ');
				}
				//
				buffer().append(value);
			}
			//
			return;
		}
		
		//
		public String toString() {
			return buffer().toString();
		}
	} 
	
	
	
	/**
	 * Collects the URIs of the links found by the supplied parser.
	 * @param parser A valid Parser moored to the supplied inputStream.
	 * @return A possibly null collection of URIs.
	 * @throws Exception If there is a problem with the parse.
	 */
	private static final Collection urisWithParser(Parser parser) throws Exception {
		Collection result = null;
		//
		if (parser != null) {
			// the list of link nodes.
			Node[] nodes = null;
			
			// The attempts.
			final int Attempts = 0x3;
			//
			for (int i = 0; i < Attempts; i++) {
				//
				try {
					parser.reset();
					nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(LinkTag.class)).toNodeArray();
					break;
				} catch (Exception exception) {
					SZLog.debug(exception);
				}
			}
			//
			if ((nodes != null) && (nodes.length > 0)) {
				// The length.
				int length = nodes.length;
				//
				Collection uris = new HashSet(length);				
	
				// the scanned links for uris.
				for (int j = 0; j < length; j++) {
					String link = ((LinkTag) nodes[j]).extractLink();
					//
					if (link != null) {
						// A dirty hack to handle URLs that do not have their spaces escaped.
						link = SZString.replaceStringWithString(link.trim(), 
								" ", "%20");
						//
						try {
							URI uri = new URI(link);
							//
							uris.add(uri);
						} catch (Exception exception) {
							SZLog.debug(exception);
						}
					}
				}
				//
				result = uris.isEmpty() ? null : new ArrayList(uris);
			}
		} else {
			throw new IllegalArgumentException("SZHTMLParser.urisWithParser: null parser.");
		}
		//
		return result;
	}
	
	
	/**
	 * Parses the supplied input stream and collects the URIs of its links.
	 * @param inputStream A valid HTML input stream; it is closed when done.
	 * @param charset The character set to assume for the page.
	 * @return A possibly null collection of URIs.
	 */
	public static Collection urisWithInputStream(InputStream inputStream, String charset) {
		// The result.
		Collection result = null;
		//
		if (inputStream != null) {
			try (inputStream) {
				// a buffered input stream.
				InputStream stream = new BufferedInputStream (inputStream);
				stream.mark(Integer.MAX_VALUE);
				
				// The page
				Page page = new Page(stream, charset);			
				Lexer lexer = new Lexer(page);			
				// The parser
				Parser parser = new Parser(lexer);		
				//
				result = urisWithParser(parser);
			} catch (Exception exception) {
				SZLog.warning(exception);
			}
		} else {
			throw new IllegalArgumentException("SZHTMLParser.urisWithInputStream: null input stream.");
		}
		//
		return result;
	}
	
}
