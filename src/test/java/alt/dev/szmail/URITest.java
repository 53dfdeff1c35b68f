/*
 * Checks SZURI: finding URIs in the text and HTML parts of processed mail and in bare text,
 * normalizing them, stripping them out of text, and the rule that a host needs a known domain or
 * an IP literal. Stores come from new identities, so earlier tests leave no URIs behind.
 */
package alt.dev.szmail;

import static org.junit.Assert.*;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import alt.dev.szfoundation.SZDate;
import alt.dev.szobject.SZStore;

public class URITest {

	/**
	 * urisInText returns null rather than an empty collection when it finds nothing, hence the
	 * null check before mapping each SZURI to its value.
	 */
	private static List values(Collection uris) {
		List values = new ArrayList();
		if (uris != null) {
			for (Object uri : uris) {
				values.add(((SZURI) uri).value());
			}
		}
		return values;
	}

	private static SZStore store() {
		return TestSupport.identity().objectStore();
	}

	@Test
	public void findsUrisInTextAndHtml() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		// A multipart/alternative mail: the bare host in the plain part, the mail address and the
		// HTML href must all be found.
		SZEnvelope e = TestSupport.process(account, "From: A <a@example.org>\r\nTo: me@example.com\r\nSubject: Links\r\nMessage-ID: <u-" + System.nanoTime() + "@example.org>\r\nDate: Mon, 14 Dec 2026 09:12:00 -0500\r\nMIME-Version: 1.0\r\nContent-Type: multipart/alternative; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nSee www.acme.com or write to bob@example.org.\r\n--b\r\nContent-Type: text/html\r\n\r\n<p>See <a href=\"http://www.widgets.org/shop\">the shop</a></p>\r\n--b--\r\n");
		List values = values(e.uris());
		// A bare www host gains the http scheme and a trailing slash.
		assertTrue(values.toString(), values.contains("http://www.acme.com/"));
		assertTrue(values.toString(), values.contains("mailto:bob@example.org"));
		assertTrue(values.toString(), values.contains("http://www.widgets.org/shop"));
	}

	@Test
	public void normalizesUris() throws Exception {
		// The host is lowercased, the default port 80 is dropped and %41 is decoded to "A", while
		// %20 stays escaped.
		assertEquals("http://example.com/a%20b?x=A", SZURI.normalizeURI(new URI("http://Example.COM:80/a%20b?x=%41")).toASCIIString());
		assertEquals("http://www.example.com/", SZURI.normalizeURI(new URI("HTTP://WWW.Example.com")).toString());
		assertEquals("http://example.com:8080/x", SZURI.normalizeURI(new URI("http://example.com:8080/x")).toString());
		// Without a scheme the URI cannot be normalized, and the result is null.
		assertNull(SZURI.normalizeURI(new URI("www.example.com")));
	}

	@Test
	public void removesUrisOnce() throws Exception {
		// Both links go, along with the spaces around them; if nothing is left, as in the
		// next-but-one case, the result is null.
		assertEquals("Acme", SZURI.removeUrisFromText("Acme www.acme.com acme.org", store(), SZDate.today()));
		assertEquals("no links", SZURI.removeUrisFromText("no links", store(), SZDate.today()));
		assertNull(SZURI.removeUrisFromText("www.acme.com", store(), SZDate.today()));
	}

	@Test
	public void urisNeedKnownDomainOrIp() throws Exception {
		SZStore store = store();
		// An IP literal counts as a host even though it has no domain.
		assertEquals("[http://192.0.2.7/status]", values(SZURI.urisInText("see http://192.0.2.7/status now", store, SZDate.today())).toString());
		// Neither a dotted version number nor a host under an unknown top-level name counts, so
		// the result is null, not empty.
		assertNull(SZURI.urisInText("version 1.2.3 at foo.zz", store, SZDate.today()));
		// Matching ignores case, so both spellings yield a single URI.
		assertEquals(1, SZURI.urisInText("www.acme.com WWW.ACME.COM", store, SZDate.today()).size());
	}
}
