/*
 * Wraps a millisecond instant in an immutable value that compares, hashes and prints by that
 * instant alone. Calendar fields are worked out on each call from a new GregorianCalendar in the
 * JVM's default zone, so year(), month() and day() for one instant can differ between machines in
 * different zones. Factory methods build a date from the clock, from a Date, from a raw time, or
 * from calendar fields at local midnight.
 */
package alt.dev.szfoundation;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** An immutable instant; year, month (1-based) and day are read in the JVM's time zone. */
public final class SZDate implements Comparable, Serializable {
	private static final long serialVersionUID = 1L;
	private final long _time;

	private SZDate(long time) {
		_time = time;
	}

	public static SZDate today() {
		return( new SZDate(System.currentTimeMillis()) );
	}

	public static SZDate dateWithDate(Date date) {
		if (date == null) throw( new IllegalArgumentException("SZDate.dateWithDate: null date.") );
		return( new SZDate(date.getTime()) );
	}

	public static SZDate dateWithTime(long time) {
		return( new SZDate(time) );
	}

	public static SZDate dateWithYear(int year) {
		return( dateWithYearMonthAndDay(year, 1, 1) );
	}

	public static SZDate dateWithYearAndMonth(int year, int month) {
		return( dateWithYearMonthAndDay(year, month, 1) );
	}

	public static SZDate dateWithYearMonthAndDay(int year, int month, int day) {
		Calendar calendar = new DaylightCalendar();
		// clear() resets the time-of-day fields, which would otherwise keep the current clock
		// time, so the result is local midnight.
		calendar.clear();
		// The month is 1-based here, and the lenient calendar rolls values over: month 13 gives
		// January of the next year, and day 0 gives the last day of the month before.
		calendar.set(year, month - 1, day);
		return( new SZDate(calendar.getTimeInMillis()) );
	}

	public int year() {
		return( calendar().get(Calendar.YEAR) );
	}

	public int month() {
		return( calendar().get(Calendar.MONTH) + 1 );
	}

	public int day() {
		return( calendar().get(Calendar.DAY_OF_MONTH) );
	}

	/** A new date shifted by calendar arithmetic; the receiver is unchanged. */
	public SZDate addYearMonthAndDay(int years, int months, int days) {
		Calendar calendar = calendar();
		// Years are added first, then months, then days, and the order matters at month ends: from
		// the 31st, adding one month into a 30-day month clamps to the 30th before any days are
		// added.
		calendar.add(Calendar.YEAR, years);
		calendar.add(Calendar.MONTH, months);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return( new SZDate(calendar.getTimeInMillis()) );
	}

	public Date internalDate() {
		return( new Date(_time) );
	}

	/** A new calendar at this instant that also answers the key "inDaylightTime". */
	public Calendar calendar() {
		Calendar calendar = new DaylightCalendar();
		calendar.setTimeInMillis(_time);
		return( calendar );
	}

	public int compareTo(Object object) {
		// Any argument that is not an SZDate throws ClassCastException.
		return( Long.compare(_time, ((SZDate) object)._time) );
	}

	public boolean equals(Object object) {
		return( object instanceof SZDate && ((SZDate) object)._time == _time );
	}

	public int hashCode() {
		return( Long.hashCode(_time) );
	}

	public String toString() {
		return( internalDate().toString() );
	}

	private static final class DaylightCalendar extends GregorianCalendar {
		/**
		 * Tells whether this calendar's instant falls in daylight saving time in the calendar's
		 * zone.
		 */
		public boolean inDaylightTime() {
			return( getTimeZone().inDaylightTime(getTime()) );
		}
	}
}
