/*
 * Tests how processed mail turns into address, domain, organization, TLD and list objects in an
 * account's object store. The helper mail builds raw messages, TestSupport.process files each one,
 * and the tests read the resulting sender or list back. assertSame checks are there to prove that
 * later messages and case-variant lookups reuse the instances already stored. One test feeds dates
 * out of order to check the since and until ranges.
 */
package alt.dev.szmail;

import static org.junit.Assert.*;

import javax.mail.internet.InternetAddress;

import org.junit.Test;

import alt.dev.szobject.SZStore;

public class AddressTest {

	/**
	 * Fixed To, Subject and a 1 Dec date in the given year; extra header lines must each end in a
	 * newline. Every newline becomes CRLF, and the nanoTime suffix keeps each Message-ID distinct.
	 */
	static String mail(String from, String year, String headers) {
		return ("From: " + from + "\nTo: Me <me@example.com>\nSubject: Hi\nDate: Tue, 1 Dec " + year + " 12:00:00 +0000\n" + headers
				+ "Message-ID: <a-" + System.nanoTime() + "@example.org>\n\nHello.\n").replace("\n", "\r\n");
	}

	@Test
	public void processedMailGivesAddressNameDomainOrganizationAndTLD() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZStore store = account.identity().objectStore();
		// The display name "LEE, ann" should become "Lee Ann", and the whole address should be
		// lower-cased.
		SZAddress ann = TestSupport.process(account, mail("\"LEE, ann\" <Ann.Lee@Mail.Example.ORG>", "2026", "")).sender();
		assertEquals("ann.lee@mail.example.org", ann.address());
		assertEquals("Lee Ann", ann.name().value());
		SZDomain domain = ann.domain();
		assertEquals("mail.example.org", domain.name());
		assertEquals("Example Mail", domain.description());
		assertEquals("Example", ann.organization().name());
		assertEquals("org", domain.tld().code());
		// Lookups given other letter cases must return the very objects already stored.
		assertSame(ann, SZAddress.existingAddressWithAddressInStore(new InternetAddress("ANN.LEE@mail.example.org"), store));
		assertSame(domain, SZDomain.existingDomainWithValueInStore("MAIL.example.org", store));
		assertSame(domain.tld(), SZTLD.existingTLDWithValueInStore("org", store));
		// A second sender in the same domain should reuse that domain, so it ends with two
		// addresses.
		SZAddress bob = TestSupport.process(account, mail("Bob <bob@mail.example.org>", "2026", "")).sender();
		assertSame(domain, bob.domain());
		assertEquals(2, domain.addresses().size());
	}

	@Test
	public void domainAndOrganizationSinceAndUntilAreEarliestAndLatest() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		String acme = "Organization: Acme Corp\n";
		// Years arrive as 2021, 2019 and 2024, so since and until must be the earliest and latest
		// dates, not the first and last seen.
		SZDomain alpha = TestSupport.process(account, mail("abe@alpha.example.net", "2021", acme)).sender().domain();
		TestSupport.process(account, mail("mia@alpha.example.net", "2019", acme));
		TestSupport.process(account, mail("zed@alpha.example.net", "2024", acme));
		TestSupport.process(account, mail("bo@beta.example.net", "2018", acme));
		TestSupport.process(account, mail("cy@gamma.example.net", "2025", acme));
		assertEquals(2019, alpha.since().year());
		assertEquals(2024, alpha.until().year());
		SZOrganization org = alpha.organization();
		assertEquals("Acme Corp", org.name());
		// Three domains share the Organization header, so the organization spans 2018 to 2025.
		assertEquals(3, org.domains().size());
		assertEquals(2018, org.since().year());
		assertEquals(2025, org.until().year());
	}

	@Test
	public void listAddressComesFromListHeadersSenderOrListFilter() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		String ann = "Ann <ann@example.org>";
		SZList fans = TestSupport.process(account, mail(ann, "2025", "List-Id: Quokka fans <quokka@lists.example.org>\n")).list();
		assertEquals("quokka@lists.example.org", fans.address());
		assertEquals("Quokka fans", fans.toString());
		// A bare List-Id with the same address maps to the existing list and keeps its first name.
		assertSame(fans, TestSupport.process(account, mail(ann, "2026", "List-Id: <quokka@lists.example.org>\n")).list());
		assertEquals(2, fans.envelopes().size());
		assertEquals(2025, fans.since().year());
		assertEquals(2026, fans.until().year());
		assertSame(fans, SZList.existingListWithAddressInStore(new InternetAddress("quokka@lists.example.org"), account.identity().objectStore()));
		assertEquals("wombats@example.org", TestSupport.process(account, mail(ann, "2026", "X-Mailing-List: <wombats@example.org> archive/latest/7\n")).list().address());
		// An owner- Sender plus List-Unsubscribe makes a list named from the local part; a plain
		// Sender gives none.
		SZList owner = TestSupport.process(account, mail(ann, "2026", "Sender: owner-fans@example.net\nList-Unsubscribe: <mailto:off@example.net>\n")).list();
		assertEquals("owner-fans@example.net", owner.address());
		assertEquals("Owner Fans", owner.toString());
		assertNull(TestSupport.process(account, mail(ann, "2026", "Sender: secretary@example.org\n")).list());
		// With no list headers, a recipient such as announce@ is still expected to count as a
		// list.
		String announce = mail(ann, "2026", "").replace("To: Me <me@example.com>", "To: announce@example.net");
		assertEquals("announce@example.net", TestSupport.process(account, announce).list().address());
	}
}
