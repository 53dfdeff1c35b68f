/*
 * Persistent record holding a single "value" string, found or created from an address's
 * description and linked back to every SZAddress whose "name" key points at it. Most methods start
 * from addresses() and follow key paths through the object store to envelopes, related addresses,
 * organization, location and time zone. They often look only at the 10 most recent envelopes and
 * use a SZCountedSet to pick a common value. address, organization and timeZone cache a found
 * value in transient fields, so it is kept for the life of this object.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SZName extends SZObject implements Comparable {
    private static final String ValueKey = "value";
    private static final String UniqueKeys[] = new String[]{"value"};
    private static final String Keys[] = new String[]{"value"};

    /**
     * Lookup caches, filled on first success; transient so they are not stored with the object.
     */
    private transient SZAddress _address = null;
    private transient SZTimeZone _timeZone = null;
    private transient SZOrganization _organization = null;

    /**
     * Holds the store's lock across both lookup and insert, so two callers with the same address
     * description get one SZName. A new one takes the address's creation date and is saved at
     * once.
     */
    static SZName nameWithAddress(SZAddress anAddress) {
        if (anAddress == null)
            throw new IllegalArgumentException("SZName.nameWithAddress: null address.");
        SZName result;
        String aValue = anAddress.description();
        SZStore aStore = anAddress.store();
        synchronized (aStore) {
            SZQualifier aQualifier = new SZQualifier.KeyValue(ValueKey, "equal", aValue);
            SZSpecification aSpecification = new SZSpecification(SZName.class, aQualifier);
            result = (SZName) aStore.objectWithSpecification(aSpecification);
            if (result == null) {
                SZDate aCreationDate = anAddress.creationDate();
                result = (SZName) SZName.createInstanceOfClassInStore(SZName.class, aStore, aCreationDate);
                result.setValue(aValue);
                result.saveChanges();
            }
        }
        return result;
    }

    public String value() {
        return (String) valueForKey(ValueKey);
    }

    private void setValue(String aValue) {
        takeValueForKey(aValue, ValueKey);
    }

    public String toString() {
        return value();
    }

    /**
     * Queries the store on every call; the result is not cached.
     */
    public Collection addresses() {
        SZQualifier aQualifier = new SZQualifier.KeyValue("name", "equal", this);
        SZSpecification aSpecification = new SZSpecification(SZAddress.class, aQualifier);
        return store().objectsWithSpecification(aSpecification);
    }

    /**
     * With a single distinct address, that address is used. When several are linked, the senders
     * of the 10 most recent envelopes go into a SZCountedSet and the first element that set yields
     * is taken, so the choice follows recent mail. Without envelopes, the first of all addresses
     * is used. An empty result leaves the cache null, so the lookup is retried.
     */
    public SZAddress address() {
        if (_address == null) {
            Collection someAddresses = addresses();
            if (someAddresses != null) {
                SZLog.debug("someAddresses: " + someAddresses);
                Set aSet = new HashSet(someAddresses);
                if (aSet.size() > 1) {
                    Collection someEnvelopes = envelopes();
                    if (someEnvelopes != null) {
                        someAddresses = (Collection) SZKeyValue.valueForKey(SZStore.recentObjects(someEnvelopes, 10), "sender");
                        someAddresses = new SZCountedSet(someAddresses);
                    }
                    SZLog.debug(someAddresses);
                }
                if (!someAddresses.isEmpty())
                    _address = (SZAddress) someAddresses.iterator().next();
            }
        }
        return _address;
    }

    /**
     * Collects relatedAddresses from all of this name's addresses, drops the name's own addresses,
     * and orders the rest using the counted set as comparator. It keeps at most five (eight
     * candidates leave five) and maps them to their names through another SZCountedSet. Returns
     * null when there are no addresses or no related addresses.
     */
    public Collection relatedNames() {
        Collection result = null;
        Collection someAddresses = addresses();
        if (someAddresses != null) {
            Collection someAddressAddresses = (Collection) SZKeyValue.valueForKeyPath(someAddresses, "relatedAddresses");
            if (someAddressAddresses != null) {
                someAddressAddresses = new SZCountedSet(someAddressAddresses);
                List someRelatedAddresses = new ArrayList(someAddressAddresses);
                // addresses() runs a second store query here; the list used for removal is not the
                // one read above.
                someRelatedAddresses.removeAll(addresses());
                Collections.sort(someRelatedAddresses, (SZCountedSet) someAddressAddresses);
                int aLimit = (someRelatedAddresses.size() > 5 ? 5 : someRelatedAddresses.size());
                Collection someRelatedNames = (Collection) SZKeyValue.valueForKeyPath(someRelatedAddresses.subList(0, aLimit), "name");
                someRelatedNames = new SZCountedSet(someRelatedNames);
                result = new ArrayList(someRelatedNames);
            }
        }
        return result;
    }

    /**
     * Envelopes of all addresses together via the "envelopes" key path. since, until and timeZone
     * cast this to List and sort or slice it.
     */
    public Collection envelopes() {
        Collection result = null;
        Collection someAddresses = addresses();
        if (someAddresses != null)
            result = (Collection) SZKeyValue.valueForKeyPath(someAddresses, "envelopes");
        return result;
    }

    public SZOrganization organization() {
        if (_organization == null) {
            SZAddress anAddress = address();
            SZLog.debug("anAddress: " + anAddress);
            if (anAddress != null)
                _organization = (SZOrganization) SZKeyValue.valueForKeyPath(anAddress, "domain.organization");
            SZLog.debug("_organization: " + _organization);
        }
        // The unknown-organization fallback is not cached, so a later call repeats the lookup.
        if (_organization == null)
            return SZOrganization.unknownOrganizationInStore(store());
        return _organization;
    }

    /**
     * Sorts the envelope list in place by creationDate with the comparator flag false and returns
     * the first entry; until does the same with the flag true. With no envelope collection, the
     * name's own creation date is used. get(0) needs at least one envelope in the list.
     */
    public SZDate since() {
        List someEnvelopes = (List) envelopes();
        if (someEnvelopes != null) {
            Comparator anEnvelopeComparator = new SZKeyValue.Comparator("creationDate", false);
            Collections.sort(someEnvelopes, anEnvelopeComparator);
            return ((SZEnvelope) someEnvelopes.get(0)).creationDate();
        }
        return creationDate();
    }

    public SZDate until() {
        List someEnvelopes = (List) envelopes();
        if (someEnvelopes != null) {
            Comparator anEnvelopeComparator = new SZKeyValue.Comparator("creationDate", true);
            Collections.sort(someEnvelopes, anEnvelopeComparator);
            return ((SZEnvelope) someEnvelopes.get(0)).creationDate();
        }
        return creationDate();
    }

    /**
     * Time zones of the 10 most recent envelopes are sorted with a SZCountedSet built from them as
     * comparator, and the first is cached. Stays null and is retried when there are no envelopes.
     */
    public SZTimeZone timeZone() {
        if (_timeZone == null) {
            List someEnvelopes = (List) envelopes();
            if (someEnvelopes != null) {
                someEnvelopes = SZStore.recentObjects(someEnvelopes, 10);
                List someTimeZones = (List) SZKeyValue.valueForKeyPath(someEnvelopes, "timeZone");
                if (someTimeZones != null) {
                    Collections.sort(someTimeZones, new SZCountedSet(someTimeZones));
                    _timeZone = (SZTimeZone) someTimeZones.get(0);
                }
            }
        }
        return _timeZone;
    }

    /**
     * A face found for this name itself wins; otherwise the organization's face is used.
     */
    public SZFace face() {
        SZFace result = SZFace.face(this);
        if (result == null) {
            SZOrganization anOrganization = organization();
            if (anOrganization != null)
                result = anOrganization.face();
        }
        return result;
    }

    /**
     * Gathers the locations of the 10 most recent envelopes and takes the first altDescription
     * that a SZCountedSet of their descriptions yields. It returns the first location carrying
     * that description, and otherwise falls back to the organization domain's location, or null
     * when there is no domain.
     */
    public SZLocation location() {
        SZLocation result = null;
        Collection someEnvelopes = envelopes();
        if (someEnvelopes != null) {
            Collection someLocations = (Collection) SZKeyValue.valueForKeyPath(SZStore.recentObjects(someEnvelopes, 10), "location");
            if (someLocations != null) {
                // Adding the domain's location to the same collection lets it count alongside the
                // envelope locations.
                if (organization() != null && organization().domain() != null)
                    someLocations.add(organization().domain().location());
                Collection someAltDescriptions = (Collection) SZKeyValue.valueForKey(someLocations, "altDescription");
                if (someAltDescriptions != null) {
                    String anAltDescription = (String) new SZCountedSet(someAltDescriptions).iterator().next();
                    Iterator anIterator = someLocations.iterator();
                    while (anIterator.hasNext()) {
                        SZLocation each = (SZLocation) anIterator.next();
                        if (anAltDescription.equals(each.altDescription())) {
                            result = each;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null && organization() != null && organization().domain() != null)
            result = organization().domain().location();
        return result;
    }

    /**
     * Case-insensitive order by value, so "alice" sorts before "Bob". A null argument or one that
     * is not an SZName raises IllegalArgumentException.
     */
    public int compareTo(Object anObject) {
        if (anObject != null) {
            if (anObject instanceof SZName) {
                SZName anOtherName = (SZName) anObject;
                return value().compareToIgnoreCase(anOtherName.value());
            } else
                throw new IllegalArgumentException("SZName.compareTo: '" + anObject.getClass().getName() + "' not instance of '" + getClass().getName() + "'.");
        } else
            throw new IllegalArgumentException("SZName.compareTo: null object.");
    }
}
