/*
 * Tests SZStore and SZTimeline: the identity map, what saveChanges, clear and delete make visible,
 * fetch limits and date order, canonical stores by name, date qualifiers on envelopes, and data
 * that must survive into a second JVM. Unsaved objects are reachable by ID but not by query until
 * saved. The restart test saves both of the identity's stores, then runs Restart in a new process
 * and compares its one printed line.
 */
package alt.dev.szobject;

import static org.junit.Assert.*;

import java.util.Collection;
import java.util.List;

import org.junit.Test;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZMail;
import alt.dev.szmail.SZMailProcessor;
import alt.dev.szmail.SZTag;
import alt.dev.szmail.TestSupport;

public class StoreTest {

	private static String mail(String messageID) {
		// The fixed date 2026-12-14 is what the timeline test matches against.
		return "From: A B <a@example.org>\r\nTo: me@example.com\r\nSubject: Store test\r\nMessage-ID: " + messageID
			+ "\r\nDate: Mon, 14 Dec 2026 12:00:00 +0000\r\n\r\nHello world. Second sentence.\r\n";
	}

	private static String messageID() {
		return "<store-" + System.nanoTime() + "@example.org>";
	}

	private static SZStore newStore() {
		// A fresh name per call, so each test starts from an empty store.
		return SZStore.storeWithName("StoreTest." + System.nanoTime());
	}

	private static SZTag tag(SZStore store, String header, SZDate date) {
		// Created but not saved; queries find it only after saveChanges.
		SZTag tag = (SZTag) SZObject.createInstanceOfClassInStore(SZTag.class, store, date);
		tag.takeValueForKey(header, "header");
		return tag;
	}

	private static SZSpecification headers(String pattern) {
		// "like" with "*" as wildcard, so "x-*" matches every header starting with "x-".
		return new SZSpecification(SZTag.class, new SZQualifier.KeyValue("header", "like", pattern));
	}

	@Test
	public void commitClearAndDelete() {
		SZStore store = newStore();
		SZTag kept = tag(store, "x-kept", null);
		// Before any commit, lookup by ID and createInstanceInStore both return the same object.
		assertSame(kept, store.objectWithID(kept.id()));
		assertSame(kept, SZDescription.descriptionForClass(SZTag.class).createInstanceInStore(store, kept.id()));
		// Yet queries do not see it, and an empty result is null, not an empty collection.
		assertNull(SZTag.tagWithHeader("x-kept", store));
		assertNull(SZTag.tagsWithStore(store));
		kept.saveChanges();
		assertSame(kept, SZTag.tagWithHeader("x-kept", store));
		SZTag dropped = tag(store, "x-dropped", null);
		// clear drops only unsaved objects; kept was already saved and stays.
		store.clear();
		assertNull(store.objectWithID(dropped.id()));
		assertSame(kept, store.objectWithID(kept.id()));
		assertEquals(1, SZTag.tagsWithStore(store).size());
		// delete removes the tag from both ID lookup and queries.
		kept.delete();
		assertNull(store.objectWithID(kept.id()));
		assertNull(SZTag.tagWithHeader("x-kept", store));
		assertNull(SZTag.tagsWithStore(store));
	}

	@Test
	public void fetchLimitAndRecentObjects() {
		SZStore store = newStore();
		// Five x- tags dated 2001 to 2005, plus one y- tag of 2006 that the "x-*" pattern must
		// skip.
		for (int year = 2001; year <= 2005; year++) {
			tag(store, "x-" + year, SZDate.dateWithYear(year)).saveChanges();
		}
		tag(store, "y-2006", SZDate.dateWithYear(2006)).saveChanges();
		SZSpecification spec = headers("x-*");
		spec.setFetchLimit(3);
		List found = store.objectsWithSpecification(spec);
		// lastFetchCount gives all 5 matches, although the fetch limit returns only 3.
		assertEquals(5, spec.lastFetchCount());
		assertEquals(3, found.size());
		// Newest first: with a limit of 3 the results are 2005, 2004, 2003.
		assertEquals("x-2005", ((SZTag) found.get(0)).header());
		assertEquals("x-2003", ((SZTag) found.get(2)).header());
		List all = store.objectsWithSpecification(headers("*"));
		// recentObjects keeps the n newest by date, here 2006 and 2005.
		List recent = SZStore.recentObjects(all, 2);
		assertEquals("y-2006", ((SZTag) recent.get(0)).header());
		assertEquals("x-2005", ((SZTag) recent.get(1)).header());
		assertEquals(6, all.size());
		SZSpecification none = headers("z-*");
		// No match gives null, and the count falls to 0.
		assertNull(store.objectsWithSpecification(none));
		assertEquals(0, none.lastFetchCount());
	}

	@Test
	public void storesAreCanonical() {
		String name = "StoreTest.canonical." + System.nanoTime();
		// Stores are looked up by name's value, so an equal but distinct String returns the same
		// instance.
		assertSame(SZStore.storeWithName(name), SZStore.storeWithName(new String(name)));
		assertSame(SZStore.defaultStore(), SZStore.defaultStore());
		try {
			SZStore.storeWithName(null);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void timelineQualifierMatchesEnvelopeDate() throws Exception {
		SZAccount account = TestSupport.account("timeline@example.com");
		SZEnvelope envelope = TestSupport.process(account, mail(messageID()));
		SZDate day = SZDate.dateWithYearMonthAndDay(2026, 12, 14);
		// Type 3 matches the day, 2 the month and 1 the year; one day or one month later fails.
		assertTrue(SZTimeline.qualifierForDateOfType(day, 3).evaluateWithObject(envelope));
		assertTrue(SZTimeline.qualifierForDateOfType(SZDate.dateWithYearAndMonth(2026, 12), 2).evaluateWithObject(envelope));
		assertTrue(SZTimeline.qualifierForDateOfType(SZDate.dateWithYear(2026), 1).evaluateWithObject(envelope));
		assertFalse(SZTimeline.qualifierForDateOfType(day.addYearMonthAndDay(0, 0, 1), 3).evaluateWithObject(envelope));
		assertFalse(SZTimeline.qualifierForDateOfType(day.addYearMonthAndDay(0, 1, 0), 2).evaluateWithObject(envelope));
		// The same qualifier works as a store query and finds just this envelope.
		List found = envelope.store().objectsWithSpecification(new SZSpecification(SZEnvelope.class, SZTimeline.qualifierForDateOfType(day, 3)));
		assertEquals(1, found.size());
		assertSame(envelope, found.get(0));
		try {
			SZTimeline.qualifierForDateOfType(null, 3);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	private static int count(Class c, SZStore store, String key, Object value) {
		// Filters every object of the class on key equal to value; a null result counts as 0.
		Collection all = SZQualifier.filteredCollectionWithQualifier(SZTimeline.objectsOfClassInStore(c, store), new SZQualifier.KeyValue(key, "equal", value));
		return (all == null) ? 0 : all.size();
	}

	/**
	 * Runs in the second JVM: reloads the identity by name, the account by address and the
	 * envelope by Message-ID, then saves the same message again; the expected output needs
	 * queued=false and envelopes=1, so the resaved message neither queues nor adds an envelope.
	 */
	public static class Restart {
		public static void main(String[] args) throws Exception {
			SZIdentity identity = SZIdentity.identityWithNameAndSignature(args[0], "secret");
			SZAccount account = identity.accountWithAddress(args[1]);
			SZEnvelope envelope = SZEnvelope.envelopeWithMessageIDInStore(args[2], identity.objectStore());
			SZMail.saveMessage(TestSupport.message(mail(args[2])), account);
			// Read before the processor starts, so the processor cannot have emptied the queue
			// yet.
			boolean queued = identity.queue().hasNext();
			SZMailProcessor.processorWithIdentity(identity);
			TestSupport.waitForQueue(identity);
			System.out.println("account=" + account.name() + " subject=" + envelope.subject() + " queued=" + queued
				+ " identities=" + count(SZIdentity.class, SZStore.defaultStore(), "name", args[0])
				+ " accounts=" + count(SZAccount.class, identity.store(), "name", args[1])
				+ " envelopes=" + count(SZEnvelope.class, identity.objectStore(), "messageID", args[2]));
			// Ends the process at once with status 0, as runInSecondJVM requires, whatever threads
			// are still running.
			System.exit(0);
		}
	}

	@Test
	public void identityAccountAndEnvelopeSurviveRestart() throws Exception {
		String address = "restart" + System.nanoTime() + "@example.com", messageID = messageID();
		SZAccount account = TestSupport.account(address);
		SZIdentity identity = account.identity();
		assertNotNull(TestSupport.process(account, mail(messageID)));
		// Both stores are committed so that the second JVM can read them.
		identity.store().saveChanges();
		identity.objectStore().saveChanges();
		String output = TestSupport.runInSecondJVM(Restart.class, identity.name(), address, messageID);
		assertTrue(output, output.contains("account=" + address + " subject=Store test queued=false identities=1 accounts=1 envelopes=1\n"));
	}
}
