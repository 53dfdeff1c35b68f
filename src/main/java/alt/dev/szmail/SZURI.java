package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZNumber;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetAddress;

/****************************************************************************
*
*
*
*	J A V A  I M P L E M E N T A T I O N.
*
*	SZURI keeps the URIs and mail addresses found in message text as
*	objects in the object store.
*
*/

public final class SZURI extends SZObject implements Comparable {

//
//	C L A S S   V A R I A B L E S.
//

static final String ValueKey = "value";

//
//	K E Y S.
//

/* value */

private static final String UniqueKeys[] = {ValueKey};

private static final String Keys[] = {ValueKey};


//
//	C L A S S   V A R I A B L E S.
//

private static final String HttpProtocol = "http://";
private static final String MailProtocol = "mailto:";
/**
 * Two-letter country codes from Locale, accepted beside TLDCodes as a final domain label in
 * hasValidDomain.
 */
private static final String ISOCodes[] = Locale.getISOCountries();
private static final String TLDCodes[] = {"COM", "EDU", "GOV", "INT", "MIL", "NET", "ORG", "BIZ", "INFO", "NAME"};
/**
 * Marks, by character code, each character that urlComponent and isURIEncoded count as part of a
 * URI; a char whose code is above 255 reads as unset, so it always ends a run.
 */
private static final BitSet _bits = new BitSet(256);

static {
	int anIndex = 0;
    for (anIndex = 0x61; anIndex <= 0x7A; anIndex++) {
        _bits.set(anIndex);
	}
    for (anIndex = 0x41; anIndex <= 0x5A; anIndex++) {
        _bits.set(anIndex);
	}
    for (anIndex = 0x30; anIndex <= 0x39; anIndex++) {
        _bits.set(anIndex);
	}
	_bits.set(0x2B);
	_bits.set(0x2D);
	_bits.set(0x5F);
	_bits.set(0x2E);
	_bits.set(0x2A);
	_bits.set(0x25);
	_bits.set(0x3A);
	_bits.set(0x2F);
	_bits.set(0x3F);
	_bits.set(0x26);
	_bits.set(0x3D);
	_bits.set(0x23);
	_bits.set(0x7E);
	_bits.set(0x2B);
	_bits.set(0x21);
	_bits.set(0x3B);
	_bits.set(0x27);
	_bits.set(0x24);
	_bits.set(0x2C);
	_bits.set(0x40);
	_bits.set(0x5B);
	_bits.set(0x5D);
	_bits.set(0x28);
	_bits.set(0x29);
	// Both tables are sorted here because hasValidDomain looks codes up with Arrays.binarySearch,
	// which can miss a listed code in an unsorted array.
	Arrays.sort(ISOCodes);
	Arrays.sort(TLDCodes);
}

public static List components(String string) {
	if (string != null) {
		List components = new ArrayList();
		StringBuffer aBuffer = new StringBuffer();
		char chars[] = string.toCharArray();
		int anIndex = 0;
		int aLength = chars.length;
		char aChar = 0;
		for (anIndex = 0; anIndex < aLength; anIndex++) {
			aChar = chars[anIndex];
			aBuffer.append(aChar);
			/* split at whitespace and at a ':' that is not followed by '/' or a digit, so schemes like "http://" and ports stay whole. */
			if ((Character.isWhitespace(aChar) == true) ||
				(
					(aChar == ':') && 
					(
						(anIndex + 1 < aLength) &&
						(chars[anIndex + 1] != '/') &&
						(Character.isDigit(chars[anIndex + 1]) == false)
					)
				)
			) {
				if (aBuffer.length() > 0) {
					String aComponent = aBuffer.toString().trim();
					if (aComponent.length() > 0) {
						components.add(aComponent);
					}
				}
				aBuffer.setLength(0);
			}
		}
		// The last piece can hold no whitespace, since any whitespace would have ended it, so it
		// is added untrimmed; a ':' as the very last character never splits.
		if ((aBuffer.length() > 0) && (aBuffer.toString().trim().length() > 0)) {
			components.add(aBuffer.toString());
		}
		return (components);
	} else {
		throw new IllegalArgumentException(
			"SZURI.components: null string."
		);
	}
}

/**
 * Strips leading characters that are not letters or digits, and trailing ones except '/', so
 * "(a.com/)." becomes "a.com/"; a string of only such characters becomes empty.
 */
private static String trimNonLetterOrDigit(String string) {
	if (string != null) {
		String result = string;
		int anIndex = 0;
		char aChar = 0;
		if (result.length() > 0) {
			StringBuffer aBuffer = new StringBuffer(result);
			while ((aBuffer.length() > 0) && (Character.isLetterOrDigit(aChar = aBuffer.charAt(0)) == false)) {
				aBuffer.deleteCharAt(0);
			}
			while ((anIndex = aBuffer.length()) > 0) {
				aChar = aBuffer.charAt(anIndex - 1);
				if (((aChar != '/') && (Character.isLetterOrDigit(aChar)) == false)) {
					aBuffer.deleteCharAt(anIndex - 1);
				} else {
					break;
				}
			}
			result = aBuffer.toString();
		}
		return (result);
	} else {
		throw new IllegalArgumentException(
			"SZString.trimNonLetterOrDigit: null string."
		);
	}
}

/** Meant to filter URLs out of misc. text. Chunk up <code>string</code> by chars valid for URL encoding --we want to find the first longest continuous chunk of valid URI characters. */

private static String urlComponent(String string) {
	if (string != null) {
		List components = new ArrayList();
		StringBuffer aBuffer = new StringBuffer();
		char chars[] = string.toCharArray();
		String aComponent = null;
		char aChar = 0;
		int anIndex = 0;
		for (anIndex = 0; anIndex < chars.length; anIndex++) {
			aChar = chars[anIndex];
			if (_bits.get(aChar) == true) {
				aBuffer.append(aChar);
			} else {
				if (aBuffer.length() > 0) {
					components.add(aBuffer.toString());
				}
				aBuffer.setLength(0);
			}
		}
		if (aBuffer.length() > 0) {
			components.add(aBuffer.toString());
		}
		// Ties keep the first run, because a run no longer than the buffer is skipped; runs of 3,
		// 7 and 7 characters yield the first 7-character run. With no run at all the method
		// returns null.
		if (components.size() > 1) {
			aBuffer.setLength(0);
			Iterator anIterator = components.iterator();
			while (anIterator.hasNext() == true) {
				aComponent = (String)anIterator.next();
				if ((aComponent != null) && (aComponent.length() <= aBuffer.length())) {
					continue;
				}
				aBuffer.setLength(0);
				aBuffer.append(aComponent);
			}
			aComponent = aBuffer.toString();
		} else if (components.size() == 1) {
			aComponent = (String)components.get(0);
		}
		return (aComponent);
	} else {
		return (null);
	}
}

/**
 * Returns null unless the input, the longest URI run and the trimmed run each exceed four
 * characters, and the result has a dot after its first character and no "..". Example: "x.io"
 * (four characters) is rejected before any scanning.
 */
public static String trimString(String string) {
	if (
		(string != null) &&
		(string.length() > 4)
	) {
		String result = string;
		result = urlComponent(result);
		if ((result != null) && (result.length() > 4)) {
			result = trimNonLetterOrDigit(result);
			if (
				(result.length() > 4) &&
				(result.indexOf(".") > 0) &&
				(result.indexOf("..") < 0)
			) {
				/* pass result on to downstream processing. */
			} else {
				result = null;
			}
		} else {
			result = null;
		}
		return (result);
	} else {
		return (null);
	}
}

/**
 * True only for a non-empty string whose every character is in the URI set; uriWithString uses it
 * to skip URI parsing of words with other characters.
 */
private static boolean isURIEncoded(String string) {
	if ((string != null) && (string.length() > 0)) {
		char chars[] = string.toCharArray();
		char aChar = 0;
		int anIndex = 0;
		boolean result = true;
		for (anIndex = 0; anIndex < chars.length; anIndex++) {
			aChar = chars[anIndex];
			if (_bits.get(aChar) == false) {
				result = false;
				break;
			}
		}
		return (result);
	} else {
		return (false);
	}
}

private static boolean hasValidDomain(URI uri) {
	if (uri != null) {
		boolean result = false;
		int anIndex = 0;
		String aString = uri.getHost();
		String aSuffix = null;
		int aLength = 0;
		if ((aString == null) || (aString.length() == 0)) {
			/*
				no host: fall back to the path.
			*/
			aString = uri.getPath();
		}
		if (aString != null) {
			anIndex = aString.lastIndexOf('.');
			if (anIndex > 0) {
				aSuffix = aString.substring(anIndex + 1).toUpperCase();
				aLength = aSuffix.length();
				if ((aLength > 1) && (aLength < 6) && (SZString.isLetter(aSuffix) == true)) {
					if ((Arrays.binarySearch(TLDCodes, aSuffix) >= 0) || (Arrays.binarySearch(ISOCodes, aSuffix) >= 0)) {
						result = true;
					}
				} else if (
					(aString.length() > 6) &&
					(SZNumber.isNumeric(aSuffix) == true) &&
					(SZIPAddress.valueWithString(aString) != null)
				) {
					result = true;
				}
			}
		}
		return (result);
	} else {
		throw new IllegalArgumentException(
			"SZURI.hasValidDomain: null url. "
		);
	}
}

public static URI normalizeURI(URI uri) {
	URI result = uri;
	if (result != null) {
		result = result.normalize();
	}
	if (result != null) {
		String aScheme = result.getScheme();
		String aLowerCaseScheme = null;
		/* scheme and host are lowercased so that equal URIs get the same stored value. */
		String aHost = result.getHost();
		String aLowerCaseHost = null;
		String aPath = result.getPath();
		int aPort = result.getPort();
		boolean hasNewComponent = false;
		if (aScheme != null) {
			aLowerCaseScheme = aScheme.toLowerCase();
			if (aScheme.equals(aLowerCaseScheme) == false) {
				aScheme = aLowerCaseScheme;
				hasNewComponent = true;
			}
		}
		if (aHost != null) {
			aLowerCaseHost = aHost.toLowerCase();
			if (aHost.equals(aLowerCaseHost) == false) {
				aHost = aLowerCaseHost;
				hasNewComponent = true;
			}
		}
		if ((("http".equals(aScheme) == true) || ("ftp".equals(aScheme) == true)) && ((aPath == null) || ("".equals(aPath) == true))) {
			aPath = "/";
			hasNewComponent = true;		
		}
		/* drop an explicit default port. */
		try {
			// toURL throws for a relative URI or a scheme without a URL handler, and the catch
			// leaves the port as it is. When both ports are -1 the URI is rebuilt with unchanged
			// parts.
			if (aPort == result.toURL().getDefaultPort()) {
				aPort = -1;
				hasNewComponent = true;
			}
		} catch (Exception anException) {
			/* not convertible to a URL. */
		}
		if (hasNewComponent == true) {
			// The seven-argument constructor quotes the components again, so they are passed decoded.
			String aUserInfo = result.getUserInfo();
			String aQuery = result.getQuery();
			String aFragment = result.getFragment();
			try {
				result = new URI(aScheme, aUserInfo, aHost, aPort, aPath, aQuery, aFragment);
			} catch (Exception anException) {
				/* keep the URI as it is. */
			}
		}
		// A URI without a scheme is turned into null here, after any rebuilding, so relative input
		// never reaches the store.
		if (aScheme == null) {
			result = null;
		}
	}
	return (result);
}

/**
 * Returns null when normalizeURI rejects the URI. The store and date are checked only after that;
 * an existing object with the same ASCII value is returned, and otherwise a new one is created
 * with the date and saved.
 */
static SZURI uriWithURI(URI uri, SZStore store, SZDate date) {
	URI someURI = normalizeURI(uri);
	SZURI result = null;
	if (someURI != null) {
		if (store != null) {
			if (date != null) {
				// Lookup and creation share the store's lock, so two calls for the same value
				// through this method cannot both miss and create two objects.
				synchronized (store) {
					String aValue = someURI.toASCIIString();
					SZQualifier.KeyValue aQualifier = new SZQualifier.KeyValue(ValueKey, "equal", aValue);
					SZSpecification aSpecification = new SZSpecification(SZURI.class, aQualifier);
					result = (SZURI)store.objectWithSpecification(aSpecification);
					if (result == null) {
						result = (SZURI)SZObject.createInstanceOfClassInStore(SZURI.class, store, date);
						result.setValue(aValue);
						result.saveChanges();
					}
				}
			} else {
				throw new IllegalArgumentException(
					"SZURI.uriWithURI: null date."
				);
			}
		} else {
			throw new IllegalArgumentException(
				"SZURI.uriWithURI: null store."
			);
		}
	}
	return (result);
}

/**
 * Returns null for words that trimString or both parsing tries reject. A word with '@' after its
 * first character that InternetAddress accepts becomes a mailto URI, and no HTTP try follows.
 */
private static SZURI uriWithString(String string, SZStore store, SZDate date) {
	if (string != null) {
		if (store != null) {
			if (date != null) {
				SZURI result = null;
				/*
					is the string an email address?
				*/
				URI anMailtoURI = null;
				URI anHTTPURI = null;
				String aValue = trimString(string);
				String aMailtoString = null;
				if (aValue != null) {
					/*
						email addresses can have dots in the names part unquoted.
					*/
					if (aValue.indexOf('@') > 0) { 
						try {
							// Non-strict parsing; only whether it throws matters, and the parsed
							// addresses are discarded.
							InternetAddress.parse(aValue, false);
							aMailtoString = MailProtocol + aValue;
							anMailtoURI = new URI(aMailtoString);
						} catch (Exception anException) {
							/*
								not an internet mail address.
							*/
						}
					}
					/*
						is the string an HTTP URI?
					*/
					if (anMailtoURI == null) {
						if (isURIEncoded(aValue) == true) {
							try {
								anHTTPURI = new URI(aValue);
								/*
									URI only throws an exception if the characters in the string do not follow the URI syntax but the string can still not be a valid and proper URI --return null if the string has no scheme or has an invalid domain.
								*/
								if ((anHTTPURI.getScheme() == null) || (hasValidDomain(anHTTPURI) == false)) {
									anHTTPURI = null;
								}
							} catch (Exception anException) {
								/*
									not a valid URI.
								*/
							}
							/*
								assume HTTP protocol if not specified.
							*/
							if (anHTTPURI == null) {
								try {
									aValue = HttpProtocol + aValue;
									anHTTPURI = new URI(aValue);
									if (hasValidDomain(anHTTPURI) == false) {
										anHTTPURI = null;
									}
								} catch (Exception anException) {
									/*
										not a valid URI.
									*/
								}
							}
						}
					}
				}
				if (anMailtoURI != null) {
					result = uriWithURI(anMailtoURI, store, date);
				} else if (anHTTPURI != null) {
					result = uriWithURI(anHTTPURI, store, date);
				}
				return (result);
			} else {
				throw new IllegalArgumentException(
					"SZURI.uriWithString: null date."
				);
			}
		} else {
			throw new IllegalArgumentException(
				"SZURI.uriWithString: null store."
			);
		}
	} else {
		throw new IllegalArgumentException(
			"SZURI.uriWithString: null string."
		);
	}
}

public static String stringForUri(URI uri) {
	if (uri != null) {
		StringBuffer result = new StringBuffer();
		String aHost = uri.getHost();
		String aPath = uri.getPath();
		if (aHost != null) {
			result.append(aHost);
		}
		if (aPath != null) {
			aPath = SZString.trimSuffix(aPath, "/");
			if (aPath != null) {
				if (aPath.length() == 0) {
					aPath = null;
				}
			}
		}
		if (aPath != null) {
			result.append(aPath);
		}
		if (result.length() == 0) {
			/*
				no host or path. Use the scheme specific part.
			*/
			result.append(uri.getRawSchemeSpecificPart());
		}
		return (result.toString());
	} else {
		return (null);
	}
}

/**
 * Calls urisInText, which also creates any new SZURI objects in the store. Returns the text
 * unchanged when none are found, and null when removal leaves only whitespace.
 */
public static String removeUrisFromText(String fullText, SZStore store, SZDate date) {
	if (fullText != null) {
		if (store != null) {
			if (date != null) {
				String result = fullText;
				String uriStr;
				SZKeyValue.Comparator comparator;
				Collection someURIs = urisInText(result, store, date);
				List componentList;
				if (someURIs != null) {
					StringBuffer aBuffer;
					Iterator anURIIterator;
					Iterator componentIterator;
					SZURI uri;
					URI anURI;
					String aComponent;
					comparator = new SZKeyValue.Comparator("toString.length", true);
					// The cast relies on urisInText returning a List; the sort uses
					// SZKeyValue.Comparator on the key path "toString.length".
					Collections.sort((List)someURIs, comparator);
					anURIIterator = someURIs.iterator();
					while (anURIIterator.hasNext() == true) {
						uri = (SZURI)anURIIterator.next();
						anURI = uri.uri();
						uriStr = anURI.toASCIIString();
						// Each pass works on the text the pass before left.
						aBuffer = new StringBuffer();
						componentList = components(result);
						componentIterator = componentList.iterator();
						while (componentIterator.hasNext() == true) {
							aComponent = (String)componentIterator.next();
							if ((aComponent != null) && (aComponent.length() > 0)) {
								int anIndex = aComponent.indexOf(uriStr);
								if (anIndex < 0) {anIndex = aComponent.indexOf(stringForUri(anURI));}
								if (anIndex < 0) {
									aBuffer.append(aComponent);
									aBuffer.append(" ");
								}
							}
						}
						// Kept words are joined by single spaces, so the result loses the original
						// spacing and line breaks; the trailing space goes at the trim below.
						result = aBuffer.toString();
					}
					result = SZString.trimWhitespace(result);
					if (result.length() == 0) {
						result = null;
					}
				}
				return(result);
			} else {
				throw new IllegalArgumentException(
					"SZURI.removeUrisFromText: null date."
				);
			}
		} else {
			throw new IllegalArgumentException(
				"SZURI.removeUrisFromText: null store."
			);
		}
	} else {
		throw new IllegalArgumentException(
			"SZURI.removeUrisFromText: null name."
		);
	}
}

/**
 * Returns null for empty text or when no word yields a URI; otherwise a list of the SZURI objects
 * in order of first appearance.
 */
public static Collection urisInText(String text, SZStore store, SZDate date) {
	if (text != null) {
		if (store != null) {
			if (date != null) {
				Collection result = null;
				if (text.length() > 0) {
					List someComponents = components(text);
					if (someComponents != null) {
						result = new ArrayList();
						SZURI anObject = null;
						String aString = null;
						Iterator anIterator = someComponents.iterator();
						while (anIterator.hasNext() == true) {
							aString = (String)anIterator.next();
							// Only words with a dot are tried, since trimString rejects any string
							// without one.
							if ((aString.length() > 0) && (aString.indexOf('.') >= 0)) {
								anObject = uriWithString(aString, store, date);
								// contains relies on the objects' equals, so a URI written twice
								// in the text is listed once.
								if ((anObject != null) && (result.contains(anObject) == false)) {
									result.add(anObject);
								}
							}
						}
						if (result.isEmpty() == true) {
							result = null;
						}
					}
				}
				return (result);
			} else {
				throw new IllegalArgumentException(
					"SZURI.urisInText: null date."
				);
			}
		} else {
			throw new IllegalArgumentException(
				"SZURI.urisInText: null store."
			);
		}
	} else {
		throw new IllegalArgumentException(
			"SZURI.urisInText: null text."
		);
	}
}

/**
 * Joins subject, organization and text content with spaces and searches them together, using the
 * envelope's store and creation date; returns null when all three are null or empty.
 */
public static Collection urisWithEnvelope(SZEnvelope envelope) {
	if (envelope != null) {
		String aSubject = envelope.subject();
		String anOrganization = envelope.mail().organization();
		String aText = envelope.textContent();
		StringBuffer aBuffer = new StringBuffer();
		SZStore store;
		SZDate date;
		if (aSubject != null) {
			aBuffer.append(aSubject);
			aBuffer.append(" ");
		}
		if (anOrganization != null) {
			aBuffer.append(anOrganization);
			aBuffer.append(" ");
		}
		if (aText != null) {
			aBuffer.append(aText);
		}
		if (aBuffer.length() > 0) {
			store = envelope.store();
			date = envelope.creationDate();
			return (urisInText(aBuffer.toString(), store, date));
		} else {
			return (null);
		}
	} else {
		throw new IllegalArgumentException(
			"SZURI.urisWithEnvelope: null envelope."
		);
	}
}

public String value() {
	return ((String)valueForKey(ValueKey));
}

private void setValue(String value) {
	takeValueForKey(value, ValueKey);
}

/**
 * Parses the stored value once and caches it in a transient field; on a parse failure the
 * exception is logged, null is returned, and the next call parses again.
 */
public URI uri() {
	if (_uri == null) {
		try {
			_uri = new URI(value());
		} catch (Exception anException) {
			SZLog.debug(anException);
		}
	}
	return (_uri);
}

private transient URI _uri = null;

/**
 * Shows the short host-and-path form from stringForUri; this is null when the stored value does
 * not parse.
 */
public String toString() {
	return (stringForUri(uri()));
}

//
//	I M P L E M E N T A T I O N   C O M P A R A B L E.
//

public int compareTo(Object object) {
	if (object != null) {
		if (object instanceof SZURI) {
			// Orders by stored value, ignoring case; any object other than an SZURI, including
			// null, throws.
			return (value().compareToIgnoreCase(((SZURI)object).value()));
		} else {
			throw new IllegalArgumentException(
				"SZURI.compareTo: '" +
				object.getClass().getName() +
				"' not instance of '" +
				getClass().getName() +
				"'."
			);
		}
	} else {
		throw new IllegalArgumentException(
			"SZURI.compareTo: null object."
		);
	}
}

}
