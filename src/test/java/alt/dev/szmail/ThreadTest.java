/*
 * Sends mail through the full back end with TestSupport.process and checks the reply links SZReply
 * builds between envelopes, subject reduction, cycle handling and tagging from configured headers.
 * Each test sets up its own identity and account, and each Message-ID carries System.nanoTime so
 * that ids differ from run to run.
 */
package alt.dev.szmail;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

public class ThreadTest {

	private static String id(String name) {
		return "<" + name + "-" + System.nanoTime() + "@example.org>";
	}

	/**
	 * headers must end in CRLF when not empty; the fixed Date keeps the envelope date the same on
	 * every run.
	 */
	private static SZEnvelope mail(SZAccount account, String id, String subject, String headers) throws Exception {
		return TestSupport.process(account, "From: A <a@example.org>\r\nTo: me@example.com\r\nSubject: " + subject + "\r\nMessage-ID: " + id + "\r\n" + headers + "Date: Mon, 14 Dec 2026 09:12:00 -0500\r\n\r\nSome text here.\r\n");
	}

	@Test
	public void threadsReplies() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		String a = id("a"), b = id("b"), c = id("c");
		SZEnvelope ea = mail(account, a, "Plan", "");
		SZEnvelope eb = mail(account, b, "Re: Plan", "In-Reply-To: " + a + "\r\n");
		// c names a and b in References but an unknown id in In-Reply-To; the path c, b, a
		// asserted below shows that the known References chain decides the parent.
		SZEnvelope ec = mail(account, c, "RE[2]: Plan", "References: " + a + " " + b + "\r\nIn-Reply-To: " + id("other") + "\r\n");
		// A counted prefix such as "RE[2]:" is stripped as well.
		assertEquals("Plan", ec.replySubject());
		assertEquals(a, ea.reply().messageID());
		assertSame(ea.reply(), eb.reply().inReplyTo());
		// path runs from the reply up to the thread's root, the reply itself first.
		assertEquals(Arrays.asList(ec.reply(), eb.reply(), ea.reply()), ec.reply().path());
		assertSame(ea.reply(), ec.reply().thread());
		// allEnvelopes covers the whole thread (3), while envelopes yields 2, so the two are not
		// interchangeable.
		assertEquals(3, ea.reply().allEnvelopes().size());
		assertEquals(2, ea.reply().envelopes().size());
		mail(account, id("d"), "Re: Plan", "References: " + a + " " + c + "\r\n");
		// d's References skip b (a, then c), yet c keeps b as its parent: a later mail does not
		// rewrite a link already made.
		assertSame("trimmed References keep the thread", eb.reply(), ec.reply().inReplyTo());
	}

	@Test
	public void replyRules() throws Exception {
		// Only one prefix is removed, counted forms like "re(3):" count, a word merely starting
		// with "Re" stays, and a blank subject becomes "(no subject)".
		assertEquals("Re: x", SZReply.replySubject("Re: Re: x"));
		assertEquals("Hi", SZReply.replySubject("re(3): Hi"));
		assertEquals("Reply all", SZReply.replySubject("Reply all"));
		assertEquals("(no subject)", SZReply.replySubject(" "));
		SZAccount account = TestSupport.account("me@example.com");
		// With no reference headers, a mail belongs to no thread, and thread() gives null.
		assertNull(mail(account, id("lone"), "Alone", "").reply().thread());
		String x = id("x"), y = id("y");
		// x names y before y exists; y then names x, which would close a loop.
		SZEnvelope ex = mail(account, x, "Loop", "References: " + y + "\r\n");
		SZEnvelope ey = mail(account, y, "Loop", "References: " + x + "\r\n");
		assertFalse("cycle", ex.reply().inReplyTo() == ey.reply() && ey.reply().inReplyTo() == ex.reply());
	}

	@Test
	public void tagsFromConfiguredHeaders() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		// X-Other is not among the configured headers; the X-Mailer value carries extra spaces on
		// both sides.
		SZEnvelope e = mail(account, id("t1"), "Tags", "X-Mailer:  Quill Post 2.0 \r\nX-Category: Work\r\nX-Other: none\r\n");
		SZEnvelope f = mail(account, id("t2"), "Tags", "X-Category: work\r\n");
		// Only X-Mailer and X-Category produce values; X-Other is ignored.
		assertEquals(2, e.tagValues().size());
		assertTrue(e.tag().contains("Mailer") && e.tag().contains("Category"));
		Collection tags = SZTag.tagsWithStore(e.store());
		assertEquals(2, tags.size());
		SZTag category = SZTag.tagWithHeader("x-category", e.store());
		SZTagValue work = SZTagValue.valueWithTag("work", category);
		// A tag ID joins the lowercased header and the value with a dot.
		assertEquals("x-category.work", work.tagID());
		// "Work" and "work" resolve to the same value object, so values are compared lowercased.
		assertEquals(f.tagValues().iterator().next(), work);
		Collection envelopes = work.envelopes();
		assertTrue(envelopes.contains(e) && envelopes.contains(f));
		// The stored value is trimmed and lowercased: "  Quill Post 2.0 " becomes "quill post
		// 2.0".
		assertEquals("quill post 2.0", SZTagValue.valueWithTag("quill post 2.0", SZTag.tagWithHeader("x-mailer", e.store())).value());
	}
}
