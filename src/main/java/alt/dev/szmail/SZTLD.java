/*
 * Represents a top-level domain as an object persisted in an SZStore and identified by its code,
 * the text after a domain name's last dot. tldWithDomain derives that code and finds or creates
 * the matching record while holding the store's monitor. When no code can be derived, it falls
 * back to an "Unknown" record. Instance methods query the store for the domains whose tld is this
 * object and derive organizations and a date range from them. The display name comes from the
 * JDK's ISO country data and is kept as the name value.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class SZTLD extends SZObject implements Comparable {
    static final char Separator = '.';
    static final String CodeKey = "code";
    private static final String NameKey = "name";
    private static final String[] UniqueKeys = { CodeKey };
    private static final String[] Keys = { CodeKey, NameKey };

    /**
     * Takes the trimmed text after the last dot if it is non-empty and passes SZString.isLetter,
     * so "mail.example.org" gives "org". No dot, a lone leading dot as in ".org", a trailing dot,
     * or a suffix such as "123" all give "Unknown", so the result is never null. Case is kept as
     * written.
     */
    private static String codeForDomain(SZDomain domain) {
        String answer = null;
        if (domain != null) {
            String string = domain.name();
            String code = null;
            if (string != null) {
                int i = string.lastIndexOf(Separator);
                if (i > 0) {
                    String test = string.substring(i + 1).trim();
                    if ((test.length() > 0) && SZString.isLetter(test))
                        code = test;
                }
            }
            answer = code != null ? code : "Unknown";
        } else
            throw new IllegalArgumentException("SZTLD.codeForDomain: null domain.");
        return answer;
    }

    /**
     * Finds or creates the "Unknown" record under the store's monitor. A new record gets a null
     * date argument and is saved at once.
     */
    static SZTLD unknownTLDInStore(SZStore store) {
        SZTLD answer = null;
        if (store != null) {
            String code = "Unknown";
            synchronized (store) {
                SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(CodeKey, "equal", code);
                SZSpecification specification = new SZSpecification(SZTLD.class, qualifier);
                SZTLD tld = (SZTLD)store.objectWithSpecification(specification);
                if (tld == null) {
                    tld = (SZTLD)SZObject.createInstanceOfClassInStore(SZTLD.class, store, null);
                    tld.setCode(code);
                    tld.saveChanges();
                }
                answer = tld;
            }
        } else
            throw new IllegalArgumentException("SZOrganization.unknownTLDInStore: null store.");
        return answer;
    }

    static SZTLD tldWithDomain(SZDomain domain) {
        SZTLD answer = null;

        if (domain != null) {
            String code = codeForDomain(domain);
            if (code != null) {
                SZStore store = domain.store();
                // The domain must belong to a store. Lookup and creation run under the store's
                // monitor, so callers that also lock the store cannot create a second record for
                // the same code.
                synchronized (store) {
                    SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(CodeKey, "equal", code);
                    SZSpecification specification = new SZSpecification(SZTLD.class, qualifier);
                    SZTLD tld = (SZTLD)store.objectWithSpecification(specification);
                    if (tld == null) {
                        // A new TLD takes the creation date of the domain that first needed it.
                        SZDate date = domain.creationDate();
                        tld = (SZTLD)SZObject.createInstanceOfClassInStore(SZTLD.class, store, date);
                        tld.setCode(code);
                        tld.saveChanges();
                        SZLog.info("creating '" + code + "'.");
                    }
                    answer = tld;
                }
            } else
                answer = unknownTLDInStore(domain.store());
        } else
            throw new IllegalArgumentException("SZTLD.tldWithDomain: null domain.");
        return answer;
    }

    /**
     * Only looks up, never creates, and returns null when no record matches. The value is
     * lowercased first: "ORG" finds a record stored as "org", but no record whose code contains
     * capitals, such as "Unknown".
     */
    public static SZTLD existingTLDWithValueInStore(String value, SZStore store) {
        SZTLD answer = null;

        if (value != null)
            if (store != null) {
                SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(CodeKey, "equal", value.toLowerCase());
                SZSpecification specification = new SZSpecification(SZTLD.class, qualifier);
                answer = (SZTLD)store.objectWithSpecification(specification);
            } else
                throw new IllegalArgumentException("SZTLD.existingTLDWithValueInStore: null store.");
        else
            throw new IllegalArgumentException("SZTLD.existingTLDWithValueInStore: null value.");
        return answer;
    }


    public String code() { return (String)valueForKey(CodeKey); }
    private void setCode(String code) { takeValueForKey(code, CodeKey); }

    /**
     * Returns the stored name, or derives one for ISO 3166 two-letter codes. For example, "de"
     * becomes "DE", which Locale.getISOCountries contains, and getDisplayCountry renders it in the
     * default locale, such as "Germany". The result is kept through setName only when it differs
     * from the code. Generic codes such as "com" yield null.
     */
    public String name() {
        String answer = (String)valueForKey(NameKey);
        if (answer == null) {
            Collection countries = Arrays.asList(Locale.getISOCountries());
            String code = this.code().toUpperCase();
            if (countries != null && countries.contains(code)) {
                // The default locale's three-letter language, such as "eng", is used only to build
                // the Locale whose country name is displayed.
                String language = Locale.getDefault().getISO3Language();
                answer = new Locale(language, code).getDisplayCountry();
                if (answer != null && !code.equalsIgnoreCase(answer))
                    this.setName(answer);
                else
                    answer = null;
            }
        }
        return answer;
    }
    private void setName(String string) { takeValueForKey(string, NameKey); }

    public String toString() { return this.code(); }

    /**
     * Queries the store for SZDomain objects whose tld key equals this object; the debug lines
     * bracket the query.
     */
    public Collection domains() {
SZLog.debug("start");
        SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue("tld", "equal", this);
        SZSpecification specification = new SZSpecification(SZDomain.class, qualifier);
        Collection answer = this.store().objectsWithSpecification(specification);
SZLog.debug("done");
        return answer;
    }

    public Collection organizations() {
        Collection answer = null;
        Collection domains = this.domains();
        if (domains != null) {
SZLog.debug("start");
            // Collects each domain's organization through the key path. A HashSet then drops
            // duplicates, so the list has no fixed order.
            Collection collection = (Collection)SZKeyValue.valueForKeyPath(domains, "organization");
            Collection set = new HashSet(collection);
            answer = new ArrayList(set);
SZLog.debug("done");
        }
        return answer;
    }

    /**
     * Sorts the list from domains() in place with the creationDate comparator and takes the first
     * entry's date. If the query returned null, this TLD's own creation date is used instead. The
     * result must be a List, and an empty one makes get(0) throw IndexOutOfBoundsException.
     */
    public SZDate since() {
        SZDate answer = null;
        List domains = (List)this.domains();
        if (domains != null) {
            SZKeyValue.Comparator comparator = new SZKeyValue.Comparator("creationDate", false);
            Collections.sort(domains, comparator);
            SZDomain domain = (SZDomain)domains.get(0);
            answer = domain.creationDate();
        } else
            answer = this.creationDate();
        return answer;
    }

    /**
     * Same as since() with the comparator's flag reversed, so it takes the opposite end of the
     * date order.
     */
    public SZDate until() {
        SZDate answer = null;
        List domains = (List)this.domains();
        if (domains != null) {
            SZKeyValue.Comparator comparator = new SZKeyValue.Comparator("creationDate", true);
            Collections.sort(domains, comparator);
            SZDomain domain = (SZDomain)domains.get(0);
            answer = domain.creationDate();
        } else
            answer = this.creationDate();
        return answer;
    }

    public SZFace face() { return SZFace.face(this); }

    /**
     * Orders by code with String.compareTo, which is case-sensitive: "Unknown" sorts before "com"
     * because capital letters come before lowercase ones. A null or non-SZTLD argument raises
     * IllegalArgumentException.
     */
    public int compareTo(Object object) {
        int answer;
        if (object != null)
            if (object instanceof SZTLD) {
                SZTLD tld = (SZTLD)object;
                answer = this.code().compareTo(tld.code());
            } else
                throw new IllegalArgumentException("SZTLD.compareTo: '" + object.getClass().getName() + "' not instance of '" + this.getClass().getName() + "'.");
            else
                throw new IllegalArgumentException("SZTLD.compareTo: null object.");
        return answer;
    }
}
