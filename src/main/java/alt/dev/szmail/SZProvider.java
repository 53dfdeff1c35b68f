/*
 * Stores a mail provider's settings as key-value entries: a Type, a URL kept in hex-encoded form,
 * a secure flag and a map of user info. url() reverses the encoding applied by setURL, urlName()
 * parses the decoded URL, and session() builds a JavaMail Session whose private Authenticator
 * reads the user name and password back from urlName() whenever the mail library asks for them.
 * Reads and writes of the info map go through one lock object, so the read-modify-write in putInfo
 * is not interleaved with another call. Type describes a provider kind by name, ports and
 * implementation class, and builds instances of that class through its (Session, URLName)
 * constructor.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZInfo;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.URLName;

/**
 * 
 * SZProvider is an abstract class for mail providers. It keeps the provider type, the hex encoded URL, the secure
 * flag and user info, and builds a mail session authenticated with the user name and password of its URL.
 * 
 */

public abstract class SZProvider extends SZObject implements SZInfo {

	/**
	 * Read once, when the class loads, from the "debug.mail.session" configuration key, defaulting
	 * to false; when true, session() sends JavaMail protocol traces to the log stream.
	 */
	private static final boolean DebugMailSession = SZConfiguration.get(SZProvider.class).get("debug.mail.session", false);

	static final String TypeKey = "type";
	static final String URLKey = "url";
	static final String IsSecureKey = "isSecure";
	static final String UserInfoKey = "userInfo";

	private static final String[] UniqueKeys = new String[] {};
	private static final String[] Keys = new String[] {};

	/**
	 * Guards the user-info map in infoKeys, getInfo and putInfo.
	 */
	private final transient Object _infoLock = new Object();

	public Type type() {
		return (Type) valueForKey(TypeKey);
	}

	public void setType(Type type) {
		takeValueForKey(type, TypeKey);
	}

	public String url() {
		// The stored value is the hex form of the URL's bytes; new String(byte[]) uses the
		// platform default charset, which matches the getBytes() call in setURL.
		String string = (String) valueForKey(URLKey);
		if (string != null)
			string = new String(SZHexCoder.decode(string));
		return string;
	}

	public void setURL(String value) {
		String string = value;
		// A null URL is stored as null, not encoded, so url() also returns null.
		if (string != null)
			string = SZHexCoder.encode(string.getBytes());
		takeValueForKey(string, URLKey);
	}

	public Boolean isSecure() {
		return (Boolean) valueForKey(IsSecureKey);
	}

	public void setIsSecure(Boolean isSecure) {
		takeValueForKey(isSecure, IsSecureKey);
	}

	public Collection infoKeys() {
		Map userInfo = (Map) valueForKey(UserInfoKey);
		if (userInfo != null) {
			synchronized (_infoLock) {
				// An empty map is reported as null rather than an empty list; a non-empty map
				// yields a copied key list, so callers may change it freely.
				if (userInfo.isEmpty())
					return null;
				else
					return new ArrayList(userInfo.keySet());
			}
		}

		return null;
	}

	public Object getInfo(Object key) {
		if (key != null) {
			synchronized (_infoLock) {
				Map userInfo = (Map) valueForKey(UserInfoKey);
				if (userInfo == null)
					return null;
				else
					return userInfo.get(key);
			}
		}

		return null;
	}

	public void putInfo(Object key, Object object) {
		if (key != null) {
			synchronized (_infoLock) {
				Map userInfo = (Map) valueForKey(UserInfoKey);

				// The map is created only when there is a value to store, so clearing an unset key
				// creates nothing.
				if (userInfo == null && object != null)
					userInfo = new HashMap();

				// A null value means remove; once the last key goes the entry is stored as null,
				// so the stored value is either null or a non-empty map.
				if (object != null) {
					userInfo.put(key, object);
				} else if (object == null && userInfo != null) {
					userInfo.remove(key);
					if (userInfo.isEmpty())
						userInfo = null;
				}

				// The entry is written back even when the same map was changed in place, so the
				// change goes through takeValueForKey.
				takeValueForKey(userInfo, UserInfoKey);
			}
		}
	}

	public URLName urlName() {
		String url = url();
		if (url != null)
			return new URLName(url);
		else
			return null;
	}

	public Session session() {
		// System properties serve as defaults here, so the puts below change only this session's
		// settings, never the system properties.
		Properties properties = new Properties(System.getProperties());
		Authenticator authenticator = new Authenticator(this);
		Boolean isSecure = isSecure();
		Session session;

		// Sends to the valid recipients even if some addresses fail, requires SMTP authentication,
		// and parses address headers leniently.
		properties.put("mail.smtp.sendpartial", "true");
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.mime.address.strict", "false");

		// A null flag counts as not secure.
		if (isSecure != null && isSecure.booleanValue() == true)
			SZSSL.setup(properties);

		// getInstance creates a new session on every call, so each one carries this provider's own
		// authenticator.
		session = Session.getInstance(properties, authenticator);

		if (DebugMailSession) {
			session.setDebug(true);
			session.setDebugOut(SZLog.outputStream());
		}

		return session;
	}

	/**
	 * 
	 * Type provides class name, port and secure port information for this provider type.
	 * 
	 */

	public static abstract class Type implements Comparable, Externalizable {
		private static final long serialVersionUID = -1534851352646079287L;

		private String _name = null;
		private int _port = 0;
		private int _securePort = 0;
		private String _className = null;

		public String name() {
			return _name;
		}

		protected void setName(String value) {
			if (value != null)
				_name = value;
			else
				throw new IllegalArgumentException("SZProvider.Type.setName: null value.");
		}

		public int port() {
			return _port;
		}

		protected void setPort(int port) {
			_port = port;
		}

		public int securePort() {
			return _securePort;
		}

		protected void setSecurePort(int securePort) {
			_securePort = securePort;
		}

		public String className() {
			return _className;
		}

		protected void setClassName(String value) {
			if (value != null)
				_className = value;
			else
				throw new IllegalArgumentException("SZProvider.Type.setClassName: null value.");
		}

		/**
		 * Used for ordering and display; throws if no name has been set.
		 */
		public String toString() {
			return SZString.trimNonLetter(name().toUpperCase());
		}

		public Class typeClass() {
			String className = className();

			if (className != null) {
				Class result = null;

				try {
					// Loads and initializes the class through the thread's context class loader;
					// any failure is rethrown unchecked, with the cause's text in the message.
					result = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				} catch (Exception e) {
					throw new RuntimeException("SZProvider.Type.typeClass: " + e);
				}

				return result;
			} else {
				throw new IllegalStateException("SZProvider.Type.typeClass: null class name.");
			}
		}

		/**
		 * The type class must have a public constructor taking (Session, URLName) in that order.
		 */
		public Constructor typeConstructor() {
			Class typeClass = typeClass();

			if (typeClass != null) {
				Constructor result = null;

				try {
					result = typeClass.getConstructor(new Class[] { Session.class, URLName.class });
				} catch (Exception e) {
					throw new RuntimeException("SZProvider.Type.typeConstructor: " + e);
				}

				return result;
			} else {
				throw new IllegalStateException("SZProvider.Type.typeConstructor: null class.");
			}
		}

		/**
		 * The arguments must match the (Session, URLName) constructor, e.g. { provider.session(),
		 * provider.urlName() }; the class, constructor and arguments are logged at debug level
		 * before invocation.
		 */
		Object createTypeWithArguments(Object[] arguments) {
			if (arguments != null) {
				Object result = null;
				Constructor constructor = typeConstructor();

				SZLog.debug(typeClass());
				SZLog.debug(constructor);
				SZLog.debug(Arrays.asList(arguments));

				try {
					result = constructor.newInstance(arguments);
				} catch (Exception e) {
					throw new RuntimeException("SZProvider.Type.createTypeWithArguments: " + e);
				}

				return result;
			} else {
				throw new IllegalArgumentException("SZProvider.Type.createTypeWithArguments: null arguments.");
			}
		}

		/**
		 * Compares the toString forms, so names that differ only in case, such as "smtp" and
		 * "SMTP", compare as equal.
		 */
		public int compareTo(Object object) {
			return toString().compareTo(object.toString());
		}

		/**
		 * Only the name is written; readExternal restores just the name, so port, secure port and
		 * class name keep whatever the public no-arg constructor required by Externalizable sets.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(name());
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			setName((String) in.readObject());
		}

	}

	/**
	 * Holds the provider so the credentials are read at authentication time, not when the session
	 * is built.
	 */
	private static final class Authenticator extends javax.mail.Authenticator {
		private SZProvider _provider = null;

		private Authenticator(SZProvider provider) {
			setProvider(provider);
		}

		private SZProvider provider() {
			return _provider;
		}

		private void setProvider(SZProvider value) {
			if (value != null)
				_provider = value;
			else
				throw new IllegalArgumentException("SZProvider.Authenticator.setProvider: null value.");
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			URLName urlName = provider().urlName();
			String username = urlName.getUsername();
			String password = urlName.getPassword();
			return new PasswordAuthentication(username, password);
		}

	}

}
