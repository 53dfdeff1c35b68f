package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;

import java.util.Collection;

/**
 * Browsing stored objects by the year, month and day of their creation dates.
 */
public class SZTimeline {

	private static final int Year = 1;
	private static final int Month = 2;
	public static final int Day = 3;

	private static final String[] Keys = { "year", "month", "day" };

	/**
	 * A class's own way to list the years, months and days that hold its objects.
	 */
	public interface Handler {
		public Collection yearsInStore(SZStore store);
		public Collection monthsWithYearInStore(SZDate year, SZStore store);
		public Collection daysWithMonthInStore(SZDate month, SZStore store);
	}

	private SZTimeline() {
		super();
	}

	/**
	 * Every committed object of the class in the store, or null when there is none.
	 */
	public static Collection objectsOfClassInStore(Class c, SZStore store) {
		return( store.objectsWithSpecification(new SZSpecification(c, null)) );
	}

	/**
	 * Matches the year (type 1), the year and month (2) or the day (3) of the date.
	 */
	public static SZQualifier qualifierForDateOfType(SZDate date, int type) {
		if ( date == null ) {
			throw( new IllegalArgumentException("SZTimeline.qualifierForDateOfType: null date.") );
		}
		if ( ( type < Year ) || ( type > Day ) ) {
			throw( new IllegalArgumentException("SZTimeline.qualifierForDateOfType: unknown type " + type + ".") );
		}
		int[] values = { date.year(), date.month(), date.day() };
		SZQualifier[] qualifiers = new SZQualifier[type];
		for ( int i = 0; i < type; i++ ) {
			qualifiers[i] = new SZQualifier.KeyValue(Keys[i], "equal", String.valueOf(values[i]));
		}
		return( new SZQualifier.And(qualifiers) );
	}
}
