// An example caller of the szmail back end: it does the front end's part and no more.
// Run it from the project root as the README says, with -Duser.home=example/home.

import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZAddress;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZMail;
import alt.dev.szmail.SZMailProcessor;
import alt.dev.szmail.SZService;
import alt.dev.szmail.SZSmiley;
import alt.dev.szmail.SZTransport;
import alt.dev.szmail.SZTransportAgent;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Example {

	private static final String Name = "example";
	private static final String Password = "secret";
	private static final String Address = "example@example.com";
	private static final String Host = "127.0.0.1";

	public static void main(String[] args) throws Exception {
		// The search word is the first command-line argument, or a fixed default word when none is
		// given.
		String word = (args.length > 0) ? args[0] : "tomato";

		// The identity, found again on later runs.
		SZIdentity identity = SZIdentity.identityWithNameAndSignature(Name, Password);
		// A null lookup means no identity with this name and password exists yet; the new one is
		// enabled and saved at once so the lookup above finds it on later runs.
		if (identity == null) {
			identity = SZIdentity.newIdentityWithName(Name, Password);
			identity.setIsEnabled(Boolean.TRUE);
			identity.saveChanges();
		}
		SZAccount account = identity.accountWithAddress(Address);
		// The account and its service, transport and address are built only on the first run. Both
		// URLs carry the user name and password in the form name:password@host, and only the
		// service URL names the INBOX mailbox.
		if (account == null) {
			SZStore store = identity.store();
			String user = Name + ":" + Password + "@" + Host;
			SZService service = SZService.serviceOfTypeWithURLInStore(SZService.typeWithName("imap"), "imap://" + user + ":3143/INBOX", store);
			// The fetch loop below reads this flag back: each saved message is then flagged
			// DELETED, and inbox.close(true) expunges the flagged messages from the server.
			service.setShouldDeleteMessages(true);
			SZTransport transport = SZTransport.transportOfTypeWithURLInStore(SZTransport.smtp(), "smtp://" + user + ":3025", store);
			SZAddress address = SZAddress.addressWithAddressInStore(new InternetAddress(Address, "Example User"), store);
			Map values = new HashMap();
			values.put("name", "Example");
			values.put("address", address);
			values.put("service", service);
			values.put("transport", transport);
			account = SZAccount.accountWithValuesInStore(values, store);
			account.setIsEnabled(true);
			identity.addToAccounts(account);
			// The parts are saved before the account and identity that refer to them, and the
			// store itself is saved after the block on every run.
			service.saveChanges();
			transport.saveChanges();
			address.saveChanges();
			account.saveChanges();
			identity.saveChanges();
		}
		identity.store().saveChanges();
		System.out.println("identity " + identity.name() + ", account " + account.name());

		SZMailProcessor.setup();
		SZTransportAgent.setup();

		// Fetch the inbox and hand every message to the back end.
		Store messageStore = account.service().messageStore();
		messageStore.connect();
		Folder inbox = messageStore.getFolder("INBOX");
		// READ_WRITE is needed for setFlag to mark messages DELETED on the server.
		inbox.open(Folder.READ_WRITE);
		Message[] messages = inbox.getMessages();
		for (int i = 0; i < messages.length; i++) {
			// The MimeMessage copy constructor reads the whole message, so the copy handed over
			// stays readable after the folder and store are closed below.
			SZMail.saveMessage(new MimeMessage((MimeMessage) messages[i]), account);
			if (account.service().shouldDeleteMessages()) {
				messages[i].setFlag(Flags.Flag.DELETED, true);
			}
		}
		inbox.close(true);
		messageStore.close();
		// The loop after this line polls every 200 ms until the identity's queue has no items,
		// with no time limit.
		System.out.println("fetched " + messages.length + " messages");
		while (identity.queue().hasNext()) Thread.sleep(200);

		// Search, and print what the back end knows of each hit.
		Collection hits = SZEnvelope.envelopesWithValueInStore(word, null, identity.objectStore());
		// A null result is printed as 0 hits.
		System.out.println("search '" + word + "': " + ((hits == null) ? 0 : hits.size()) + " envelopes");
		SZEnvelope first = null;
		// With no hits the iterator is null, and the loop body never runs.
		for (Iterator i = (hits == null) ? null : hits.iterator(); (i != null) && i.hasNext();) {
			SZEnvelope envelope = (SZEnvelope) i.next();
			// Only the first hit is kept, as the message to reply to below.
			if (first == null) first = envelope;
			System.out.println("- subject:        " + envelope.subject());
			System.out.println("  from:           " + ((envelope.sender() == null) ? null : envelope.sender().description()));
			System.out.println("  first sentence: " + envelope.firstSentence());
			System.out.println("  list:           " + envelope.list());
			System.out.println("  tags:           " + envelope.tagValues());
			System.out.println("  documents:      " + envelope.documents());
			System.out.println("  reply subject:  " + envelope.replySubject());
		}
		System.out.println("smileys: " + SZSmiley.codeMap());

		// Queue a reply to the best hit and wait until the transport agent has sent it.
		if (first != null) {
			// reply(false) addresses only the sender, not all recipients. The From header is set
			// explicitly, and saveChanges updates the headers before the message is wrapped.
			MimeMessage reply = (MimeMessage) first.mail().message().reply(false);
			reply.setFrom(new InternetAddress(Address));
			reply.setText("Thank you, noted.");
			reply.saveChanges();
			SZMail mail = SZMail.mailWithMessageInStore(reply, identity.mailStore());
			mail.setAccountID(account.id());
			// The same mail goes on both queues. The loop after the next line then blocks, polling
			// every 200 ms, until the outgoing queue is empty.
			identity.queue().add(mail);
			identity.outgoingQueue().add(mail);
			while (identity.outgoingQueue().hasNext()) Thread.sleep(200);
			System.out.println("sent reply '" + reply.getSubject() + "' to " + InternetAddress.toString(reply.getAllRecipients()));
		}
		identity.objectStore().saveChanges();
	}
}
