/*
 * Builds the store query that finds SZEnvelope objects for one day and one addressee. It joins a
 * day-granularity date qualifier from SZTimeline with the addressee qualifier from SZNameLigature.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZTimeline;

public final class SZDateLigature {

    /**
     * The private constructor means the class only offers static methods.
     */
    private SZDateLigature() {
    }

    public static SZSpecification specification(SZDate object, SZName addressee) {
        SZSpecification result = null;
        if (object != null) {
            if (addressee != null) {
                SZQualifier dateQualifier = SZTimeline.qualifierForDateOfType(object, SZTimeline.Day);
                SZQualifier addresseeQualifier = SZNameLigature.qualifier(addressee);
                // An envelope matches only if both qualifiers hold.
                SZQualifier.And and = new SZQualifier.And(new SZQualifier[] {dateQualifier, addresseeQualifier});
                result = new SZSpecification(SZEnvelope.class, and);
            } else {
                throw new IllegalArgumentException("SZDateLigature.specification: null value.");
            }
        } else {
            throw new IllegalArgumentException("SZDateLigature.specification: null object.");
        }
        return result;
    }

}
