/*
 * Maps MIME content-type strings to shared persisted SZContentType objects, one per normalized
 * type. A raw header value is normalized by typeForValue, then contentWithTypeAndDateInStore looks
 * it up in the store by the type key and creates and saves an object only when none exists. The
 * static queries read that same key back: primaryTypes gathers the distinct major types and
 * contentsWithPrimaryType matches stored types by prefix. Instances print and sort by their type
 * string.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.mail.internet.ContentType;

/** A content type. */
public final class SZContentType extends SZObject implements Comparable {

    private static final String TypeKey = "type";
    private static final String Separator = "/";

    private static final String[] UniqueKeys = {TypeKey};
    private static final String[] Keys = {TypeKey};

    /**
     * Lowercases the value and reparses it with the JavaMail ContentType parser, rebuilding only
     * primary/sub so any parameters are dropped: "Text/HTML; charset=UTF-8" gives "text/html". If
     * parsing throws, the lowercased input is returned as is after logging, so a malformed value
     * still gets a consistent key. A null value throws IllegalArgumentException.
     */
    private static String typeForValue(String value) {
        String result = null;
        if (value != null) {
            value = value.toLowerCase();
            result = value;
            try {
                ContentType contentType = new ContentType(value);
                String primaryType = contentType.getPrimaryType(); //! check for null
                String subType = contentType.getSubType();
                StringBuffer stringBuffer = new StringBuffer(primaryType);
                if (subType != null) {
                    stringBuffer.append(Separator);
                    stringBuffer.append(subType);
                }
                result = stringBuffer.toString().toLowerCase();
            } catch (Exception exception) {
                SZLog.debug(exception);
                SZLog.debug(value);
            }
        } else {
            throw new IllegalArgumentException("SZContentType.typeForValue: null value.");
        }
        return result;
    }

    static SZContentType contentWithTypeAndDateInStore(String contentType, SZDate date, SZStore store) {
        SZContentType result = null;
        if (contentType != null) {
            if (store != null) {
                // Holding the store's monitor makes the lookup and the creation one step for
                // callers that lock the same store, so two threads storing the same type do not
                // both miss and create two objects.
                synchronized(store) {
                    String value = typeForValue(contentType);
                    SZQualifier.KeyValue keyValue = new SZQualifier.KeyValue(TypeKey, "equal", value);
                    SZSpecification specification = new SZSpecification(SZContentType.class, keyValue);
                    result = (SZContentType) store.objectWithSpecification(specification);
                    // Only a miss creates a new object, dated with the given date and saved at
                    // once so that later lookups find it.
                    if (result == null) {
                        result = (SZContentType) SZObject.createInstanceOfClassInStore(SZContentType.class, store, date);
                        result.setType(value);
                        result.saveChanges();
                        String description = "creating '" + value + "'.";
                        SZLog.info(description);
                    }
                }
            } else {
                throw new IllegalArgumentException("SZContentType.contentWithTypeInStore: null store.");
            }
        } else {
            throw new IllegalArgumentException("SZContentType.contentWithTypeInStore: null type.");
        }
        return result;
    }

    /**
     * Collects the part before the slash of every stored content type into a HashSet, so
     * text/plain and text/html yield a single "text". The result is empty, not null, when the
     * store holds none.
     */
    public static Collection primaryTypes(SZStore store) {
        Collection result = null;
        if (store != null) {
            result = new HashSet();
            Collection contentTypes = SZTimeline.objectsOfClassInStore(SZContentType.class, store);
            if (contentTypes != null) {
                Iterator iterator = contentTypes.iterator();
                while ( iterator.hasNext() ) {
                    SZContentType contentType = (SZContentType) iterator.next();
                    result.add(contentType.primaryType());
                }
            }
        } else {
            throw new IllegalArgumentException("SZContentType.primaryTypes: null store.");
        }
        return result;
    }

    public static Collection contentsWithPrimaryType(SZStore store, String primaryType) {
        Collection result = null;
        if (store != null) {
            String wildcard = "*";
            // Builds a like pattern such as "image*" against the stored type key, with the
            // wildcard placed directly after the primary type.
            String string = primaryType + wildcard;
            SZQualifier.KeyValue keyValue = new SZQualifier.KeyValue(TypeKey, "like", string);
            result = store.objectsWithSpecification(new SZSpecification(SZContentType.class, keyValue));
        } else {
            throw new IllegalArgumentException("SZContentType.contentsWithPrimaryType: null store.");
        }
        return result;
    }

    /**
     * Falls back to "text/plain" when no type was stored, so primaryType and compareTo always get
     * a non-null string.
     */
    public String type() {
        String result = (String) valueForKey(TypeKey);
        if (result == null) {
            result = "text/plain";
        }
        return result;
    }

    private void setType(String type) {
        takeValueForKey(type, TypeKey);
    }

    public String primaryType() {
        String type = type();
        String result = type;
        // Only a separator after the first character splits the value: "image/png" gives "image",
        // while a value with no slash, or one starting with a slash, is returned whole.
        int separatorIndex = type.indexOf(Separator);
        if (separatorIndex > 0) {
            result = type.substring(0, separatorIndex);
        }
        return result;
    }

    public String toString() {
        return type();
    }

    /**
     * Orders by the type string using case-sensitive String ordering. Stored types are lowercased
     * by typeForValue, so case seldom decides the order. A null argument or another class throws
     * IllegalArgumentException.
     */
    public int compareTo(Object object) {
        int result = 0;
        if (object != null) {
            if (object instanceof SZContentType) {
                String type = type();
                String otherType = ((SZContentType) object).type();
                result = type.compareTo(otherType);
            } else {
                String typeName = object.getClass().getName();
                String myTypeName = getClass().getName();
                String message = "SZContentType.compareTo: '" + typeName + "' not instance of '" + myTypeName + "'.";
                throw new IllegalArgumentException(message);
            }
        } else {
            throw new IllegalArgumentException("SZContentType.compareTo: null object.");
        }
        return result;
    }

}
