/*
 * Wraps a JavaMail MimePart and reads its headers, decoded content, size, file name, charset and
 * checksum; most instance accessors log failures and return null, or 0 for the checksum. Static
 * helpers split a multipart/alternative into wrapped parts, compute an MD5 digest over a part's
 * headers, and pick a file name from RFC 2231 parameters or the plain header. The nested Manager
 * finds the body part matching a document inside the message of the document's parent envelope. It
 * matches by that header digest, or else by Content-Type, file name and size, searching nested
 * multiparts depth first. RFC2231Coder percent-encodes values and decodes those of the form
 * charset'language'value.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * Representation of a Java Mail part
 */
public final class SZPart {

    /* Constants */
    private static final String MultipartAlternative = "multipart/alternative";
    
    /* Instance Variables */
    private transient MimePart _part = null;

    /**
     * Instances come only from partWithPart, which rejects a null part.
     */
    private SZPart() {
    }

    static SZPart partWithPart(MimePart aPart) {
        SZPart aResult = null;
        
        if (aPart != null) {
            aResult = new SZPart();
            aResult.setPart(aPart);
        } else {
            throw new IllegalArgumentException("SZPart.partWithPart: null part.");
        }
        
        return aResult;
    }
    
    /**
     * Delegates to the shared Manager, which requires the document's parent to be an envelope.
     */
    static SZPart retrievePartForDocument(SZDocument aDocument) throws MessagingException, IOException {
        return SZPart.Manager.defaultManager().retrievePartForDocument(aDocument);
    }
    
    /**
     * Returns the choices of a multipart/alternative part, wrapping each MimePart child in order;
     * text/plain followed by text/html gives two entries. Any other part, or an alternative with
     * no MimePart children, yields a one-element list wrapping the part itself. Any exception,
     * including a cast failure for a part that is not a MimePart, is logged and gives null.
     */
    static Collection alternatives(Part aPart) {
        Collection anArray = null;
        
        try {
            if (aPart.isMimeType(MultipartAlternative)) {
                Object aContent = aPart.getContent();
                
                if (aContent instanceof Multipart) {
                    Multipart aMultipart = (Multipart) aContent;
                    
                    int aCount = aMultipart.getCount();
                    anArray = new ArrayList(aCount);
                    
                    for (int i = 0; i < aCount; i++) {
                        BodyPart aBodyPart = aMultipart.getBodyPart(i);
                        
                        if (aBodyPart instanceof MimePart) {
                            SZPart aSZPart = partWithPart((MimePart) aBodyPart);
                        
                            anArray.add(aSZPart);
                        }
                    }                    

                    if (anArray.isEmpty()) {
                        anArray = null;
                    }
                }
            }

            if (anArray == null) {
                anArray = new ArrayList();
            
                SZPart aSZPart = partWithPart((MimePart) aPart);
                anArray.add(aSZPart);
            }            
        } catch (Exception anException) {
            SZLog.warning(anException);
            anArray = null;
        }
        
        return anArray;
    }
    
    /**
     * Hashes the headers with MD5 so a part can be recognized later without its body. Each header
     * with a non-empty name and value adds name, ": " and value, in header order with nothing
     * between headers, using the platform default charset. Content-Type: text/plain followed by
     * Content-ID: x therefore hashes "Content-Type: text/plainContent-ID: x". Returns null when no
     * header qualifies or on error; a null part throws.
     */
    static byte[] digestPart(Part aPart) {
        byte[] aResult = null;
        
        if (aPart != null) {
            try {            
                MessageDigest aDigest = MessageDigest.getInstance("MD5");
                byte[] aSeparator = ": ".getBytes();
                boolean aHasHeaders = false;
                             
                for (Enumeration anEnum = aPart.getAllHeaders(); anEnum.hasMoreElements();) {
                    Header aHeader = (Header) anEnum.nextElement();
                    String aName = aHeader.getName();
                    String aValue = aHeader.getValue();
                    
                    if ((aName != null) && (aName.length() > 0) && (aValue != null) && (aValue.length() > 0)) {                
                        aHasHeaders = true;
                        
                        aDigest.update(aName.getBytes());
                        aDigest.update(aSeparator);
                        aDigest.update(aValue.getBytes());          
                    }
                }                
                
                if (aHasHeaders == true) {
                    aResult = aDigest.digest();
                }   
            } catch (Exception anException) {
                SZLog.warning(anException);
            }
        } else {
            throw new IllegalArgumentException("SZPart.digestPart: null part.");
        }
        
        return aResult;
    }
    
    /**
     * Tries the RFC 2231 parameter filename* of Content-Disposition first, then name* of
     * Content-Type, and decodes a value it finds with RFC2231Coder. If decoding throws, the raw
     * value is kept. When neither parameter exists, or decode returns null because the value has
     * no apostrophe, getFileName is used and its RFC 2047 encoded words are decoded by
     * MimeUtility.decodeText. Header parse errors are logged and fall through to that fallback.
     */
    public static String fileNameWithPart(MimePart aPart) throws MessagingException {
        String aResult = null;        
        
        if (aPart != null) {
            try {                    // Get 'filename*' from disposition
                String aDisposition = aPart.getHeader("Content-Disposition", null);
                
                if (aDisposition != null) {
                    ContentDisposition aContentDisposition = new ContentDisposition(aDisposition);
                
                    aResult = aContentDisposition.getParameter("filename*");
                }    // Get 'name*' from type
                
                if (aResult == null) {
                    String aType = aPart.getHeader("Content-Type", null);
      
                    if (aType != null) {
                        ContentType aContentType = new ContentType(aType);
                            
                        aResult = aContentType.getParameter("name*");                    
                    }
                }
                
                if (aResult != null) {
                    try {                        
                        aResult = RFC2231Coder.decode(aResult);
                    } catch (Exception anException) {
                        SZLog.warning(anException);
                    }
                }
            } catch (Exception anException) {
                SZLog.warning(anException);
            }    
            
            if (aResult == null) {
                aResult = aPart.getFileName();
                
                if (aResult != null) {
                    try {
                        aResult = MimeUtility.decodeText(aResult);
                    } catch (Exception anException) {
                        SZLog.warning(anException);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("SZPart.fileNameWithPart: null part.");
        }
        
        return aResult;
    }
        
    /**
     * Maps the Content-Type charset parameter to a Java charset name, or uses
     * SZMessage.CharacterSet when the header or parameter is missing. A malformed header throws
     * ParseException, a MessagingException, to the caller; a null part throws
     * IllegalArgumentException.
     */
    public static String encodingWithPart(MimePart aPart) throws MessagingException {
        String aResult = null;
        
        if (aPart != null) {
            String anHeader = aPart.getHeader("Content-Type", null);
            
            SZLog.debug(new StringBuffer().append("anHeader: ").append(anHeader).toString());
            
            if (anHeader != null) {
                ContentType aContentType = new ContentType(anHeader);
                
                String aValue = aContentType.getParameter("charset");
                
                SZLog.debug(new StringBuffer().append("aValue: ").append(aValue).toString());
                
                if (aValue != null) {
                    aResult = MimeUtility.javaCharset(aValue);
                }                
            }
                
            if (aResult == null) {            
                aResult = MimeUtility.javaCharset(SZMessage.CharacterSet);
            }            
        } else {
            throw new IllegalArgumentException("SZPart.encodingWithPart: null part.");
        }
        
        return aResult;
    }
    
    /* Accessors */    

    public MimePart part() {
        return _part;
    }

    private void setPart(MimePart aValue) {
        _part = aValue;
    }
    
    public String toString() {
        return contentType();
    }
    
    /**
     * Returns the raw Content-Type header, with several headers joined by ";", or null. Manager
     * fetches body-part headers with the same delimiter, so both sides of its comparison take the
     * same form.
     */
    String contentTypeHeader() {
        String aResult = null;    
        MimePart aPart = part();    
    
        /* Content-Type Header */        
        try {                                             
            aResult = aPart.getHeader("Content-Type", ";");
        } catch (Exception anException) {
            SZLog.debug(anException);
        }
        
        return aResult;
    }

    /**
     * Asks the part for its type through getContentType rather than reading the raw header; errors
     * are logged at debug level and give null.
     */
    public String contentType() {
        String aResult = null;    
        MimePart aPart = part();    
    
        try {                                              
            aResult = aPart.getContentType();
        } catch (Exception anException) {
            SZLog.debug(anException);
        }
        
        return aResult;
    }

    /**
     * Null when the type is missing or does not parse.
     */
    public ContentType type() {
        ContentType aResult = null;
        String aValue = contentType();
        
        if (aValue != null) {
            try {
                aResult = new ContentType(aValue);
            } catch (Exception anException) {
                SZLog.warning(anException);
            }
        }
        
        return aResult;
    }
    
    /**
     * Decodes RFC 2047 encoded words in the Content-Description; if decoding fails, the undecoded
     * text is returned.
     */
    String description() {
        String aResult = null;    
        MimePart aPart = part();    
    
        try {                                             
            aResult = aPart.getDescription();
            
            if (aResult != null) {
                try {
                    aResult = MimeUtility.decodeText(aResult);
                } catch (Exception anException) {
                    SZLog.debug(anException);                
                }
            }
        } catch (Exception anException) {
            SZLog.debug(anException);
        }
        
        return aResult;
    }

    String disposition() {
        String aResult = null;    
        MimePart aPart = part();    
    
        try {                             
            aResult = aPart.getDisposition();
        } catch (Exception anException) {
            SZLog.debug(anException);
        }
        
        return aResult;
    }

    /**
     * Turns any exception from fileNameWithPart into a debug log and null.
     */
    String fileName() {
        String aResult = null;    
        MimePart aPart = part();    
    
        try {                 
            aResult = fileNameWithPart(aPart);
        } catch (Exception anException) {
            SZLog.debug(anException);
        }
        
        return aResult;
    }
    
    /**
     * Boxes getSize, which JavaMail reports as -1 when the size cannot be determined; null only on
     * error.
     */
    Number size() {
        Number aResult = null;    
        MimePart aPart = part();    
    
        try {                 
        	int aValue = aPart.getSize();
            aResult = new Integer(aValue);
        } catch (Exception anException) {
            SZLog.debug(anException);
        }
        
        return aResult;
    }

    /**
     * getInputStream removes the transfer encoding; the caller owns the stream and must close it.
     */
    public InputStream inputStream() {
        InputStream aResult = null;    
    
        try {           
            MimePart aPart = part();       
            aResult = aPart.getInputStream();
        } catch (Exception anException) {
            SZLog.warning(anException);
        }
        
        return aResult;
    }

    /**
     * Returns the object JavaMail builds for the part, such as a String for text types or a
     * Multipart; null on error.
     */
    public Object content() {
        Object aResult = null;    
    
        try {           
            MimePart aPart = part();       
            aResult = aPart.getContent();
        } catch (Exception anException) {
            SZLog.warning(anException);
        }
        
        return aResult;
    }
    
    /**
     * Uses the content directly when JavaMail already gives a String. Otherwise it reads the
     * decoded stream in 8192-character chunks through a reader using the platform default charset,
     * then closes the stream. Any failure, including a null stream, is logged and gives null.
     */
    public String contentAsString() {
        String aResult = null;    
    
        try {
            Object aValue = content();
        
            if (aValue instanceof String) {
                aResult = (String) aValue;
            } else {
                try (InputStream aStream = inputStream()) {
                    InputStreamReader aReader = new InputStreamReader(aStream);
                    StringWriter aWriter = new StringWriter();
                    char[] aBuffer = new char[8192];
                    int aLength = 0;
                    
                    while ((aLength = aReader.read(aBuffer)) > 0) {
                        aWriter.write(aBuffer, 0, aLength);
                    }
                    aResult = aWriter.toString();        
                }
            }
        } catch (Exception anException) {
            SZLog.warning(anException);
        }
        
        return aResult;
    }
        
    /**
     * Computes the digest the way digestPart does; the IllegalArgumentException for a null part is
     * caught and gives null.
     */
    byte[] headerDigest() {
        byte[] aResult = null;    
    
        try {
            MimePart aPart = part();  
            aResult = digestPart(aPart);
        } catch (Exception anException) {
            SZLog.warning(anException);
        }
        
        return aResult;
    }

    /**
     * Computes CRC-32 over every decoded content byte, fed one at a time from a buffered stream,
     * so the result lies between 0 and 2^32 - 1. A failure is logged and returns 0, the initial
     * value.
     */
    long checksum() {
        long aResult = 0;
        
        Checksum aChecksum = new CRC32();        
        MimePart aPart = part();
        try (InputStream aStream = new BufferedInputStream(aPart.getInputStream())) {
            for (int aValue = -1; (aValue = aStream.read()) != -1;) {
                aChecksum.update(aValue);                
            }
                      
            aResult = aChecksum.getValue();
        } catch (Exception anException) {
            SZLog.warning(anException);
        }

        return aResult;
    }
    
    /**
     * Holds no state and is reached through one shared instance.
     */
    private static final class Manager {
        private static final Manager DefaultManager = new Manager();
        
        private static Manager defaultManager() {
            return DefaultManager;
        }
        
        /**
         * A document without a parent gives null. A parent that is not an SZEnvelope, or message
         * content that is null, throws IllegalStateException. A multipart message is searched for
         * the matching body part, which may give null; any other message counts as a single part,
         * and the message itself is wrapped.
         */
        private SZPart retrievePartForDocument(SZDocument aDocument) throws MessagingException, IOException {
            SZPart aResult = null;
            
            if (aDocument != null) {
                SZDocument anEnvelope = aDocument.parentDocument();
                
                if (anEnvelope != null) {
                    if (anEnvelope instanceof SZEnvelope) {
                        MimeMessage aMessage = ((SZEnvelope) anEnvelope).mail().message();
                        Object aContent = aMessage.getContent();
            
                        if (aContent != null) {
                            if (aContent instanceof Multipart) {
                                MimePart aPart = partWithDocumentInMultipart(aDocument, (Multipart) aContent);
            
                                if (aPart != null) {
                                    aResult = SZPart.partWithPart(aPart);                                                
                                }
                            } else {
                                aResult = SZPart.partWithPart(aMessage);
                            }
                        } else {                    
                            throw new IllegalStateException(new StringBuffer().append("SZPart.Manager.retrievePartForDocument: '").append(anEnvelope.getClass().getName()).append("' not instance of '").append(SZEnvelope.class).append("'.").toString());
                        }
                    } else {
                        throw new IllegalStateException(new StringBuffer().append("SZPart.Manager.retrievePartForDocument: '").append(anEnvelope.getClass().getName()).append("' not instance of '").append(SZEnvelope.class).append("'.").toString());
                    }
                }
            } else {
                throw new IllegalArgumentException("SZPart.Manager.retrievePartForDocument: null document.");
            }
            
            return aResult;
        }
        
        static MimePart partWithDocumentInMultipart(SZDocument aDocument, Multipart aContent) throws MessagingException, IOException {
            MimePart aResult = null;
            
            if (aDocument != null) {
                if (aContent != null) {            
                    byte[] aHeaderDigest = aDocument.headerDigest();                
            
                    String aContentType = aDocument.contentTypeHeader();                    
                    String aFileName = aDocument.fileName();
                    Number aSize = aDocument.size();
            
                    int aCount = aContent.getCount();            
                    for (int i = 0; i < aCount; i++) {
                        MimePart aBodyPart = (MimePart) aContent.getBodyPart(i);
                        byte[] aBodyPartHeaderDigest = digestPart(aBodyPart);
                        
                        if ((aHeaderDigest != null) && (Arrays.equals(aHeaderDigest, aBodyPartHeaderDigest))) {
                            aResult = aBodyPart;
                        
                            break;
                        } else {
                            if (aHeaderDigest == null) {                   
                                String aPartContentType = aBodyPart.getHeader("Content-Type", ";");                          
                                
                                if ((aContentType != null) && (aContentType.equals(aPartContentType))) {
                                    String aPartFileName = aBodyPart.getFileName();
                                    
                                    if ((aFileName != null) && (aFileName.equals(aPartFileName))) {
                                        int aPartSize = aBodyPart.getSize();
                                        
                                        if ((aSize != null) && (aSize.intValue() == aPartSize)) {
                                            aResult = aBodyPart;
                            
                                            break;    
                                        }
                                    }
                                }
                            }
                        }
                    
                        if (aBodyPart.isMimeType("multipart/*")) {
                            Multipart aBodyPartContent = (Multipart) aBodyPart.getContent();            
                            MimePart aNestedPart = partWithDocumentInMultipart(aDocument, aBodyPartContent);
                        
                            if ((aNestedPart != null) && (aNestedPart instanceof MimePart)) {
                                aResult = aNestedPart;
                                
                                break;
                            }
                        }
                    }
                } else {
                    throw new IllegalArgumentException("SZPart.Manager.partWithDocumentInMultipart: null multi part.");
                }
            } else {
                throw new IllegalArgumentException("SZPart.Manager.partWithDocumentInMultipart: null document.");
            }
            
            return aResult;
        }        
    }
    
    /**
     * RFC2231Coder
     */
    public static class RFC2231Coder {   
        /* Constants */       
        /**
         * Characters written without percent-encoding (a-z, A-Z, 0-9)
         */        
        protected static final BitSet CharacterSet = new BitSet(256);
        
        // initialize character set
        static {
            // Only ASCII letters and digits are marked, so every other byte, including '.', '-'
            // and space, is percent-encoded.
            for (int i = 'a'; i <= 'z'; i++) {
                CharacterSet.set(i);
            }
    
            for (int i = 'A'; i <= 'Z'; i++) {
                CharacterSet.set(i);
            }
    
            for (int i = '0'; i <= '9'; i++) {
                CharacterSet.set(i);
            }
        }
        
        private RFC2231Coder() {
        }
    
        /**
         * Shifts each signed byte into 0..255 and keeps it if it is in the character set;
         * otherwise it writes '%' and two upper-case hex digits, so byte -61 becomes 195 and is
         * written "%C3". Null or empty input gives null.
         */
        private static final byte[] encodeBytes(byte[] aBytes) {
            byte[] aResult = null;
        
            if ((aBytes != null) && (aBytes.length > 0)) {
                int aLength = aBytes.length;
                
                ByteArrayOutputStream anOut = new ByteArrayOutputStream(aLength * 2);
            
                for (int i = 0; i < aLength; i++) {
                    int aBit = (int)aBytes[i];
            
                    if (aBit < 0) {
                        aBit += 256;
                    }
            
                    if (CharacterSet.get(aBit)) {
                        anOut.write(aBit); // The bit (character) is part of the character set (a-z,A-Z,0-9)
                    } else { // The bit (character) is not part of the character set (anything else)
                        char aHi = Character.toUpperCase(Character.forDigit((aBit >> 4) & 0xf, 16));
                        char aLo = Character.toUpperCase(Character.forDigit(aBit & 0xf, 16));
            
                        anOut.write('%');
                        anOut.write(aHi);
                        anOut.write(aLo);
                    }
                }
            
                aResult = anOut.toByteArray();
            }
        
            return aResult;
        }    
        
        /**
         * Builds charset''value with an empty language field; "a b" in UTF-8 gives "UTF-8''a%20b".
         * Null or empty input gives null, and an unknown charset throws
         * UnsupportedEncodingException.
         */
        public static String encode(String aString, String aCharset) throws UnsupportedEncodingException {
            String aResult = null;
            
            if ((aString != null) && (aString.length() > 0)) {
                byte[] aBytes = aString.getBytes(aCharset);
                
                byte[] anEncodedBytes = encodeBytes(aBytes);
                
                String aValue = new String(anEncodedBytes, "US-ASCII");
                
                StringBuffer aBuffer = new StringBuffer(aCharset);
                aBuffer.append("''");
                aBuffer.append(aValue);
                
                aResult = aBuffer.toString();
            }
        
            return aResult;
        }    
        
        /**
         * Encodes as UTF-8; an encoding failure is logged and gives null, as does null or empty
         * input.
         */
        public static String encode(String aString) {
            String aResult = null;

            if ((aString != null) && (aString.length() > 0)) {            
                try {
                    aResult = encode(aString, "UTF-8");
                } catch (Exception anException) {
                    SZLog.warning(anException);
                }
            }

            return aResult;
        }            
        
        /**
         * Each '%' consumes the next two bytes as hex digits forming one byte, and other bytes are
         * copied, so "caf%C3%A9" yields the bytes of "caf" followed by 0xC3 and 0xA9. Null or
         * empty input gives null.
         */
        private static final byte[] decodeBytes(byte[] aBytes) {
            byte[] aResult = null;
            
            if ((aBytes != null) && (aBytes.length > 0)) {
                int aLength = aBytes.length;            
                
                ByteArrayOutputStream anOut = new ByteArrayOutputStream(aLength);
            
                int i = 0;
            
                while (i < aLength) {
                    byte aByte = aBytes[i];
            
                    if (aByte == '%') {
                        int aDigitA = Character.digit((char) aBytes[++i], 16);
                        int aDigitB = Character.digit((char) aBytes[++i], 16);
            
                        char aC = (char) ((aDigitA << 4) + aDigitB);            
                        anOut.write(aC);
                    } else {
                        anOut.write(aByte);
                    }
                    
                    i++;
                }
                
                aResult = anOut.toByteArray();
            }
        
            return aResult;
        }
        
        /**
         * Takes the charset from before the first apostrophe, skips the language up to the second
         * apostrophe, and decodes the rest in that charset; "UTF-8'en'caf%C3%A9" gives "café".
         * Returns null when there is no apostrophe; an unknown charset throws
         * UnsupportedEncodingException.
         */
        public static String decode(String aString) throws UnsupportedEncodingException {
            String aResult = null;

            if ((aString != null) && (aString.length() > 0)) {
                int anIndex = aString.indexOf('\'');
            
                if (anIndex >= 0) {
                    String aCharset = aString.substring(0, anIndex);
                    
                    int aLanguageOffset = anIndex + 1;
                    int aValueOffset = aString.indexOf('\'', aLanguageOffset) + 1;
            
                    byte[] aBytes = aString.substring(aValueOffset, aString.length()).getBytes("US-ASCII");

                    byte[] aDecodedBytes = decodeBytes(aBytes);
            
                    aResult = new String(aDecodedBytes, aCharset);
                }
            }
        
            return aResult;
        }
    }
}
