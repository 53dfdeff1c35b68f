package alt.dev.szmail;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;

public class LookupTest {

	private static SZEnvelope mail(SZAccount account, String from, String headers) throws Exception {
		return TestSupport.process(account, "From: " + from + "\r\nTo: me@example.com\r\nSubject: Hello\r\nMessage-ID: <l-" + System.nanoTime() + "@example.org>\r\n" + headers + "\r\nHello.\r\n");
	}

	private static SZEnvelope dated(SZAccount account, String zone) throws Exception {
		return mail(account, "a@example.org", "Date: Mon, 14 Dec 2026 09:12:00 " + zone + "\r\n");
	}

	private static <T> T poll(Callable<T> lookup, String expected) throws Exception {
		T result = null;
		for (int i = 0; i < 100; i++) {
			result = lookup.call();
			if ((result != null) && ((expected == null) || result.toString().contains(expected))) {
				break;
			}
			Thread.sleep(100);
		}
		return result;
	}

	@Test
	public void looksUpFaces() throws Exception {
		TestSupport.startWebStandIn();
		SZAccount account = TestSupport.account("me@example.com");
		SZAddress john = mail(account, "John <john@example.com>", "").sender();
		SZFace face = poll(john::face, null);
		assertEquals("image/gif", face.contentType());
		assertTrue(face.content().length > 0);
		assertTrue(face.uri().toString().endsWith("/com/example/john/face.gif"));
		SZAddress bob = mail(account, "bob@example.org", "").sender();
		SZFace domainFace = poll(bob::face, "domains");
		assertNotNull("a face sent chunked is kept", domainFace);
		assertTrue(domainFace.uri().toString().endsWith("/domains/org/example/unknown/face.gif"));
		SZAddress carol = mail(account, "carol@example.net", "").sender();
		assertTrue(poll(carol::face, "domains").uri().toString().endsWith("/domains/net/unknown/face.gif"));
	}

	@Test
	public void locatesSender() throws Exception {
		TestSupport.startWebStandIn();
		SZAccount account = TestSupport.account("me@example.com");
		SZEnvelope e = mail(account, "a@example.org", "Received: from relay [192.0.2.5] by mx.example.com\r\nReceived: from relay [192.0.2.5] by relay2\r\nReceived: from origin [198.51.100.7] by relay (10.0.0.2)\r\n");
		List addresses = (List) e.addresses();
		assertEquals(4, addresses.size());
		assertEquals(addresses.get(0), addresses.get(1));
		assertEquals(3, new HashSet(addresses).size());
		SZLocation location = poll(e::location, "Portland");
		assertTrue(location.altDescription().startsWith("Portland, Or, "));
		SZEnvelope f = mail(account, "carol@example.net", "Received: from lan [10.1.2.3] by mx\r\n");
		assertEquals("Sydney", poll(f::location, "Sydney").description());
	}

	@Test
	public void takesTimeZoneFromDate() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZTimeZone tz = dated(account, "-0500").timeZone();
		int local = TimeZone.getDefault().getRawOffset() / 3600000;
		assertEquals(TimeZone.getTimeZone("EST").getDisplayName(), tz.name());
		assertEquals(-5 - local, tz.difference());
		assertEquals(5 - local, dated(account, "+0530").timeZone().difference());
		assertEquals(0, dated(account, "EDT").timeZone().compareTo(dated(account, "-0400").timeZone()));
		assertEquals(0, dated(account, "EDx").timeZone().compareTo(dated(account, "+0000").timeZone()));
		SZEnvelope newest = null;
		for (String date : new String[] { "12 Dec 2026 09:12:00 +0530", "13 Dec 2026 09:12:00 +0530", "14 Dec 2026 09:12:00 -0500" }) {
			newest = mail(account, "in@example.org", "Date: " + date + "\r\n");
		}
		assertEquals("most frequent zone", TimeZone.getTimeZone("IST").getDisplayName(), newest.sender().name().timeZone().name());
	}
}
