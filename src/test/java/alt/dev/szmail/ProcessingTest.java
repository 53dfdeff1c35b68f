package alt.dev.szmail;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

public class ProcessingTest {

	/** A mail from Ann to me with a unique Message-ID; extra headers come before the body. */
	static String mail(String date, String headers, String body) {
		return ("From: Ann Lee <ann@example.org>\nTo: Me <me@example.com>\nSubject: Hello there\nDate: " + date + "\n" + headers
				+ "Message-ID: <p-" + System.nanoTime() + "@example.org>\n\n" + body + "\n").replace("\n", "\r\n");
	}

	static final String Day = "Mon, 14 Dec 2026 12:00:00 +0000";

	static int mailFiles(SZIdentity identity) {
		int count = 0;
		for (Iterator i = identity.mailStore().iterator(); i.hasNext(); i.next()) {
			count++;
		}
		return count;
	}

	static String text(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	public void processesSavedMailIntoEnvelope() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZEnvelope e = TestSupport.process(account, mail(Day, "Cc: bob@example.net\n", "Meet me at noon. Bring the maps."));
		assertEquals("Hello there", e.subject());
		assertEquals("ann@example.org", e.sender().address());
		assertEquals("me@example.com", ((SZAddress) e.recipients().iterator().next()).address());
		assertEquals("bob@example.net", ((SZAddress) e.copyRecipients().iterator().next()).address());
		assertTrue(e.firstSentence().startsWith("Meet me at noon."));
		assertEquals(account.id(), e.mail().accountID());
		File file = e.mail().file();
		assertTrue(file.exists());
		assertTrue(file.getPath().endsWith(String.join(File.separator, "", "2026", "12", "14", file.getName())));
	}

	@Test
	public void filterDropsSpamAndMailWithoutFromAndDeletesTheirFiles() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		assertNull(TestSupport.process(account, mail(Day, "X-Spam-Flag: YES\n", "Buy now.")));
		assertNull(TestSupport.process(account, mail(Day, "X-Spam-Status: Yes, hits=9\n", "Buy now.")));
		assertNull(TestSupport.process(account, mail(Day, "X-Spam-Status:  SPAM score\n", "Buy now.")));
		assertNull(TestSupport.process(account, mail(Day, "", "No sender.").replace("From: Ann Lee <ann@example.org>\r\n", "")));
		assertNotNull(TestSupport.process(account, mail(Day, "X-Spam-Status: No, hits=0\nX-Spam-Flag: NO\n", "Fine.")));
		assertEquals(1, mailFiles(account.identity()));
	}

	@Test
	public void duplicateMessageIDsAreDroppedAndTheirFilesDeleted() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZIdentity identity = account.identity();
		String text = mail(Day, "", "Once only.");
		SZEnvelope e = TestSupport.process(account, text);
		SZMail again = SZMail.mailWithMessageInStore(TestSupport.message(text), identity.mailStore());
		File file = again.file();
		assertTrue(file.exists());
		again.setAccountID(account.id());
		identity.queue().add(again);
		TestSupport.waitForQueue(identity);
		assertFalse(file.exists());
		SZMail.saveMessage(TestSupport.message(text), account);
		TestSupport.waitForQueue(identity);
		assertEquals(1, mailFiles(identity));
		assertTrue(e.mail().file().exists());
		SZSpecification spec = new SZSpecification(SZEnvelope.class, new SZQualifier.KeyValue("messageID", "equal", e.messageID()));
		assertEquals(1, identity.objectStore().objectsWithSpecification(spec).size());
	}

	static TreeSet parts(Collection dates, int part) {
		TreeSet set = new TreeSet();
		for (Iterator i = dates.iterator(); i.hasNext();) {
			SZDate d = (SZDate) i.next();
			set.add(part == 0 ? d.year() : part == 1 ? d.month() : d.day());
		}
		return set;
	}

	@Test
	public void browsesTimelineFilesContentAndDocuments() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZIdentity identity = account.identity();
		TestSupport.process(account, mail("Wed, 5 Mar 2025 12:00:00 +0000", "", "Old."));
		SZEnvelope plain = TestSupport.process(account, mail(Day, "", "Plain."));
		SZEnvelope withFile = TestSupport.process(account, mail("Sun, 20 Dec 2026 12:00:00 +0000",
				"MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=b1\n",
				"--b1\nContent-Type: text/plain\n\nSee the notes.\n--b1\nContent-Type: text/plain; name=notes.txt\n"
						+ "Content-Disposition: attachment; filename=notes.txt\nContent-Transfer-Encoding: base64\n\nQnV5IG1pbGsu\n--b1--"));
		SZTimeline.Handler timeline = SZEnvelope.timelineHandler();
		SZStore store = identity.objectStore();
		assertEquals(new TreeSet(List.of(2025, 2026)), parts(timeline.yearsInStore(store), 0));
		assertEquals(new TreeSet(List.of(12)), parts(timeline.monthsWithYearInStore(SZDate.dateWithYear(2026), store), 1));
		assertEquals(new TreeSet(List.of(14, 20)), parts(timeline.daysWithMonthInStore(SZDate.dateWithYearAndMonth(2026, 12), store), 2));
		assertEquals(3, mailFiles(identity));
		assertTrue(text((InputStream) plain.content()).contains("Subject: Hello there"));
		SZDocument doc = (SZDocument) withFile.documents().iterator().next();
		assertEquals("notes.txt", doc.fileName());
		assertEquals("Buy milk.", text(doc.inputStream()));
	}

	@Test
	public void deleteRemovesFileAndEmptyDirectories() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZIdentity identity = account.identity();
		SZEnvelope first = TestSupport.process(account, mail(Day, "", "First."));
		SZEnvelope second = TestSupport.process(account, mail(Day, "", "Second."));
		File firstFile = first.mail().file();
		File day = firstFile.getParentFile();
		first.delete();
		assertFalse(firstFile.exists());
		assertTrue(day.isDirectory());
		assertNull(SZEnvelope.envelopeWithMessageIDInStore(first.messageID(), identity.objectStore()));
		second.delete();
		assertFalse(day.getParentFile().getParentFile().exists());
		assertTrue(identity.mailStore().directory().isDirectory());
		assertNull(SZEnvelope.timelineHandler().yearsInStore(identity.objectStore()));
	}
}
