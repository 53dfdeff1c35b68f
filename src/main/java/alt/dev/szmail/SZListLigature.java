/*
 * Builds a query for the envelopes that belong to a given list, fall on the day containing a given
 * date, and match a given name. It combines a list match, a day-granularity timeline qualifier and
 * the name qualifier from SZNameLigature. Any null argument throws.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZTimeline;

public final class SZListLigature {
   
    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private SZListLigature() {
        super();
    }

    public static SZSpecification specification(SZList object, SZDate date, SZName value) {
        SZSpecification result = null;
        
        if (object != null) {
            if (date != null) {
                if (value != null) {
                    SZQualifier.KeyValue listQualifier = new SZQualifier.KeyValue("list", "equal", object);
                    SZQualifier timelineQualifier = SZTimeline.qualifierForDateOfType(date, SZTimeline.Day);
                    SZQualifier nameQualifier = SZNameLigature.qualifier(value);
                    // All three qualifiers must hold, so an envelope from the right list on
                    // another day is excluded.
                    SZQualifier qualifier = new SZQualifier.And(new SZQualifier[] {listQualifier, timelineQualifier, nameQualifier});
                    result = new SZSpecification(SZEnvelope.class, qualifier);
                } else {
                    throw new IllegalArgumentException("SZListLigature.specification: null value.");
                }
            } else {
                throw new IllegalArgumentException("SZListLigature.specification: null date.");
            }
        } else {
            throw new IllegalArgumentException("SZListLigature.specification: null object.");
        }
        
        return result;
    }
}
