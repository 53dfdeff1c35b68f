/*
 * Records one MIME part of a stored message as a persisted document, holding its headers, a shared
 * SZContentType, its size, a CRC32 checksum and an MD5 digest. documentWithPartAndParentInStore
 * creates the instance, links the parent, copies metadata from the SZPart in initWithPart, and
 * saves. The checksum and digest then stream the part's bytes, which content and inputStream fetch
 * again through SZPart.retrievePartForDocument. Documents form a tree through parentDocument: a
 * child takes its parent's creation date and sent date, and depth counts the ancestors. Checksum
 * and digest are computed once and then cached under their keys.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class SZDocument extends SZObject implements Comparable {

    /**
     * Algorithm name passed to MessageDigest.getInstance; MD5 yields a 16-byte digest.
     */
    static final String MessageDigestName = "MD5";

    protected static final String ContentTypeHeaderKey = "contentTypeHeader";
    protected static final String ContentTypeKey = "contentType";
    protected static final String DescriptionKey = "description";
    protected static final String DispositionKey = "disposition";
    protected static final String FileNameKey = "fileName";
    protected static final String ParentDocumentKey = "parentDocument";
    protected static final String SizeKey = "size";
    protected static final String SentDateKey = "sentDate";
    protected static final String ChecksumKey = "checksum";
    protected static final String DigestKey = "digest";
    protected static final String HeaderDigestKey = "headerDigest";

    private static final String[] Keys = {
        ContentTypeKey,
        FileNameKey,
        ParentDocumentKey,
        SentDateKey,
    };

    public static boolean hasTimeline() {
        return true;
    }

    /**
     * The parent's creation date becomes the new document's date, so a top-level document gets a
     * null date, which the store takes as now. The instance must exist in the store before
     * initWithPart, because setContentType needs store() and creationDate(). The parent is set first so its sent date is copied before
     * saving.
     */
    static SZDocument documentWithPartAndParentInStore(SZPart part, SZDocument parentDocument, SZStore store) {
        SZDocument result = null;
        if (part != null) {
            SZDate parentDate = null;
            if (parentDocument != null) {
                parentDate = parentDocument.creationDate();
            }
            if (store != null) {
                result = (SZDocument) SZObject.createInstanceOfClassInStore(SZDocument.class, store, parentDate);
                result.setParentDocument(parentDocument);
                result.initWithPart(part);
                result.saveChanges();
            } else {
                throw new IllegalArgumentException("SZDocument.documentWithPartAndParentInStore: null store.");
            }
        } else {
            throw new IllegalArgumentException("SZDocument.documentWithPartAndParentInStore: null part.");
        }
        return result;
    }

    /**
     * Copies the header values from the part, then computes the checksum and digest, which read
     * the content back through inputStream(). When checksum reads the stream, the byte total it
     * counts replaces the size set here from the part. Any failure in that step is only logged, so
     * the document is still saved.
     */
    protected void initWithPart(SZPart part) {
        setHeaderDigest(part.headerDigest());
        setContentTypeHeader(part.contentTypeHeader());
        setContentType(part.contentType());
        setDescription(part.description());
        setDisposition(part.disposition());
        setFileName(part.fileName());
        setSize(part.size());
        try {
            checksum();
            digest();
        } catch(Exception e) {
            SZLog.warning(e);
        }
    }

    protected byte[] headerDigest() {
        return (byte[]) valueForKey(HeaderDigestKey);
    }

    protected void setHeaderDigest(byte[] object) {
        takeValueForKey(object, HeaderDigestKey);
    }

    public String contentTypeHeader() {
        return (String) valueForKey(ContentTypeHeaderKey);
    }

    protected void setContentTypeHeader(String object) {
        takeValueForKey(object, ContentTypeHeaderKey);
    }

    public SZContentType contentType() {
        return (SZContentType) valueForKey(ContentTypeKey);
    }

    protected void setContentType(String object) {
        // A null type leaves the key unset, and contentType() then returns null. Otherwise the
        // string is normalized and resolved to the one shared SZContentType in this document's
        // store, which is created with this document's creation date if it is new.
        if (object != null) {
            SZContentType contentType = SZContentType.contentWithTypeAndDateInStore(object, creationDate(), store());
            takeValueForKey(contentType, ContentTypeKey);
        }
    }

    public String description() {
        return (String) valueForKey(DescriptionKey);
    }

    protected void setDescription(String object) {
        takeValueForKey(object, DescriptionKey);
    }

    public String disposition() {
        return (String) valueForKey(DispositionKey);
    }

    protected void setDisposition(String object) {
        takeValueForKey(object, DispositionKey);
    }

    public String fileName() {
        String result = (String) valueForKey(FileNameKey);
        // An absent or empty name reads as "Unknown", and toString and compareTo use that value
        // too.
        if ((result == null) || (result.length() == 0)) {
            result = "Unknown";
        }
        return result;
    }

    protected void setFileName(String object) {
        takeValueForKey(object, FileNameKey);
    }

    public Number size() {
        return (Number) valueForKey(SizeKey);
    }

    protected void setSize(Number object) {
        takeValueForKey(object, SizeKey);
    }

    public SZDocument parentDocument() {
        return (SZDocument) valueForKey(ParentDocumentKey);
    }

    /**
     * The parent's sent date is copied at the moment the parent is set, not read later, so a later
     * change to the parent's sent date is not followed. A null parent leaves the current sent date
     * as it was.
     */
    public void setParentDocument(SZDocument value) {
        takeValueForKey(value, ParentDocumentKey);
        if (value != null) {
            setSentDate(value.sentDate());
        }
    }

    public SZDate sentDate() {
        return (SZDate) valueForKey(SentDateKey);
    }

    protected void setSentDate(SZDate object) {
        takeValueForKey(object, SentDateKey);
    }

    // Methods

    public String toString() {
        return fileName();
    }

    /**
     * Returns null both when no part is found for this document and when retrieval or reading
     * fails; a failure is only logged.
     */
    public Object content() {
        Object result = null;
        try {
            SZPart part = SZPart.retrievePartForDocument(this);
            if (part != null) {
                result = part.content();
            }
        } catch (Exception exception) {
            SZLog.warning(exception);
        }
        return result;
    }

    public InputStream inputStream() {
        InputStream result = null;
        try {
            SZPart part = SZPart.retrievePartForDocument(this);
            if (part != null) {
                result = part.inputStream();
            }
        } catch(Exception exception) {
            SZLog.warning(exception);
        }
        return result;
    }

    public Number checksum() {
        Number result = (Number) valueForKey(ChecksumKey);
        // The value is computed only when nothing is cached. The bytes are read in 8192-byte
        // blocks, so a 20000-byte part takes reads of 8192, 8192 and 3616, and stores a size of
        // 20000 alongside the CRC32 value.
        if (result == null) {
            Long nullChecksumValue = new Long(0);
            Checksum checksum = new CRC32();
            // If inputStream() yields null or reading fails, the exception is logged and result
            // stays null. The 0 marker is then stored, so the failure is cached and not retried.
            try (InputStream inputStream = new BufferedInputStream(inputStream())) {
                byte[] bytes = new byte[8192];
                int bufferCount;
                int totalCount = 0;
                while((bufferCount = inputStream.read(bytes)) > 0) {
                    checksum.update(bytes, 0, bufferCount);
                    totalCount += bufferCount;
                }
                result = new Long(checksum.getValue());
                setSize(new Integer(totalCount));
            } catch(Exception exception) {
                SZLog.warning(exception);
            }
            if (result == null) {
                result = nullChecksumValue;
            }
            takeValueForKey(result, ChecksumKey);
        }
        // The 0 marker reads as null, whether just stored or cached.
        if (result.longValue() == 0) {
            result = null;
        }
        return result;
    }

    public byte[] digest() {
        byte[] result = (byte[]) valueForKey(DigestKey);
        // Unlike checksum, a failed computation stores null, so the digest is attempted again on
        // the next call.
        if (result == null) {
            try (InputStream inputStream = new BufferedInputStream(inputStream())) {
                MessageDigest messageDigest = MessageDigest.getInstance(MessageDigestName);
                byte[] bytes = new byte[4096];
                int bufferCount;
                while((bufferCount = inputStream.read(bytes)) > 0) {
                    messageDigest.update(bytes, 0, bufferCount);
                }
                result = messageDigest.digest();
            } catch(Exception exception) {
                SZLog.warning(exception);
            }
            takeValueForKey(result, DigestKey);
        }
        return result;
    }

    /**
     * Counts ancestors by following parentDocument links: a top-level document gives 0, its child
     * gives 1 and a grandchild gives 2.
     */
    int depth() {
        int result = 0;
        SZDocument parentDocument = parentDocument();
        while(parentDocument != null) {
            result += 1;
            parentDocument = parentDocument.parentDocument();
        }
        return result;
    }

    /**
     * Orders by file name ignoring case, then by content type, then by creation date reversed. For
     * example, of two documents named "a.pdf" with the same type, the newer one comes first. A
     * null argument or another class throws IllegalArgumentException.
     */
    public int compareTo(Object object) {
        int result = 0;
        if (object != null) {
            if (object instanceof SZDocument) {
                SZDocument otherDocument = (SZDocument) object;
                result = fileName().compareToIgnoreCase(otherDocument.fileName());
                if (result == 0) {
                    SZContentType contentType = contentType();
                    SZContentType otherContentType = otherDocument.contentType();
                    result = contentType.compareTo(otherContentType);
                    if (result == 0) {
                        SZDate itemDate = creationDate(), otherItemDate = otherDocument.creationDate();
                        result = 0 - itemDate.compareTo(otherItemDate);
                    }
                }
            } else {
                String typeName = object.getClass().getName();
                String myTypeName = getClass().getName();
                String message = "SZDocument.compareTo: '" + typeName + "' not instance of '" + myTypeName + "'.";
                throw new IllegalArgumentException(message);
            }
        } else {
            throw new IllegalArgumentException("SZDocument.compareTo: null object.");
        }
        return result;
    }

}
