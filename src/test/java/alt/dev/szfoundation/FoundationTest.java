/*
 * Checks the foundation helpers through their public calls, one test per helper. Two small helpers
 * build maps from key-value pairs and evaluate a single key-value qualifier. The queue restart
 * test runs QueueReader in two more JVMs to see what a persisted queue holds.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import alt.dev.szmail.TestSupport;

public class FoundationTest {

	/**
	 * Builds a map from alternating keys and values; map("a", "1", "b", "2") has two entries.
	 */
	private static Map map(Object... pairs) {
		Map map = new HashMap();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static boolean holds(Object object, String key, String operator, Object value) {
		return new SZQualifier.KeyValue(key, operator, value).evaluateWithObject(object);
	}

	/**
	 * An unset key equals null and differs from any value. contains checks list elements whole but
	 * strings case-insensitively as substrings, so "o wOR" is found in "Hello World". like anchors
	 * at the start with * as wildcard, and the dot in "*acme.*" must be a real dot.
	 */
	@Test
	public void qualifierOperators() {
		Map set = map("k", "Hello World"), unset = map();
		assertTrue(holds(unset, "k", "equal", null));
		assertFalse(holds(set, "k", "equal", null));
		assertTrue(holds(set, "k", "notEqual", null));
		assertFalse(holds(unset, "k", "notEqual", null));
		assertFalse(holds(unset, "k", "equal", "x"));
		assertTrue(holds(unset, "k", "notEqual", "x"));
		assertTrue(holds(map("k", Arrays.asList("a", "b")), "k", "contains", "b"));
		assertFalse(holds(map("k", Arrays.asList("ab")), "k", "contains", "a"));
		assertTrue(holds(set, "k", "contains", "o wOR"));
		assertFalse(holds(unset, "k", "contains", "o"));
		assertTrue(holds(map("k", "image/png"), "k", "like", "image*"));
		assertFalse(holds(map("k", "an image"), "k", "like", "image*"));
		assertTrue(holds(map("k", "www.acme.com"), "k", "like", "*acme.*"));
		assertFalse(holds(map("k", "acmeXcom"), "k", "like", "*acme.*"));
		assertTrue(holds(map("k", "a b c"), "k", "like", "*b*"));
	}

	/**
	 * Null members of And and Or are skipped. The filter returns a new list, so clearing it leaves
	 * the source's three maps; it gives null for no match or a null collection.
	 */
	@Test
	public void qualifierAndOrAndFilter() {
		SZQualifier a = new SZQualifier.KeyValue("a", "equal", "1"), b = new SZQualifier.KeyValue("b", "equal", "2");
		Map both = map("a", "1", "b", "2"), onlyA = map("a", "1");
		assertTrue(new SZQualifier.And(new SZQualifier[] { a, null, b }).evaluateWithObject(both));
		assertFalse(new SZQualifier.And(new SZQualifier[] { null, a, b }).evaluateWithObject(onlyA));
		assertTrue(new SZQualifier.Or(Arrays.asList(b, null, a)).evaluateWithObject(onlyA));
		assertFalse(new SZQualifier.Or(Arrays.asList(b)).evaluateWithObject(onlyA));
		List source = new ArrayList(Arrays.asList(both, onlyA, map("a", "3")));
		List result = (List) SZQualifier.filteredCollectionWithQualifier(source, a);
		assertEquals(Arrays.asList(both, onlyA), result);
		result.clear();
		assertEquals(3, source.size());
		assertNull(SZQualifier.filteredCollectionWithQualifier(source, new SZQualifier.KeyValue("a", "equal", "9")));
		assertNull(SZQualifier.filteredCollectionWithQualifier(null, a));
	}

	/**
	 * Reachable only through private members, to show that key-value access gets past private
	 * visibility.
	 */
	private static class Link {
		private final String recipient;

		Link(String recipient) {
			this.recipient = recipient;
		}

		private String recipient() {
			return recipient;
		}
	}

	/**
	 * Over a list, valueForKey flattens nested collections and drops nulls, so [1, null, 2], an
	 * empty map, null and 3 give [1, 2, 3]. Duplicates stay; an all-empty result, a null step in a
	 * key path or an unknown key gives null.
	 */
	@Test
	public void keyValueCollectionsAndPrivateAccessors() {
		List maps = Arrays.asList(map("k", Arrays.asList(1, null, 2)), map(), null, map("k", 3));
		assertEquals(Arrays.asList(1, 2, 3), SZKeyValue.valueForKey(maps, "k"));
		assertNull(SZKeyValue.valueForKey(Arrays.asList(map(), map("k", Collections.emptyList())), "k"));
		assertEquals(Arrays.asList("x", "y", "x"), SZKeyValue.valueForKey(Arrays.asList(new Link("x"), new Link("y"), new Link("x")), "recipient"));
		assertEquals(Integer.valueOf(3), SZKeyValue.valueForKeyPath(new Link("abc"), "recipient.length"));
		assertNull(SZKeyValue.valueForKeyPath(new Link(null), "recipient.length"));
		assertNull(SZKeyValue.valueForKey(new Link("x"), "noSuchKey"));
	}

	@Test
	public void keyValueCalendarPaths() {
		// The default time zone is global to the JVM, so the test sets New York for its checks and
		// restores the old zone in finally; 3600000 ms is a one-hour daylight shift.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			assertEquals(Boolean.TRUE, SZKeyValue.valueForKeyPath(SZDate.dateWithYearMonthAndDay(2026, 7, 1), "calendar.inDaylightTime"));
			assertEquals(Boolean.FALSE, SZKeyValue.valueForKeyPath(SZDate.dateWithYearMonthAndDay(2026, 1, 1), "calendar.inDaylightTime"));
			assertEquals(Integer.valueOf(3600000), SZKeyValue.valueForKeyPath(SZDate.today(), "calendar.timeZone.DSTSavings"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void keyValueComparator() {
		// With true the comparator sorts descending and with false ascending; in both orders the
		// map lacking n ends last.
		List list = new ArrayList(Arrays.asList(map("n", 2), map(), map("n", 5), map("n", 1)));
		Collections.sort(list, new SZKeyValue.Comparator("n", true));
		assertEquals(Arrays.asList(5, 2, 1), SZKeyValue.valueForKey(list, "n"));
		assertEquals(map(), list.get(3));
		Collections.sort(list, new SZKeyValue.Comparator("n", false));
		assertEquals(Arrays.asList(1, 2, 5), SZKeyValue.valueForKey(list, "n"));
		assertEquals(map(), list.get(3));
	}

	@Test
	public void queueOrder() {
		// nanoTime makes a fresh queue name, since queues outlive the test run. next only peeks,
		// returning "a" twice until remove drops it, and an equal but distinct name string finds
		// the same queue.
		String name = "FoundationTest.order." + System.nanoTime();
		SZQueue queue = SZQueue.queueWithName(name);
		assertFalse(queue.hasNext());
		assertNull(queue.next());
		queue.add("a");
		queue.add("b");
		assertSame(queue, SZQueue.queueWithName(new String(name)));
		assertEquals("a", queue.next());
		assertEquals("a", queue.next());
		queue.remove();
		assertTrue(queue.hasNext());
		assertEquals("b", queue.next());
		queue.remove();
		assertFalse(queue.hasNext());
	}

	public static class QueueReader {
		/**
		 * Drains the queue, removing each item after printing it, so a later run on the same queue
		 * sees only what is left.
		 */
		public static void main(String[] args) {
			SZQueue queue = SZQueue.queueWithName(args[0]);
			StringBuilder items = new StringBuilder();
			for (; queue.hasNext(); queue.remove()) {
				items.append(queue.next()).append(' ');
			}
			System.out.println("items: " + items);
		}
	}

	@Test
	public void queueSurvivesRestart() throws Exception {
		String name = "FoundationTest.restart." + System.nanoTime();
		SZQueue queue = SZQueue.queueWithName(name);
		queue.add("a");
		queue.add("b");
		queue.add("c");
		queue.remove();
		// After "a" is removed the first child JVM prints b and c; its removals persist, so the
		// second child prints nothing.
		assertTrue(TestSupport.runInSecondJVM(QueueReader.class, name).contains("items: b c \n"));
		assertTrue(TestSupport.runInSecondJVM(QueueReader.class, name).contains("items: \n"));
	}

	@Test
	public void uuidCarriesTime() {
		// Both ids carry the same time yet differ through their random half; a negative time is
		// stored as 0.
		long time = 1796000000123L;
		byte[] one = SZUUID.uuidWithTime(time), two = SZUUID.uuidWithTime(time);
		assertEquals(16, one.length);
		assertEquals(time, SZUUID.timeWithUUID(one));
		assertEquals(time, SZUUID.timeWithUUID(two));
		assertFalse(SZUUID.equals(one, two));
		assertEquals(0, SZUUID.timeWithUUID(SZUUID.uuidWithTime(-5)));
	}

	@Test
	public void dates() {
		// A year-and-month date starts on day 1. One day back from 1 March 2024 is the leap day 29
		// February, one day past 31 December rolls the year, and adding returns a new date,
		// leaving march in month 3.
		SZDate march = SZDate.dateWithYearAndMonth(2024, 3);
		assertEquals(2024, march.year());
		assertEquals(3, march.month());
		assertEquals(1, march.day());
		assertEquals(SZDate.dateWithYearMonthAndDay(2024, 2, 29), march.addYearMonthAndDay(0, 0, -1));
		assertEquals(SZDate.dateWithYearMonthAndDay(2025, 1, 1), SZDate.dateWithYearMonthAndDay(2024, 12, 31).addYearMonthAndDay(0, 0, 1));
		assertEquals(SZDate.dateWithYearMonthAndDay(2025, 4, 1), march.addYearMonthAndDay(1, 1, 0));
		assertEquals(3, march.month());
		assertTrue(march.compareTo(SZDate.dateWithYear(2024)) > 0);
	}

	@Test
	public void countedSetMostFrequentFirst() {
		// Iteration runs from most to least frequent: c with 3, b with 2, a with 1. As a
		// comparator the set puts the unseen z, count 0, last.
		SZCountedSet set = new SZCountedSet(Arrays.asList("a", "b", "c", "b", "c", "c"));
		assertEquals(3, set.size());
		assertEquals(Arrays.asList("c", "b", "a"), new ArrayList(set));
		assertEquals(2, set.countForObject("b"));
		assertEquals(0, set.countForObject("z"));
		List list = new ArrayList(Arrays.asList("z", "a", "c", "b"));
		Collections.sort(list, set);
		assertEquals(Arrays.asList("c", "b", "a", "z"), list);
		assertTrue(new SZCountedSet(null).isEmpty());
	}

	@Test
	public void collectionMapKeepsEveryValue() {
		// Each put appends to the key's list instead of replacing, and a key counts once however
		// many values it holds.
		SZCollectionMap map = new SZCollectionMap();
		map.put("X-Spam", "yes");
		map.put("X-Spam", "spam");
		map.put("X-Other", "no");
		assertEquals(Arrays.asList("yes", "spam"), map.get("X-Spam"));
		assertEquals(2, map.keySet().size());
	}

	@Test
	public void configuration() throws Exception {
		// A missing configuration is still returned, with null keys and the caller's defaults. A
		// value of another type, like the boolean links asked for as an int, also falls back to
		// the default.
		SZConfiguration missing = SZConfiguration.get("FoundationTest.missing" + System.nanoTime());
		assertNotNull(missing);
		assertNull(missing.keys());
		assertEquals(7, missing.get("x", 7));
		assertTrue(missing.get("x", true));
		assertNull(missing.get("x", (String) null));
		List keys = (List) SZConfiguration.get("SpamHeader").keys();
		Collections.sort(keys);
		assertEquals(Arrays.asList("X-Spam-Flag", "X-Spam-Status.1", "X-Spam-Status.2"), keys);
		assertEquals("spam", SZConfiguration.get("SpamHeader").get((Object) "X-Spam-Status.2", "none"));
		SZConfiguration envelope = SZConfiguration.get(alt.dev.szmail.SZEnvelope.class);
		assertEquals(3, envelope.get("fetch.limit", 20));
		assertTrue(envelope.get("links", false));
		assertEquals(9, envelope.get("links", 9));
		assertEquals("To", SZConfiguration.get(Class.forName("alt.dev.szmail.SZMail$ListFilter")).get("announce@example.net", (String) null));
	}

	@Test
	public void strings() {
		// Only leading and trailing non-letters and non-digits go; a string made only of them
		// becomes empty, and null throws.
		assertEquals("a@b.c", SZString.trimNonLetterOrDigit("<a@b.c>"));
		assertEquals("1x2", SZString.trimNonLetterOrDigit(" (1x2), "));
		assertEquals("", SZString.trimNonLetterOrDigit("-/-"));
		try {
			SZString.trimNonLetterOrDigit(null);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// Empty pieces between and after separators are kept, and the returned list can be
		// changed.
		List parts = SZString.componentsSeparatedByString("a..b.", ".");
		assertEquals(Arrays.asList("a", "", "b", ""), parts);
		parts.remove(0);
		assertEquals(Arrays.asList("x, y"), SZString.componentsSeparatedByString("x, y", ";"));
		// Patterns match the whole expression: * and ? are wildcards, a dot is literal, and a
		// pattern starting with [ gives false instead of an error.
		assertTrue(SZString.expressionMatchesPattern("virus.exe", "*.exe"));
		assertFalse(SZString.expressionMatchesPattern("virus.exe.txt", "*.exe"));
		assertFalse(SZString.expressionMatchesPattern("virusXexe", "*.exe"));
		assertTrue(SZString.expressionMatchesPattern("a.exe", "?.exe"));
		assertFalse(SZString.expressionMatchesPattern("file[1].txt", "[*"));
	}

	@Test
	public void hexRoundTrip() {
		byte[] bytes = { 0, -1, 16, 127, -128 };
		// Encoding is lowercase; decoding takes either case and rejects an odd length or a non-hex
		// digit.
		assertEquals("00ff107f80", SZHexCoder.encode(bytes));
		assertArrayEquals(bytes, SZHexCoder.decode("00FF107F80"));
		for (String bad : new String[] { "abc", "zz" }) {
			try {
				SZHexCoder.decode(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
