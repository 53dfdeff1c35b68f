/*
 * Static helpers that build SZSpecification queries over SZEnvelope for mail sent by a given
 * SZName. Each specification overload joins a sender condition with one more condition using And.
 * The sender condition is an Or over the name's addresses; the second condition is a recipient
 * name, a day, or a list. The private constructor keeps the class from being instantiated.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZTimeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class SZNameLigature {
    private SZNameLigature() {
        super();
    }

    /**
     * Builds one "sender equal address" term per address and joins them with Or, so two addresses
     * give (sender = a1) OR (sender = a2). An empty collection yields null, not an empty Or.
     */
    static SZQualifier qualifierWithAddresses(Collection someAddresses) {
        if (someAddresses == null)
            throw new IllegalArgumentException("SZDateLigature.qualifierWithAddresses: null addresses.");
        SZQualifier result;
        Collection someQualifiers = new ArrayList();
        Iterator anIterator = someAddresses.iterator();
        while (anIterator.hasNext()) {
            SZAddress each = (SZAddress) anIterator.next();
            SZQualifier aQualifier = new SZQualifier.KeyValue("sender", "equal", each);
            someQualifiers.add(aQualifier);
        }
        if (!someQualifiers.isEmpty())
            result = new SZQualifier.Or(someQualifiers);
        else
            result = null;
        return result;
    }

    /**
     * Null when the name returns no address collection; otherwise the Or from
     * qualifierWithAddresses, which is itself null for an empty collection.
     */
    static SZQualifier qualifier(SZName aName) {
        if (aName == null)
            throw new IllegalArgumentException("SZDateLigature.qualifier: null value.");
        SZQualifier result = null;
        Collection someAddresses = aName.addresses();
        if (someAddresses != null)
            result = qualifierWithAddresses(someAddresses);
        return result;
    }

    /**
     * Matches envelopes sent from any of aName's addresses whose "allRecipientNames" contains
     * aValue.
     */
    public static SZSpecification specification(SZName aName, SZName aValue) {
        if (aName == null)
            throw new IllegalArgumentException("SZNameLigature.specification: null object.");
        if (aValue == null)
            throw new IllegalArgumentException("SZNameLigature.specification: null value.");
        SZQualifier aQualifier = qualifier(aName);
        SZQualifier aValueQualifier = new SZQualifier.KeyValue("allRecipientNames", "contains", aValue);
        // The And takes a two-element array with the sender part first and the value condition
        // second. A null sender part is put in as it is.
        SZQualifier[] someQualifiers = new SZQualifier[2];
        someQualifiers[0] = aQualifier;
        someQualifiers[1] = aValueQualifier;
        aQualifier = new SZQualifier.And(someQualifiers);
        SZSpecification aSpecification = new SZSpecification(SZEnvelope.class, aQualifier);
        return aSpecification;
    }

    /**
     * The date condition comes from SZTimeline.qualifierForDateOfType with type SZTimeline.Day. It is
     * joined to the sender part the same way as the other overloads.
     */
    public static SZSpecification specification(SZName aName, SZDate aValue) {
        if (aName == null)
            throw new IllegalArgumentException("SZNameLigature.specification: null object.");
        if (aValue == null)
            throw new IllegalArgumentException("SZNameLigature.specification: null value.");
        SZQualifier aQualifier = qualifier(aName);
        SZQualifier aValueQualifier = SZTimeline.qualifierForDateOfType(aValue, SZTimeline.Day);
        SZQualifier[] someQualifiers = new SZQualifier[2];
        someQualifiers[0] = aQualifier;
        someQualifiers[1] = aValueQualifier;
        aQualifier = new SZQualifier.And(someQualifiers);
        SZSpecification aSpecification = new SZSpecification(SZEnvelope.class, aQualifier);
        return aSpecification;
    }

    /**
     * Matches envelopes sent from any of aName's addresses whose "list" key equals aValue; the And
     * is built the same way as in the other overloads.
     */
    public static SZSpecification specification(SZName aName, SZList aValue) {
        if (aName == null)
            throw new IllegalArgumentException("SZNameLigature.specification: null object.");
        if (aValue == null)
            throw new IllegalArgumentException("SZNameLigature.specification: null value.");
        SZQualifier aQualifier = qualifier(aName);
        SZQualifier aValueQualifier = new SZQualifier.KeyValue("list", "equal", aValue);
        SZQualifier[] someQualifiers = new SZQualifier[2];
        someQualifiers[0] = aQualifier;
        someQualifiers[1] = aValueQualifier;
        aQualifier = new SZQualifier.And(someQualifiers);
        SZSpecification aSpecification = new SZSpecification(SZEnvelope.class, aQualifier);
        return aSpecification;
    }
}
