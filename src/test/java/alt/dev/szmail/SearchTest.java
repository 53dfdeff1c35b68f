package alt.dev.szmail;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import alt.dev.szfoundation.SZDate;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

public class SearchTest {

	static String mail(String from, String day, String headers, String subject, String body) {
		return ("From: " + from + "\nTo: Me <me@example.com>\nSubject: " + subject + "\nDate: " + day + " Dec 2026 12:00:00 +0000\n" + headers
				+ "Message-ID: <s-" + System.nanoTime() + "@example.org>\n\n" + body + "\n").replace("\n", "\r\n");
	}

	@Test
	public void searchRanksByKeysAndMarksCapsFetchesAndDropsDiscarded() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZStore store = account.identity().objectStore();
		SZEnvelope[] e = new SZEnvelope[5];
		for (int i = 0; i < e.length; i++) {
			e[i] = TestSupport.process(account, mail((i == 4) ? "Quokka Fan <fan@example.org>" : "Ann <ann@example.org>", String.valueOf(10 + i), "", "Quokka report " + i, "Nothing new."));
		}
		SZEnvelope seen = TestSupport.process(account, mail("Ann <ann@example.org>", "9", "", "Other", "Nothing new today, nothing new yesterday and nothing new in a week or so. A quokka was seen."));
		SZEnvelope.ResultSet found = (SZEnvelope.ResultSet) SZEnvelope.envelopesWithValueInStore("QUOKKA", null, store);
		assertEquals(5, found.hitCount());
		assertEquals(List.of(e[4], e[3], e[2], seen), found);
		seen.setRead(SZDate.today());
		seen.setFlagged(SZDate.today());
		e[3].setDiscarded(SZDate.today());
		found = (SZEnvelope.ResultSet) SZEnvelope.envelopesWithValueInStore("quokka", null, store);
		assertEquals(List.of(seen, e[4], e[2]), found);
		assertNull(SZEnvelope.envelopesWithValueInStore("wombat", null, store));
	}

	static List fetch(SZSpecification spec, SZEnvelope e) {
		return e.store().objectsWithSpecification(spec);
	}

	@Test
	public void ligatureSpecificationsSelectByNameDateAndList() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		String list = "List-Id: Quokka fans <quokka@lists.example.org>\n";
		SZEnvelope annPlain = TestSupport.process(account, mail("Ann <ann@example.org>", "10", "", "Hi", "Plain."));
		SZEnvelope annList = TestSupport.process(account, mail("Ann <ann@example.org>", "11", list, "Hi all", "To the list."));
		SZEnvelope bobList = TestSupport.process(account, mail("Bob <bob@example.net>", "11", list, "Hi too", "Also."));
		SZName ann = annPlain.senderName();
		SZName me = ((SZAddress) annPlain.recipients().iterator().next()).name();
		SZList quokka = annList.list();
		SZDate day = annList.creationDate();
		assertEquals(List.of(annList), fetch(SZDateLigature.specification(day, ann), annList));
		assertEquals(List.of(bobList), fetch(SZListLigature.specification(quokka, day, bobList.senderName()), annList));
		assertEquals(List.of(annList), fetch(SZNameLigature.specification(ann, quokka), annList));
		assertEquals(List.of(annPlain), fetch(SZNameLigature.specification(ann, annPlain.creationDate()), annList));
		assertEquals(List.of(annList, annPlain), fetch(SZNameLigature.specification(ann, me), annList));
		try {
			SZListLigature.specification(quokka, null, ann);
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("SZListLigature.specification: null date.", expected.getMessage());
		}
	}
}
