/*
 * Derives organizations from mail and keeps one stored object per derived name. A name comes from
 * an envelope's organization header after SZURI.removeUrisFromText, or else from a domain's
 * description, and is normalized into space-separated pieces. The static factories then find or
 * create the matching object while holding a lock on the store, and fall back to a shared
 * "Unknown" organization when no name results. Instance methods query the domains whose
 * organization is this object and derive from them the main domain, TLD, addresses, address names,
 * date span and face. Ordering compares names ignoring case.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SZOrganization extends SZObject implements Comparable {

    /* Constants - SZOrganization Keys */
    private static final String NameKey = "name";
    
    /* Constants - SZObject Keys */
    private static final String[] UniqueKeys = new String[] {
        NameKey
    };
    
    /* Constants - SZObject Keys */
    private static final String[] Keys = new String[] {
        NameKey
    };
    
    /**
     * Returns the normalized name, or null when neither the header nor the description yields one.
     * A null envelope goes straight to the description; a null domain throws
     * IllegalArgumentException.
     */
    private static String nameForEnvelopeWithDomain(SZDomain aDomain, SZEnvelope anEnvelope) {
        String aName = null;
        
        if (aDomain != null) {
            if (anEnvelope != null) {
                aName = anEnvelope.mail().organization();
                
                if (aName != null) {
                    aName = SZURI.removeUrisFromText(aName, anEnvelope.store(), anEnvelope.creationDate());
                }
                
                // A header of only punctuation gives no name, so the domain's description is used.
                if ((aName != null) && (SZString.trimNonLetterOrDigit(aName).length() == 0)) {
                    aName = null;
                }
            }
            
            if (aName == null) {
                aName = aDomain.description();
                
                if (aName != null) {
                    List anArray = SZString.componentsSeparatedByWhitespace(aName);
                    
                    // Walking the words in reverse and overwriting on each word longer than three
                    // characters leaves the earliest such word in original order. For example,
                    // "The Acme Widgets Inc" reversed is Inc, Widgets, Acme, The, so Widgets and
                    // then Acme are taken and "Acme" wins. If no word is longer than three
                    // characters, the whole description is kept.
                    Collections.reverse(anArray);
                    
                    for (Iterator anIterator = anArray.iterator(); anIterator.hasNext();) {
                        String aString = (String) anIterator.next();
                    
                        if (aString.length() > 3) {
                            aName = aString;            
                        }
                    }               
                }
            }
            
            if (aName != null) {                
                StringBuffer aResult = new StringBuffer();
                
                // Splitting on every non-letter-or-digit character drops punctuation, and empty
                // pieces from runs of separators are skipped. Each piece is lowercased, passed to
                // capitalizeString and followed by one space, and the final space is trimmed, so
                // "ACME-widgets" becomes two words joined by a single space.
                List anArray = SZString.componentsSeparatedByNonLetterOrDigit(aName);
                
                for (Iterator anIterator = anArray.iterator(); anIterator.hasNext();) {
                    String aString = (String) anIterator.next();
                    
                    if (aString.length() > 0) {
                        aResult.append(SZString.capitalizeString(aString.toLowerCase()));
                        aResult.append(" ");
                    }
                }
                
                aName = SZString.trimWhitespace(aResult.toString());
            }
        } else { 
            throw new IllegalArgumentException("SZOrganization.nameForEnvelope: null domain.");
        }
        
        return aName;
    }
    
    /**
     * Finds or creates the single organization named "Unknown" in the store, passing null as its
     * creation date. Synchronizing on the store makes lookup and create-and-save one step for all
     * code that locks the same store, so two callers cannot both miss and create a duplicate. A
     * null store throws IllegalArgumentException.
     */
    static SZOrganization unknownOrganizationInStore(SZStore aStore) { 
        SZOrganization aResult = null;
        
        if (aStore != null) {
            synchronized (aStore) {
                String aName = "Unknown";
                SZQualifier anEqualsQualifier = new SZQualifier.KeyValue(NameKey, "equal", aName);
                SZOrganization anOrganization = (SZOrganization) aStore.objectWithSpecification(new SZSpecification(SZOrganization.class, anEqualsQualifier));
                
                if (anOrganization == null) {
                    anOrganization = (SZOrganization) SZObject.createInstanceOfClassInStore(SZOrganization.class, aStore, null);
                    anOrganization.setName(aName);
                    anOrganization.saveChanges();
                } 
                
                aResult = anOrganization;
            }
        } else {
            throw new IllegalArgumentException("SZOrganization.defaultOrganizationInStore: null store.");
        }
            
        return aResult;
    }
    
    /**
     * Computes the name, then finds or creates the organization with that name under the store
     * lock. A new one gets the domain's creation date and is logged through toString, which
     * returns the name. If no name can be derived, the shared Unknown organization is returned; a
     * null domain throws.
     */
    static SZOrganization organizationWithEnvelopeInDomain(SZEnvelope anEnvelope, SZDomain aDomain) {
        SZOrganization aResult = null;
        
        if (aDomain != null) {
            String aName = nameForEnvelopeWithDomain(aDomain, anEnvelope);
            
            if (aName != null) {
                SZStore aStore = aDomain.store();
                
                // This is the same lock unknownOrganizationInStore takes, so repeated envelopes
                // naming the same organization end up sharing one stored object.
                synchronized (aStore) {
                    SZQualifier anEqualsQualifier = new SZQualifier.KeyValue(NameKey, "equal", aName);
                    SZOrganization anOrganization = (SZOrganization) aStore.objectWithSpecification(new SZSpecification(SZOrganization.class, anEqualsQualifier));
                    
                    if (anOrganization == null) {
                        SZDate aCreationDate = aDomain.creationDate();
                        anOrganization = (SZOrganization) SZObject.createInstanceOfClassInStore(SZOrganization.class, aStore, aCreationDate);
                        anOrganization.setName(aName);
                        anOrganization.saveChanges();
                        
                        SZLog.info(new StringBuffer().append("Creating '").append(anOrganization).append("'.").toString());
                    }
                    
                    aResult = anOrganization;
                }                
            } else {
                // The envelope may be null, so the store comes from the domain.
                aResult = unknownOrganizationInStore(aDomain.store());            
            }
        } else {
            throw new IllegalArgumentException("SZOrganization.organizationWithEnvelopeInDomain: null domain.");
        }
        
        return aResult;
    }
    
    public String name() {
        String aResult = (String) valueForKey(NameKey);
        
        return aResult;
    }
    
    /**
     * Private, so within this class a name is set only by the factories when they create an
     * organization.
     */
    private void setName(String aValue) {
        takeValueForKey(aValue, NameKey);
    }
    
    public String toString() {
        return name();
    }
    
    /**
     * Queries the store for every domain whose organization key equals this object; the store
     * decides the collection's type and order.
     */
    public Collection domains() {
        SZQualifier aQualifier = new SZQualifier.KeyValue("organization", "equal", this);
        SZSpecification aSpecification = new SZSpecification(SZDomain.class, aQualifier);
        
        Collection aResult = store().objectsWithSpecification(aSpecification);
        
        return aResult;
    }
    
    /**
     * Picks the first domain whose TLD code is exactly three characters, otherwise the first
     * domain in collection order, or null when there are none. For example, with one domain under
     * a two-character code and one under a three-character code, the latter wins whatever the
     * order.
     */
    public SZDomain domain() {
        SZDomain aResult = null;
        Collection aDomains = domains();
        
        if (aDomains != null) {
            Iterator anIterator = aDomains.iterator();
        
            while (anIterator.hasNext()) {
                SZDomain aDomain = (SZDomain) anIterator.next();
                
                if (aDomain.tld().code().length() == 3) {
                    aResult = aDomain;
                    
                    break;
                }
            }        
            
            if (aResult == null) {
                if (! aDomains.isEmpty()) {
                    aResult = (SZDomain) aDomains.iterator().next();
                }
            }
        }
        
        return aResult;
    }
    
    /**
     * Falls back to the store's unknown TLD when the organization has no domain.
     */
    public SZTLD tld() {
        SZTLD aResult = null;
        SZDomain aDomain = domain();

        if (aDomain != null) {
            aResult = aDomain.tld();            
        } else {
            aResult = SZTLD.unknownTLDInStore(store());
        }
        
        return aResult;
    }
    
    /**
     * Reads the addresses key across all domains through SZKeyValue and copies the values into a
     * HashSet, so duplicates collapse and order is lost. Returns null when there are no domains or
     * no values.
     */
    public Collection addresses() {
        Collection anArray = null;
        Collection aDomains = domains();
        
        if (aDomains != null) {
            Collection someAddresses = (Collection) SZKeyValue.valueForKey(aDomains, "addresses");
                
            if (someAddresses != null) {
                anArray = new HashSet(someAddresses);
            }
        }
        
        return anArray;
    }
    
    /**
     * Reads each address's name the same way, removes duplicates with a HashSet and returns them
     * as an ArrayList in no set order.
     */
    public Collection names() {
        Collection anArray = null;
        Collection anAddresses = addresses();
        
        if (anAddresses != null) {
            Collection someNames = (Collection) SZKeyValue.valueForKey(anAddresses, "name");
                
            if (someNames != null) {
                Set aSet = new HashSet(someNames);
                anArray = new ArrayList(aSet);
            }
        }
        
        return anArray;
    }
    
    /**
     * The name is passed through trimNonLetterOrDigit and lowercased; names of two characters or
     * fewer give null. Otherwise the name is wrapped in a like pattern, so "Acme" gives "*acme.*".
     */
    public Collection uris() {
        Collection anArray = null;
        String aName = name();
        
        if (aName != null) {
            aName = SZString.trimNonLetterOrDigit(aName).toLowerCase();
        }
        
        if ((aName != null) && (aName.length() > 2)) {
            SZQualifier aQualifier = new SZQualifier.KeyValue("value", "like", new StringBuffer().append("*").append(aName).append(".*").toString());
            SZSpecification aSpecification = new SZSpecification(SZURI.class, aQualifier);
        
            anArray = store().objectsWithSpecification(aSpecification);
        }
        
        return anArray;
    }    
    
    /**
     * The store must return the domains as a List, which is sorted in place, earliest first. The
     * first element's creation date is returned. Without domains, the organization's own creation
     * date is used.
     */
    public SZDate since() {
        SZDate aResult = null;
        List anArray = (List) domains();
        
        if (anArray != null) {
            Collections.sort(anArray, new SZKeyValue.Comparator("creationDate", false));
            
            SZDomain aDomain = (SZDomain) anArray.get(0);
            aResult = aDomain.creationDate();                
        } else {
            aResult = creationDate();
        }
        
        return aResult;
    }
    
    /**
     * Also sorts the domain list in place newest first and returns the first element's
     * creation date.
     */
    public SZDate until() {
        SZDate aResult = null;
        List anArray = (List) domains();
        
        if (anArray != null) {
            Collections.sort(anArray, new SZKeyValue.Comparator("creationDate", true));
            
            SZDomain aDomain = (SZDomain) anArray.get(0);
            aResult = aDomain.creationDate();                
        } else {
            aResult = creationDate();
        }
        
        return aResult;
    }

    /**
     * Prefers the face SZFace returns for this organization, otherwise the face of its TLD; null
     * when neither yields one.
     */
    public SZFace face() {
        SZFace aResult = SZFace.face(this);
        
        if (aResult == null) {
            SZTLD aTLD = tld();
            
            if (aTLD != null) {
                aResult = aTLD.face();
            }
        }
        
        return aResult;
    }
    
    /**
     * Orders by name ignoring case. A null argument, or an object that is not an SZOrganization,
     * throws IllegalArgumentException instead of returning a value.
     */
    public int compareTo(Object anObject) {
        int aResult = 0;
        
        if (anObject != null) {
            if (anObject instanceof SZOrganization) {
                aResult = name().compareToIgnoreCase(((SZOrganization) anObject).name());
            } else {
                throw new IllegalArgumentException(new StringBuffer().append("SZOrganization.compareTo: '").append(anObject.getClass().getName()).append("' not instance of '").append(getClass().getName()).append("'.").toString());
            }
        } else {
            throw new IllegalArgumentException("SZOrganization.compareTo: null object.");
        }
        
        return aResult;
    }
}
