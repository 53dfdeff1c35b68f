package alt.dev.szmail;

import static org.junit.Assert.*;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

public class ServerTest {

	private GreenMail _server;

	@Before
	public void startServer() {
		_server = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.IMAP, ServerSetupTest.POP3 });
		_server.start();
		_server.setUser("me@example.com", "user", "secret");
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	static MimeMessage message(String to, String messageID) throws Exception {
		return TestSupport.message(("From: Me <me@example.com>\nTo: " + to + "\nBcc: carl@example.net\nSubject: Out\nDate: Mon, 14 Dec 2026 12:00:00 +0000\nMessage-ID: "
				+ messageID + "\n\nSee you.\n").replace("\n", "\r\n"));
	}

	private int received(String marker) {
		int count = 0;
		for (MimeMessage m : _server.getReceivedMessages()) {
			count += GreenMailUtil.getWholeMessage(m).contains(marker) ? 1 : 0;
		}
		return count;
	}

	private static Message[] inbox(Store store) throws Exception {
		store.connect();
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		return inbox.getMessages();
	}

	@Test
	public void connectsToSmtpImapAndPop3Servers() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		String id = "<in-" + System.nanoTime() + "@example.com>";
		MimeMessage sent = message("me@example.com", id);
		Transport transport = account.transport().messageTransport();
		transport.connect();
		transport.sendMessage(sent, sent.getRecipients(Message.RecipientType.TO));
		transport.close();
		Store imap = account.service().messageStore();
		Message[] messages = inbox(imap);
		assertEquals(1, messages.length);
		SZMail.saveMessage((MimeMessage) messages[0], account);
		imap.close();
		TestSupport.waitForQueue(account.identity());
		assertEquals("Out", SZEnvelope.envelopeWithMessageIDInStore(id, account.identity().objectStore()).subject());
		SZService pop = SZService.serviceOfTypeWithURLInStore(SZService.typeWithName("pop3"), "pop3://user:secret@127.0.0.1:3110", account.identity().store());
		assertEquals(id, ((MimeMessage) inbox(pop.messageStore())[0]).getMessageID());
	}

	@Test
	public void agentSendsQueuedMailOnceToAllRecipients() throws Exception {
		SZAccount account = TestSupport.account("me@example.com");
		SZIdentity identity = account.identity();
		String id = "<out-" + System.nanoTime() + "@example.com>";
		SZMail mail = SZMail.mailWithMessageInStore(message("bob@example.org", id), identity.mailStore());
		mail.setAccountID(account.id());
		identity.queue().add(mail);
		TestSupport.waitForQueue(identity);
		String noIDText = "No ID " + System.nanoTime();
		SZMail noID = SZMail.mailWithMessageInStore(TestSupport.message("From: me@example.com\r\nTo: bob@example.org\r\n\r\n" + noIDText + "\r\n"), identity.mailStore());
		noID.setAccountID(account.id());
		identity.outgoingQueue().add(noID);
		identity.outgoingQueue().add(mail);
		// Agents wait for this lock in SZEnvelope.account() -> SZIdentity.identities() before they
		// send, so a second agent for the identity (G6) would send the mail again.
		synchronized (SZIdentity.class) {
			SZTransportAgent.setup();
			SZTransportAgent.setup();
			Thread.sleep(500);
		}
		for (int i = 0; (i < 100) && identity.outgoingQueue().hasNext(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		assertEquals(2, received(id));
		assertEquals(0, received(noIDText));
	}
}
