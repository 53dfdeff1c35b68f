/*
 * Mailing-list records, one per list address, found or created from the list address of an
 * envelope's mail. listWithEnvelope reads that address through listAddressForEnvelope. Under the
 * store's lock it then looks the list up with existingListWithAddressInStore, and creates and
 * saves a new one if none exists. envelopes() queries the envelopes whose list is this object.
 * since and until sort those envelopes by creation date to find the first and last activity.
 * toString provides a display name, derived from the address's local part when no name is stored,
 * and compareTo orders lists by that name.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetAddress;

public class SZList extends SZObject implements Comparable {

    /**
     * The address string is the only entry in UniqueKeys, so each distinct address is meant to map
     * to one list.
     */
    private static final String AddressKey = "address";
    private static final String NameKey = "name";
    private static final String ToStringKey = "toString";

    private static final String[] UniqueKeys = {AddressKey};
    private static final String[] Keys = {NameKey};

    /**
     * A null envelope or null mail throws, but a null list address is returned as is, which tells
     * the caller the mail did not come through a list.
     */
    private static InternetAddress listAddressForEnvelope(SZEnvelope envelope) {
        InternetAddress result = null;

        if (envelope != null) {
            SZMail mail = envelope.mail();

            if (mail != null) {
                result = mail.listAddress();
            } else {
                throw new IllegalArgumentException("SZList.listAddressForEnvelope: null mail.");
            }
        } else {
            throw new IllegalArgumentException("SZList.listAddressForEnvelope: null envelope.");
        }

        return result;
    }

    // SUBJECT - Precondition: envelope.mail != null....
    static SZList listWithEnvelope(SZEnvelope envelope) {
        SZList result = null;

        if (envelope != null) {
            InternetAddress listAddress = listAddressForEnvelope(envelope);

            if (listAddress != null) {
                SZStore store = envelope.store();

                // Holding the store lock makes lookup and creation one step for callers that also
                // lock this store, so concurrent envelopes from one list do not create two lists.
                synchronized (store) {
                    result = existingListWithAddressInStore(listAddress, store);

                    if (result == null) {
                        // No list found in store. Create...
                        SZDate creationDate = envelope.creationDate();
                        result = (SZList)
                                SZObject.createInstanceOfClassInStore(
                                SZList.class,
                                store,
                                creationDate);
                        result.setAddress(listAddress.getAddress());
                        // The personal name may be null, in which case toString builds a name from
                        // the address.
                        result.setName(listAddress.getPersonal());
                        // Saved right away, so the next lookup under the same lock finds this
                        // list.
                        result.saveChanges();
                        SZLog.info("Creating '" + result + "'.");
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("SZList.listWithEnvelope: null envelope.");
        }

        return result;
    }

    /**
     * Matches on the bare address only, so the same address with different personal names maps to
     * one list.
     */
    public static SZList existingListWithAddressInStore(InternetAddress address, SZStore store) {
        SZList result = null;

        if (address != null) {
            if (store != null) {
                SZQualifier.KeyValue qualifier =
                        new SZQualifier.KeyValue(
                        SZList.AddressKey,
                        "equal",
                        address.getAddress()); // address or getter, TBD...
                SZSpecification specification = new SZSpecification(
                        SZList.class,
                        qualifier);
                result = (SZList) store.objectWithSpecification(specification);
            } else {
                throw new IllegalArgumentException("SZList.existingListWithAddressInStore: null store.");
            }
        } else {
            throw new IllegalArgumentException("SZList.existingListWithAddressInStore: null address.");
        }

        return result;
    }

    public String address() {
        return (String) valueForKey(SZList.AddressKey);
    }

    private void setAddress(String value) {
        takeValueForKey(value, SZList.AddressKey);
    }

    public String name() {
        return (String) valueForKey(SZList.NameKey);
    }

    private void setName(String value) {
        takeValueForKey(value, SZList.NameKey);
    }
    
    /**
     * SUBJECT - This we might wanna store for search-ability.
     */
    public String localAddress() {
        // Strips everything from the last '@' onward; a string with no '@', or with '@' only at
        // index 0, is returned whole.
        String result = address();
        
        if (result != null) {
            // Eliminate domain part.
            int atIndex = result.lastIndexOf('@');
            
            if (atIndex > 0) {
                result = result.substring(0, atIndex);
            }
        }
        
        return result;
    }

    // TBD: Feel free to suggest a better word for this.
    /**
     * Returns the name and if not defined no name some address derived name.
     */
    public String toString() {
        // When no name is stored, each component of the local address is lowercased, passed to
        // capitalizeString and followed by a space, then the trailing space is trimmed. The
        // derived name is not saved, so it is rebuilt on every call.
        String result = name();

        if (result == null) {
            // Generate name...
            StringBuffer buffer = new StringBuffer();
            List localAddressComponents =
                    SZString.componentsSeparatedByNonLetterOrDigit(localAddress());
            Iterator localAddressComponentsIterator = localAddressComponents.iterator();

            while (localAddressComponentsIterator.hasNext()) {
                String localAddressComponent = (String) localAddressComponentsIterator.next();
                localAddressComponent = SZString.capitalizeString(localAddressComponent.toLowerCase());
                buffer.append(localAddressComponent);
                buffer.append(" ");
            }

            result = SZString.trimWhitespace(buffer.toString());
            // TBD: Maybe store under name key to speed up future access. Policy for saving issue.
        }

        return result;
    }
    
    // SUBJECT - Design flaw - Other objects leads up to SZList.
    /**
     * Returns collection of {@link SZEnvelope} instances containing the list.
     */
    public Collection envelopes() {
        // Selects envelopes whose "list" value equals this object itself, not its address string.
        SZQualifier.KeyValue qualifier =
                new SZQualifier.KeyValue(
                "list",
                "equal",
                this);
        SZSpecification specification =
                new SZSpecification(
                SZEnvelope.class,
                qualifier);

        return store().objectsWithSpecification(specification);
    }

    /**
     * Returns the earliest date at which we know the list had activity.
     */
    public SZDate since() {
        SZDate result = null;
        // Assumes the store returns a List, and sorts that returned collection in place.
        List envelopes = (List) envelopes();

        if (envelopes != null && !envelopes.isEmpty()) {
            // since and until differ only in this comparator flag; each returns the creation date
            // of element 0 after sorting.
            Comparator comparator = new SZKeyValue.Comparator("creationDate", false);
            Collections.sort(envelopes, comparator);
            SZEnvelope envelope = (SZEnvelope) envelopes.get(0);
            result = envelope.creationDate();
        } else {
            // No envelopes, just return our own creation date (which is creation date of first envelope). TBD
            result = creationDate();
        }

        return result;
    }

    /**
     * Returns the latest date at which we know the list had activity.
     */
    public SZDate until() {
        SZDate result = null;
        List envelopes = (List) envelopes();

        if (envelopes != null && !envelopes.isEmpty()) {
            Comparator comparator = new SZKeyValue.Comparator("creationDate", true);
            Collections.sort(envelopes, comparator);
            SZEnvelope envelope = (SZEnvelope) envelopes.get(0);
            result = envelope.creationDate();
        } else {
            // No envelopes, just return our own creation date (which is creation date of first envelope). TBD
            result = creationDate();
        }

        return result;
    }

    public int compareTo(Object object) {
        // The initial 1 is always overwritten or replaced by a throw. Lists whose display names
        // match ignoring case compare as 0, even when their addresses differ.
        int result = 1;

        if (object != null) {
            if (object instanceof SZList) {
                result = toString().compareToIgnoreCase(((SZList) object).toString());
            } else {
                throw new IllegalArgumentException("SZList.compareTo: '" +
                        object.getClass().getName() + "' not instance of '" +
                        getClass().getName() + "'.");
            }
        } else {
            throw new IllegalArgumentException("SZList.compareTo: null object.");
        }

        return result;
    }
}
