package alt.dev.szmail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * What the tests share: a new identity with an account, mail handed to the back end as the
 * program does it, the web stand-in of stubs/ and a second JVM.
 */
public final class TestSupport {

	private static final AtomicInteger Counter = new AtomicInteger();
	private static Process _webStandIn = null;

	private TestSupport() {
	}

	/** A new enabled identity with a unique name and the password "secret". */
	public static SZIdentity identity() {
		SZIdentity identity = SZIdentity.newIdentityWithName("test" + System.nanoTime() + "-" + Counter.incrementAndGet(), "secret");
		identity.setIsEnabled(Boolean.TRUE);
		identity.saveChanges();
		return identity;
	}

	/**
	 * A new identity with an account for address, in the identity's store, whose service and
	 * transport point at 127.0.0.1 (IMAP port 3143, SMTP port 3025), and a running processor.
	 */
	public static SZAccount account(String address) throws Exception {
		SZIdentity identity = identity();
		String user = "user:secret@127.0.0.1";
		SZService service = SZService.serviceOfTypeWithURLInStore(SZService.typeWithName("imap"), "imap://" + user + ":3143", identity.store());
		SZTransport transport = SZTransport.transportOfTypeWithURLInStore(SZTransport.smtp(), "smtp://" + user + ":3025", identity.store());
		Map values = new HashMap();
		values.put("name", address);
		values.put("address", SZAddress.addressWithAddressInStore(new InternetAddress(address), identity.store()));
		values.put("service", service);
		values.put("transport", transport);
		SZAccount account = SZAccount.accountWithValuesInStore(values, identity.store());
		account.setIsEnabled(true);
		identity.addToAccounts(account);
		service.saveChanges();
		transport.saveChanges();
		account.saveChanges();
		identity.saveChanges();
		identity.store().saveChanges();
		SZMailProcessor.processorWithIdentity(identity);
		return account;
	}

	public static MimeMessage message(String text) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	/** Hands the message to SZMail.saveMessage and waits until the processor has taken it. */
	public static SZEnvelope process(SZAccount account, String text) throws Exception {
		MimeMessage message = message(text);
		SZMail.saveMessage(message, account);
		waitForQueue(account.identity());
		String id = message.getMessageID();
		return (id == null) ? null : SZEnvelope.envelopeWithMessageIDInStore(id, account.identity().objectStore());
	}

	/** Waits until the processor has taken the queued mail. */
	public static void waitForQueue(SZIdentity identity) throws InterruptedException {
		for (int i = 0; (i < 200) && identity.queue().hasNext(); i++) {
			Thread.sleep(50);
		}
	}

	/** Starts stubs/WebStandIn.java on the port the JVM uses as its HTTP proxy, once. */
	public static synchronized void startWebStandIn() throws Exception {
		if (_webStandIn == null) {
			ProcessBuilder builder = new ProcessBuilder(java(), "stubs/WebStandIn.java", System.getProperty("stubs.port"));
			builder.redirectErrorStream(true);
			_webStandIn = builder.start();
			Runtime.getRuntime().addShutdownHook(new Thread(_webStandIn::destroy));
			BufferedReader reader = new BufferedReader(new InputStreamReader(_webStandIn.getInputStream()));
			String line = reader.readLine();
			if ((line == null) || !line.startsWith("WebStandIn listening")) {
				throw new IllegalStateException("WebStandIn did not start: " + line);
			}
		}
	}

	/** Runs the class's main in a second JVM with this JVM's class path and settings; its output. */
	public static String runInSecondJVM(Class main, String... args) throws Exception {
		List command = new ArrayList(Arrays.asList(java(), "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"), main.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IllegalStateException("second JVM failed: " + output);
		}
		return output;
	}

	private static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}
}
