/*
 * Extends MimeMessage without a mail session and changes how headers are read back. Content-Type
 * is answered from a cached ContentType that gains a charset parameter when the header has none,
 * using configured defaults (text/plain and US-ASCII unless SZConfiguration says otherwise). Other
 * header values containing characters above 127 are re-decoded with that charset.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class SZMessage extends MimeMessage {
    public static final String ContentTypeKey = "Content-Type";
    public static final String CharsetKey = "charset";
    /**
     * Configured fallbacks, read once when the class loads, used when the message has no
     * Content-Type or no charset parameter.
     */
    public static final String ContentType = SZConfiguration.get(SZMessage.class).get("contentType", "text/plain");
    public static final String CharacterSet = SZConfiguration.get(SZMessage.class).get("characterSet", "US-ASCII");

    private ContentType _contentType = null;

    public SZMessage() {
        super((Session) null);
    }

    public SZMessage(InputStream aStream) throws MessagingException {
        super((Session) null, aStream);
    }

    /**
     * Parsed once and cached, so header changes made after the first call are not seen. For
     * example, a header "text/html" without a charset becomes text/html with charset=US-ASCII
     * under the default. A malformed header makes the ContentType constructor throw its parse
     * exception.
     */
    public ContentType contentType() throws MessagingException {
        if (_contentType == null) {
            String aContentType = super.getHeader(ContentTypeKey, null);
            if (aContentType == null)
                aContentType = ContentType;
            if (aContentType != null)
                _contentType = new ContentType(aContentType);
            if (_contentType != null) {
                String aValue = _contentType.getParameter(CharsetKey);
                if (aValue == null)
                    _contentType.setParameter(CharsetKey, CharacterSet);
            }
        }
        return _contentType;
    }

    /**
     * Falls back to the configured default when no ContentType could be built.
     */
    public String characterSet() throws MessagingException {
        String result = null;
        ContentType aContentType = contentType();
        if (aContentType != null)
            result = aContentType.getParameter(CharsetKey);
        if (result == null)
            result = CharacterSet;
        return result;
    }

    /**
     * Null counts as ASCII, so decodeValue passes null through unchanged.
     */
    private boolean isAscii(String aValue) {
        if (aValue != null) {
            int aLength = aValue.length();
            for (int i = 0; i < aLength; i++) {
                if (aValue.charAt(i) > 127)
                    return false;
            }
        }
        return true;
    }

    // Takes each char as a raw byte so the value can be decoded again with the message charset.
    private byte[] bytesWithValue(String aValue) {
        byte result[] = null;
        if (aValue != null) {
            char aChars[] = aValue.toCharArray();
            int aLength = aChars.length;
            result = new byte[aLength];
            for (int i = 0; i < aLength; i++)
                result[i] = (byte) aChars[i];
        }
        return result;
    }

    /**
     * Header text read from raw bytes can hold one char per byte. UTF-8 "é" arrives as the two
     * chars 0xC3 0xA9; bytesWithValue turns them back into bytes C3 A9, and decoding as UTF-8
     * gives "é". Pure ASCII values skip this step. Any failure, such as an unknown charset name,
     * is logged and the value is returned as it was.
     */
    private String decodeValue(String aValue) throws MessagingException {
        String result = aValue;
        if (aValue != null && !isAscii(aValue))
            try {
                // MimeUtility.javaCharset maps a MIME charset name to the Java charset name that
                // the String constructor accepts.
                String anEncoding = MimeUtility.javaCharset(characterSet());
                byte aBytes[] = bytesWithValue(aValue);
                result = new String(aBytes, anEncoding);
            } catch (Exception anException) {
                SZLog.warning(anException);
            }
        return result;
    }

    public String getContentType() throws MessagingException {
        return contentType().toString();
    }

    /**
     * Content-Type is matched case-insensitively and answered from contentType(), so callers see
     * the added charset. Other values are decoded in place in the array that super returns.
     */
    public String[] getHeader(String aName) throws MessagingException {
        if (ContentTypeKey.equalsIgnoreCase(aName))
            return new String[]{contentType().toString()};
        String[] result = super.getHeader(aName);
        if (result != null && result.length > 0) {
            int aLength = result.length;
            for (int i = 0; i < aLength; i++)
                result[i] = decodeValue(result[i]);
        }
        return result;
    }

    /**
     * Same Content-Type rule as the array form; a missing header stays null through decodeValue.
     */
    public String getHeader(String aName, String aDelimiter) throws MessagingException {
        if (ContentTypeKey.equalsIgnoreCase(aName))
            return contentType().toString();
        String result = decodeValue(super.getHeader(aName, aDelimiter));
        return result;
    }
}
