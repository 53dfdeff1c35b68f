package alt.dev.szmail;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.junit.Test;

public class DocumentTest {

	private static String headers(String from, String id, String type) {
		return "From: " + from + "\r\nTo: me@example.com\r\nSubject: Docs\r\nMessage-ID: <" + id + "-" + System.nanoTime() + "@example.org>\r\nDate: Mon, 14 Dec 2026 09:12:00 -0500\r\nMIME-Version: 1.0\r\nContent-Type: " + type + "\r\n\r\n";
	}

	private static String mixed(String parts) {
		return headers("A <a@example.org>", "d", "multipart/mixed; boundary=\"m\"") + "--m\r\nContent-Type: text/plain\r\n\r\nOuter text.\r\n" + parts + "--m--\r\n";
	}

	private static String attachment(String type, String name, String body) {
		return "--m\r\nContent-Type: " + type + "; name=\"" + name + "\"\r\nContent-Disposition: attachment; filename=\"" + name + "\"\r\n\r\n" + body + "\r\n";
	}

	private static String entry(String subject, String body) {
		return "From: B <b@example.net>\r\nSubject: " + subject + "\r\nMessage-ID: <" + subject.replace(' ', '-') + System.nanoTime() + "@example.net>\r\nDate: Sun, 13 Dec 2026 08:00:00 +0000\r\n\r\n" + body + "\r\n";
	}

	private static String decode(String text) throws Exception {
		return SZTextDecoder.decode(TestSupport.message(text));
	}

	@Test
	public void keepsNamedAttachments() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZEnvelope e = TestSupport.process(account, mixed(attachment("application/pdf", "report.pdf", "%PDF-1.4 test") + attachment("application/octet-stream", "setup.exe", "MZ") + attachment("application/ms-tnef", "winmail.dat", "x")));
		assertEquals(1, e.documents().size());
		SZDocument document = (SZDocument) e.documents().iterator().next();
		assertEquals("report.pdf", document.fileName());
		assertEquals("%PDF-1.4 test", new String(document.inputStream().readAllBytes()).trim());
		assertSame(e, document.parentDocument());
		assertTrue(e.attachment().contains("report.pdf"));
	}

	@Test
	public void linksCardToExistingAddress() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		TestSupport.process(account, headers("Bob <bob@example.org>", "bob", "text/plain") + "Hi.\r\n");
		String text = Base64.getMimeEncoder().encodeToString("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob\r\nEMAIL;TYPE=INTERNET:bob@example.org\r\nEMAIL:nobody@example.net\r\nEND:VCARD".getBytes());
		SZEnvelope e = TestSupport.process(account, mixed(attachment("text/x-vcard", "bob.vcf", text).replace("\r\n\r\n", "\r\nContent-Transfer-Encoding: base64\r\n\r\n")));
		SZCard card = (SZCard) e.documents().iterator().next();
		assertSame(card, SZAddress.existingAddressWithAddressInStore(new InternetAddress("bob@example.org"), e.store()).card());
		assertNull(SZAddress.existingAddressWithAddressInStore(new InternetAddress("nobody@example.net"), e.store()));
	}

	@Test
	public void nestsForwardedAndDigestMessages() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZEnvelope e = TestSupport.process(account, mixed("--m\r\nContent-Type: message/rfc822\r\n\r\n" + entry("Inner one", "First inner.") + "--m\r\nContent-Type: multipart/digest; boundary=\"g\"\r\n\r\n--g\r\n\r\n" + entry("Inner two", "Second inner.") + "--g--\r\n"));
		List subjects = new ArrayList();
		for (Object o : e.documents()) {
			SZEnvelope child = (SZEnvelope) o;
			subjects.add(child.subject());
			assertSame(e, child.parentDocument());
			assertSame(child, SZEnvelope.envelopeWithMessageIDInStore(child.messageID(), e.store()));
			assertTrue(child.mail().file().isFile());
		}
		assertEquals("[Inner one, Inner two]", subjects.toString());
	}

	@Test
	public void decodesTextOfMessage() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZEnvelope e = TestSupport.process(account, headers("A <a@example.org>", "h", "text/html") + "<html><head><title>Title</title><style>p {}</style><script>run()</script></head><body><p>Hello <b>there</b> friend.</p></body></html>\r\n");
		assertEquals("Hello there friend.", e.textContent().trim());
		assertEquals(3, e.wordCount());
	}

	@Test
	public void decodesMultipartsAndOtherText() throws Exception {
		assertEquals("Plain version.", decode(headers("a@example.org", "alt", "multipart/alternative; boundary=\"m\"") + "--m\r\nContent-Type: text/plain\r\n\r\nPlain version.\r\n--m\r\nContent-Type: text/html\r\n\r\n<p>HTML version.</p>\r\n--m--\r\n").trim());
		assertEquals("Outer text. <a.png>", decode(mixed("--m\r\nContent-Type: image/png\r\nContent-Disposition: inline; filename=\"a.png\"\r\n\r\nPNG\r\n")));
		assertEquals("a,b\r\n1,2", decode(headers("a@example.org", "csv", "text/csv") + "a,b\r\n1,2").trim());
		String digest = decode(headers("a@example.org", "dig", "multipart/digest; boundary=\"g\"") + "--g\r\nContent-Type: message/rfc822\r\n\r\n" + entry("One", "Entry one.") + "--g\r\n\r\n" + entry("Two", "Entry two.") + "--g--\r\n");
		assertNotNull(digest);
		assertTrue(digest.contains("Entry one."));
		assertTrue("entry without Content-Type: " + digest, digest.contains("Entry two."));
	}
}
