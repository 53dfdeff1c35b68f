/*
 * Works out the UTC offset an email was sent from by hand-parsing the first Date header of the
 * envelope's message, then maps that offset to a Java time zone for display. timeZoneWithEnvelope
 * is the entry point: offsetForEnvelope runs a one-pass Parser over the header, and every parse
 * call advances the Parser's shared cursor, so the calls must follow the header's field order. The
 * result is stored as minutes west of UTC, the sign Parser returns, and ids() negates it into the
 * milliseconds-east raw offset that TimeZone.getAvailableIDs expects. Names, hour differences,
 * ordering and equality all derive from that one stored offset.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.Message;

public class SZTimeZone implements Comparable {
    // instance variables
    private transient Integer _offset = null;

    // private class methods
    private static Integer offsetForEnvelope(SZEnvelope envelope) {
	// Returns null when the message has no Date header or when the date before the zone cannot be
	// parsed, since those parse errors are only logged. Any other failure reading the message, the
	// null-message check included, is rethrown by the outer catch as a RuntimeException. A null
	// mail throws IllegalStateException directly, outside that catch.
	if (envelope != null) {
	    Integer offset = null;

	    SZMail mail = envelope.mail();
	    if (mail != null) {
		try {
		    Message message = mail.message();
		    if (message == null) throw new IllegalStateException("SZTimeZone.offsetForEnvelope: null message.");
		    // Only the first Date value is used; a missing header yields a null offset rather than
		    // an exception.
		    String[] dates = message.getHeader("Date");
		    if ((dates != null) && (dates.length > 0)) {
			SZDate creationDate = envelope.creationDate();
			// Whether the envelope's creation date falls in daylight time decides below whether
			// that calendar's DST savings are added to the parsed zone.
			Boolean inDaylight = (Boolean)SZKeyValue.valueForKeyPath(creationDate, "calendar.inDaylightTime");
			String date = dates[0];
			Parser parser = new Parser(date.toCharArray());
			int minutes = 0;
			Integer dstSavings = null;

			// DSTSavings is in milliseconds, e.g. 3600000, which the addition after the zone parse
			// turns into 60 minutes.
			if (inDaylight.booleanValue()) dstSavings = (Integer)SZKeyValue.valueForKeyPath(creationDate, "calendar.timeZone.DSTSavings");
			try {
			    // Walks an RFC 822 style date such as "Tue, 5 Mar 2002 10:30:00 -0500": skip the
			    // weekday to the first digit, then read day, month, year, hour, minute and an
			    // optional second. Day, month and year may also be joined by hyphens, as in
			    // "5-Mar-2002".
			    parser.skipUntilNumber();
			    parser.parseNumber();
			    if (!parser.skipIfChar('-')) parser.skipWhiteSpace();
			    parser.parseMonth();
			    if (!parser.skipIfChar('-')) parser.skipWhiteSpace();
			    parser.parseNumber();
			    parser.skipWhiteSpace();
			    parser.parseNumber();
			    parser.skipChar(':');
			    parser.parseNumber();
			    if (parser.skipIfChar(':')) {
				parser.parseNumber();
			    };
			    try {
				// A missing or unknown zone is only logged here and leaves minutes at 0, so the
				// header still yields an offset: UTC plus any DST savings.
				parser.skipWhiteSpace();
				minutes = parser.parseTimeZone();
			    } catch (ParseException e) {
				SZLog.debug(e);
			    }
			    // Example: "-0500" parses to 300; with a one-hour DSTSavings the stored offset
			    // becomes 300 + 3600000 / 1000 / 60 = 360.
			    if (dstSavings != null) minutes += dstSavings.intValue() / 1000 / 60;
			    offset = new Integer(minutes);
			} catch (Exception e) {
			    SZLog.debug(e);
			}
		    }
		} catch (Exception e) {
		    throw new RuntimeException("SZTimeZone.offsetForEnvelope: " + e);
		}
	    } else throw new IllegalStateException("SZTimeZone.offsetForEnvelope: null mail.");

	    return offset;
	} else throw new IllegalArgumentException("SZTimeZone.offsetForEnvelope: null envelope.");
    }

    /**
     * Package-private factory; returns null instead of an instance when offsetForEnvelope finds no
     * usable Date header.
     */
    static SZTimeZone timeZoneWithEnvelope(SZEnvelope envelope) {
	if (envelope != null) {
	    SZTimeZone timeZone = null;

	    Integer offset = offsetForEnvelope(envelope);
	    if (offset != null) {
		timeZone = new SZTimeZone();
		timeZone.setOffset(offset);
	    }
    
	    return timeZone;
	} else throw new IllegalArgumentException("SZTimeZone.timeZoneWithEnvelope: null envelope.");
    }

    // accessors
    private Integer offset() {
	return _offset;
    }

    private void setOffset(Integer offset) {
	_offset = offset;
    }
    
    // instance methods
    private String[] ids() {
        // Converts minutes west into the milliseconds-east raw offset getAvailableIDs expects: a
        // stored -120 becomes 0 - (-120) * 60000 = 7200000, i.e. UTC+2. Raw offsets ignore
        // daylight time, so only zones whose standard offset matches are listed.
        return TimeZone.getAvailableIDs(0 - offset().intValue() * 1000 * 60);
    }
    
    /**
     * When several zones share the offset, picks the shortest ID, keeping the earliest of equal
     * length because the comparison is strict; returns null when no ID has that raw offset.
     */
    private TimeZone timeZone() {
        TimeZone timeZone = null;
        String[] ids = ids();
        if ((ids != null) && (ids.length > 0)) {
            int count = ids.length;
    	    String id = null;
    	    String shortest = null;
    	    for (int x = 0; x < count; ++x) {
    	        id = ids[x];
        	if ((shortest == null) || (shortest.length() > id.length())) shortest = id;
            }
            if (shortest != null) timeZone = TimeZone.getTimeZone(shortest);
        }
        return timeZone;
    }

    /**
     * Display name, in the default locale, of the zone chosen by timeZone(), or an empty string
     * when none matches.
     */
    public String name() {
	String name = "";
	
	TimeZone timeZone = timeZone();
	if (timeZone != null) name = timeZone.getDisplayName();

	return name;
    }

    /**
     * Looks for a zone with the stored offset whose name contains value: first as a
     * case-insensitive substring of the ID (e.g. "paris" in "Europe/Paris"), then of the US
     * English display name. The name returned is in the default locale; null when value has fewer
     * than three characters or nothing matches.
     */
    private String nameWithValue(String value) {
	String name = null;
        
	if ((value != null) && (value.length() > 2)) {
	    String[] ids = ids();
	    if ((ids != null) && (ids.length > 0)) {
		// The length test above runs before this trim, so surrounding spaces count toward it.
		value = value.toLowerCase().trim();

		String id = null;
		TimeZone timeZone = null;
		String displayName = null;

		int count = ids.length;
		for (int x = 0; x < count; ++x) {
		    id = ids[x];
		    if (id.toLowerCase().indexOf(value) >= 0) {
			timeZone = TimeZone.getTimeZone(id);
			name = timeZone.getDisplayName();
			break;
		    }
		}
		// Runs only when no ID matched, so display names also catch zones whose ID lacks the
		// searched word.
		if (name == null) {
		    for (int x = 0; x < count; ++x) {
			timeZone = TimeZone.getTimeZone(ids[x]);
			displayName = timeZone.getDisplayName(Locale.US);
			if (displayName.toLowerCase().indexOf(value) >= 0) {
			    name = timeZone.getDisplayName();
			    break;
			}
		    }
		}
	    }
	}

	return name;
    }

    /**
     * Tries each ", "-separated part of the location's description in turn, e.g. "Paris, France"
     * tries "Paris" then "France", and returns the first matching zone name. Falls back to name()
     * when nothing matches or location is null.
     */
    public String nameForLocation(SZLocation location) {
	String name = null;

	if (location != null) {
	    String description = location.altDescription();
	    if (description != null) {
		Collection components = SZString.componentsSeparatedByString(description, ", ");
		if (components != null) {
		    Iterator i = components.iterator();
		    while (i.hasNext()) {
			name = nameWithValue((String)i.next());
			if (name != null) break;
		    }
		}
	    }
	}

	if (name == null) name = name();

	return name;
    }

    /**
     * Whole hours from the default zone to this one, using raw offsets only, so daylight time is
     * ignored. Integer division truncates toward zero: UTC+5:30 against a UTC default gives
     * 19800000 / 3600000 = 5. Returns 0 when no zone matches.
     */
    public int difference() {
	int hours = 0;

	TimeZone timeZone = timeZone();
	if (timeZone != null) {
	    int defaultOffset = TimeZone.getDefault().getRawOffset();
	    int offset = timeZone.getRawOffset();
	    hours = ((offset - defaultOffset) / 3600000);
	}

	return hours;
    }

    // Comparable interface
    public String toString() {
	return name();
    }

    /**
     * Orders by the stored minutes-west value, so zones further west sort later; a null or
     * non-SZTimeZone argument throws IllegalArgumentException.
     */
    public int compareTo(Object object) {
	int result = 0;

	if (object != null) {
	    if (object instanceof SZTimeZone) {
		SZTimeZone timeZone = (SZTimeZone)object;
		result = offset().compareTo(timeZone.offset());
	    } else throw new IllegalArgumentException("SZTimeZone.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'.");
	} else throw new IllegalArgumentException("SZTimeZone.compareTo: null object.");

	return result;
    }

    public boolean equals(Object object) {
	// Compares offsets through String.valueOf, so two null offsets are equal; hashCode hashes the
	// same string to stay consistent with this.
	return (object instanceof SZTimeZone) && String.valueOf(offset()).equals(String.valueOf(((SZTimeZone)object).offset()));
    }

    public int hashCode() {
	return String.valueOf(offset()).hashCode();
    }
    
    // inner classes
    private static final class Parser {
        /**
         * Read cursor into orig shared by all parse methods; each call starts where the previous
         * one stopped.
         */
        int index;
        char[] orig;
        
        // constructors
        public Parser(char[] orig) {
            this.orig = orig;
        }
        
        // instance methods 
        public void skipUntilNumber() throws ParseException {
            try {
    	        while (true) {
    	    	    switch (orig[index]) {
    	    	    default:
    	    		++index;
    	    		break;
    	    	    case '0': case '1': case '2': case '3': case '4':
    	    	    case '5': case '6': case '7': case '8': case '9':
    	    		return;
    	    	    }
    	        }
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ParseException("No Number Found", index);
            }
        }
        
        /**
         * Skips spaces and tabs only, and stops quietly at end of input, unlike most methods here.
         */
        public void skipWhiteSpace() {
            int length = orig.length;
            while (index < length) {
                switch (orig[index]) {
                default:
                    return;
                case ' ': case '\t':
                    ++index;
                    break;
                }
            }
        }
        
        public int peekChar() throws ParseException {
            if (index < orig.length) return orig[index];
            throw new ParseException("No more characters", index);
        }
        
        public void skipChar(char c) throws ParseException { 
            if (index < orig.length) {
                if (orig[index] == c) ++index;
                else throw new ParseException("Wrong char", index);
            } else throw new ParseException("No more characters", index);
        }
        
        /**
         * Returns false and leaves the cursor in place when the next char differs, but throws at
         * end of input. A header ending right after the minutes therefore makes offsetForEnvelope
         * return null.
         */
        public boolean skipIfChar(char c) throws ParseException { 
            if (index < orig.length) {
                if (orig[index] == c) {
                    ++index;
                    return true;
                }
            } else throw new ParseException("No more characters", index);
            return false;
        }
        
        /**
         * Reads a run of decimal digits into an int: "2002 " gives 2002 and leaves the cursor on
         * the space. Throws if the first char is not a digit or no input is left, and returns at
         * end of input once digits were seen.
         */
        public int parseNumber() throws ParseException {
            int length = orig.length;
            boolean digitSeen = false;
            int result = 0;
            
            while (index < length) {
                switch (orig[index]) {
                default:
                    if (digitSeen) return result;
                    else throw new ParseException("No Number found", index);
                case '0':
                    result *= 10;
                    digitSeen = true;
                    break;
                case '1':
                    result = result * 10 + 1;
                    digitSeen = true;
                    break;
                case '2':
                    result = result * 10 + 2;
                    digitSeen = true;
                    break;
                case '3':
                    result = result * 10 + 3;
                    digitSeen = true;
                    break;
                case '4':
                    result = result * 10 + 4;
                    digitSeen = true;
                    break;
                case '5':
                    result = result * 10 + 5;
                    digitSeen = true;
                    break;
                case '6':
                    result = result * 10 + 6;
                    digitSeen = true;
                    break;
                case '7':
                    result = result * 10 + 7;
                    digitSeen = true;
                    break;
                case '8':
                    result = result * 10 + 8;
                    digitSeen = true;
                    break;
                case '9':
                    result = result * 10 + 9;
                    digitSeen = true;
                    break;
                }
                ++index;
            }
            
            if (digitSeen) return result;
            throw new ParseException("No Number found", index);
        }

        // characters are consumed only as far as the month still matches
        public int parseMonth() throws ParseException {
            // Returns the zero-based month, 0 for "Jan" through 11 for "Dec", matching three
            // letters case-insensitively; an unknown or truncated name throws ParseException,
            // array bounds errors included.
            try {
                char mon1 = orig[index++];
                char mon2;
                char mon3;
                
                int result;
                switch (mon1) {
                case 'j': case 'J':
                    mon2 = orig[index++];
                    if ((mon2 == 'a') || (mon2 == 'A')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'n') || (mon3 == 'N')) result = 0;
                        else throw new ParseException("Bad Month", index);
                    } else if ((mon2 == 'u') || (mon2 == 'U')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'n') || (mon3 == 'N')) result = 5;
                        else if ((mon3 == 'l') || (mon3 == 'L')) result = 6;
                        else throw new ParseException("Bad Month", index);
                    } else throw new ParseException("Bad Month", index);
                    break;
                case 'f': case 'F':
                    mon2 = orig[index++];
                    if ((mon2 == 'e') || (mon2 == 'E')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'b') || (mon3 == 'B')) result = 1;
                        else throw new ParseException("Bad Month", index);
                    } else throw new ParseException("Bad Month", index);
                    break;
                case 'm': case 'M':
                    mon2 = orig[index++];
                    if ((mon2 == 'a') || (mon2 == 'A')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'r') || (mon3 == 'R')) result = 2;
                        else if ((mon3 == 'y') || (mon3 == 'Y')) result = 4;
                        else throw new ParseException("Bad Month", index);
                    } else throw new ParseException("Bad Month", index);
                    break;
                case 'a': case 'A':
                    mon2 = orig[index++];
                    if ((mon2 == 'p') || (mon2 == 'P')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'r') || (mon3 == 'R')) result = 3;
                        else throw new ParseException("Bad Month", index);
                    } else if ((mon2 == 'u') || (mon2 == 'U')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'g') || (mon3 == 'G')) result = 7;
                        else throw new ParseException("Bad Month", index);
                    } else throw new ParseException("Bad Month", index);
                    break;
                case 's': case 'S':
                    mon2 = orig[index++];
                    if ((mon2 == 'e') || (mon2 == 'E')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'p') || (mon3 == 'P')) result = 8;
                        else throw new ParseException("Bad Month", index);
                    } else throw new ParseException("Bad Month", index);
                    break;
                case 'o': case 'O':
                    mon2 = orig[index++];
                    if ((mon2 == 'c') || (mon2 == 'C')) {
                        mon3 = orig[index++];
                        if ((mon3 == 't') || (mon3 == 'T')) result = 9;
                        else throw new ParseException("Bad Month", index);
                    } else throw new ParseException("Bad Month", index);
                    break;
                case 'n': case 'N':
                    mon2 = orig[index++];
                    if ((mon2 == 'o') || (mon2 == 'O')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'v') || (mon3 == 'V')) result = 10;
                        else throw new ParseException("Bad Month", index);
                    } else throw new ParseException("Bad Month", index);
                    break;
                case 'd': case 'D':
                    mon2 = orig[index++];
                    if ((mon2 == 'e') || (mon2 == 'E')) {
                        mon3 = orig[index++];
                        if ((mon3 == 'c') || (mon3 == 'C')) result = 11;
                        else throw new ParseException("Bad Month", index);
                    } else throw new ParseException("Bad Month", index);
                    break;
                default:
                    throw new ParseException("Bad Month", index);
                }
                
                return result;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ParseException("Bad Month", index);
            }
        }
        
        /**
         * The first char chooses the form: a sign means numeric "+hhmm" or "-hhmm", anything else
         * an abbreviation; throws at end of input.
         */
        public int parseTimeZone() throws ParseException {
            if (index < orig.length) {
                char c = orig[index];
                if ((c == '+') || (c == '-')) return parseNumericTimeZone();
                else return parseAlphaTimeZone();
            } else throw new ParseException("No more characters", index);
        }
        
        /**
         * Reads the sign, then hhmm as one number: "+0530" gives 530, split as 5 * 60 + 30 = 330.
         * A plus sign returns -330, because results are minutes west of UTC.
         */
        public int parseNumericTimeZone() throws ParseException {
            char c = orig[index++];
            boolean positive = false;
            if (c == '+') positive = true;
            else if (c == '-') positive = false;
            else throw new ParseException("Bad Numeric TimeZone", index);
            int offset = parseNumber();
            int result = (offset / 100) * 60 + (offset % 100);
            return (positive == true ? -result : result);
        }
        
        /**
         * Accepts GMT and UT as 0, and the North American abbreviations by first letter E, C, M or
         * P, as minutes west: 300, 360, 420, 480. For the last four, the following letter chooses
         * the standard or daylight value.
         */
        public int parseAlphaTimeZone () throws ParseException {
            boolean dst = false;
            int zoneOffset;
            
            try {
                char l = orig[index++];
                switch (l) {
                case 'g': case 'G':
                    char a = orig[index++];
                    // GMT needs all three letters checked, while the E, C, M and P cases consume
                    // nothing more here.
                    if (a != 'm' && a != 'M') throw new ParseException("Bad Alpha TimeZone", index);
                    char b = orig[index++];
                    if (b != 't' && b != 'T') throw new ParseException("Bad Alpha TimeZone", index);
                    zoneOffset = 0;
                    break;
                case 'c': case 'C':
                    zoneOffset = 360;
                    dst = true;
                    break;
                case 'm': case 'M':
                    zoneOffset = 420;
                    dst = true;
                    break;
                case 'p': case 'P':
                    zoneOffset = 480;
                    dst = true;
                    break;
                case 'e': case 'E':
                    zoneOffset = 300;
                    dst = true;
                    break;
                case 'u': case 'U':
                    char t = orig[index++];
                    if (t != 't' && t != 'T') throw new ParseException("Bad Alpha TimeZone", index);
                    zoneOffset = 0;
                    break;
                default:
                    throw new ParseException("Bad Alpha TimeZone", index);
                }
            
                // the standard/daylight suffix is read inside the same bounds guard
                if (dst) {
                    // S or D must be followed by T. Any other letter is consumed and the standard
                    // value kept. Examples: "PST" returns 480 and "PDT" returns 480 - 60 = 420.
                    char s = orig[index++];
                    if (s == 's' || s == 'S') {
                        char t = orig[index++];
                        if (t != 't' && t != 'T') throw new ParseException("Bad Alpha TimeZone", index);
                    } else if (s == 'd' || s == 'D') {
                        char t = orig[index++];
                        if (t != 't' && t != 'T') throw new ParseException("Bad Alpha TimeZone", index);
                        zoneOffset -= 60;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ParseException("Bad Alpha TimeZone", index);
            }
            
            return zoneOffset;
        }
        
        // methods
        int getIndex() { return index; }
    }
}
