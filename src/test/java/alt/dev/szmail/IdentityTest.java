package alt.dev.szmail;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;

import org.junit.Test;

import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szobject.SZStore;

public class IdentityTest {

	@Test
	public void createsLooksUpAndAuthenticatesIdentities() throws Exception {
		String name = "Jo" + System.nanoTime();
		SZIdentity jo = SZIdentity.newIdentityWithName(name, "pw1");
		assertSame(jo, SZIdentity.identityWithName(name.toUpperCase()));
		assertEquals(name.toLowerCase(), jo.name());
		assertEquals(SZHexCoder.encode(MessageDigest.getInstance("SHA-1").digest("pw1".getBytes())), jo.valueForKey("signature"));
		assertSame(jo, SZIdentity.identityWithNameAndSignature(name, "pw1"));
		assertTrue(SZIdentity.identities().contains(jo));
		assertSame(jo, SZIdentity.identityWithStore(jo.objectStore()));
		jo.setIsEnabled(Boolean.FALSE);
		assertNull(SZIdentity.identityWithNameAndSignature(name, "pw1"));
		SZIdentity admin = SZIdentity.administrator();
		assertFalse("no built-in password", admin.hasSignature());
		assertNull(SZIdentity.identityWithNameAndSignature("Administrator", new StringBuilder(admin.name()).reverse().toString()));
		assertTrue(admin.isAdministrator());
		SZIdentity me = SZIdentity.defaultIdentity();
		assertEquals(System.getProperty("user.name").replaceAll("\\s", "").toLowerCase(), me.name());
		assertFalse(me.hasSignature());
		assertTrue(me.isAdministrator() && me.hasAutoLogin());
	}

	@Test
	public void accountsWithServiceAndTransport() throws Exception {
		SZAccount account = TestSupport.account("Me@Example.com");
		SZIdentity identity = account.identity();
		assertSame(account, identity.defaultAccount());
		assertSame(account, identity.accountWithAddress("me@example.COM"));
		SZService service = account.service();
		assertEquals("imap://user:secret@127.0.0.1:3143", service.url());
		assertEquals(SZHexCoder.encode(service.url().getBytes()), service.valueForKey("url"));
		assertEquals("secret", account.transport().urlName().getPassword());
		assertNotNull(SZService.typeWithName("pop3"));
		account.transport().setIsSecure(Boolean.TRUE);
		assertEquals("no plain socket for a secure account", "false", account.transport().session().getProperty("mail.smtp.socketFactory.fallback"));
		account.setIsEnabled(false);
		assertNull(identity.defaultAccount());
		identity.removeFromAccounts(account);
		assertNull(account.identity());
		assertNull(identity.accountWithAddress("me@example.com"));
	}

	public static class FirstStart {
		public static void main(String[] args) {
			System.setProperty("user.home", args[0]);
			System.out.println("identities: " + SZIdentity.identities());
			System.exit(0);
		}
	}

	@Test
	public void firstStartListsDefaultIdentity() throws Exception {
		String home = Files.createTempDirectory(Paths.get("target"), "home").toString();
		String output = TestSupport.runInSecondJVM(FirstStart.class, home);
		assertTrue(output, output.contains("identities: [" + SZIdentity.defaultIdentityName().toLowerCase() + "]"));
	}

	@Test
	public void harmlessMistakesAreRefused() throws Exception {
		SZIdentity identity = TestSupport.identity();
		assertNull(SZIdentity.identityWithNameAndSignature(identity.name(), "wrong"));
		assertNull(SZIdentity.identityWithNameAndSignature("nobody" + System.nanoTime(), "secret"));
		assertNull(SZIdentity.identityWithName("nobody" + System.nanoTime()));
		assertNull(SZService.typeWithName("gopher"));
		assertNull(SZEnvelope.envelopeWithMessageIDInStore("<none@example.org>", identity.objectStore()));
		assertThrows(IllegalStateException.class, () -> SZIdentity.newIdentityWithName(identity.name().toUpperCase(), "x"));
		SZStore store = identity.objectStore();
		assertThrows(IllegalArgumentException.class, () -> SZIdentity.newIdentityWithName(null, "x"));
		assertThrows(IllegalArgumentException.class, () -> SZIdentity.identityWithNameAndSignature(identity.name(), null));
		assertThrows(IllegalArgumentException.class, () -> SZAccount.accountWithValuesInStore(new HashMap(), null));
		assertThrows(IllegalArgumentException.class, () -> SZService.serviceOfTypeWithURLInStore(SZService.typeWithName("imap"), null, store));
		assertThrows(IllegalArgumentException.class, () -> SZMail.saveMessage(null, null));
		assertThrows(IllegalArgumentException.class, () -> SZEnvelope.envelopesWithValueInStore(null, null, store));
		assertThrows(IllegalArgumentException.class, () -> SZEnvelope.timelineHandler().monthsWithYearInStore(null, store));
		assertThrows(IllegalArgumentException.class, () -> SZDateLigature.specification(null, null));
	}
}
