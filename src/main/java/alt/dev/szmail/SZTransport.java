/*
 * Holds an outgoing mail provider record made of a registered transport type and a URL, and opens
 * a JavaMail Transport for it. A class-level registry, built lazily from parallel arrays, maps
 * each type name to one Type carrying port, secure port and transport class name; only "smtp" is
 * listed here. transportOfTypeWithURLInStore creates and fills a record in a store, and
 * messageTransport then needs the type, session and URL name from SZProvider.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

public final class SZTransport extends SZProvider {
    // class variables
    private static final String[] TypeNames = new String[] { "smtp" };

    /**
     * Read from the "smtp.port" setting, 25 when unset; declared before TypePorts because static
     * fields initialize in text order and TypePorts reads it.
     */
    private static final int SMTPPort = SZConfiguration.get(SZTransport.class).get("smtp.port", 25);
    /**
     * Parallel with TypeNames: index x of each array describes the type named TypeNames[x].
     */
    private static final int[] TypePorts = new int[] { SMTPPort };
    private static final int[] TypeSecurePorts = new int[] { SZSSL.SMTPPort };

    /**
     * JavaMail transport class name, configurable through "smtp.transport", with the reference
     * SMTP implementation as default.
     */
    private static final String SMTPTransport = SZConfiguration.get(SZTransport.class).get("smtp.transport", "com.sun.mail.smtp.SMTPTransport");
    private static final String[] TypeClassNames = new String[] { SMTPTransport };

    private static final String ShouldForwardKey = "shouldForward";

    private static Map _types = null;

    // private class methods
    private static synchronized Map _types() {
        // Built on first use, under the class lock. Each name maps to one Type instance, which
        // readResolve also returns.
        if (_types == null) {
            String typeName = null;
            int typePort = 0;
            int typeSecurePort = 0;
            String typeClassName = null;
            Type type = null;

            int length = TypeNames.length;
            _types = new HashMap();
            for (int x = 0; x < length; ++x) {
                typeName = TypeNames[x];
                typePort = TypePorts[x];
                typeSecurePort = TypeSecurePorts[x];
                typeClassName = TypeClassNames[x];
                type = new SZTransport.Type();
                type.setName(typeName);
                type.setPort(typePort);
                type.setSecurePort(typeSecurePort);
                type.setClassName(typeClassName);
                _types.put(typeName, type);
            }
        }

        return _types;
    }

    // class methods
    public static Type smtp() {
	// TypeNames[0] is "smtp", so this returns the registry's single SMTP Type.
	return (Type)_types().get(TypeNames[0]);
    }    
    
    public static Collection types() {
        return _types().values();
    }

    public static SZTransport transportOfTypeWithURLInStore(Type type, String url, SZStore store) {
	if (type != null) {
	    if (url != null) {
		if (store != null) {
		    // All three arguments are checked first, so an instance is only created in the store
		    // when all are present.
		    SZTransport transport = (SZTransport)SZObject.createInstanceOfClassInStore(SZTransport.class, store, null);
		    transport.setType(type);
		    transport.setURL(url);
		    
		    return transport;
		} else throw new IllegalArgumentException("SZTransport.transportOfTypeWithURLInStore: null store.");
	    } else throw new IllegalArgumentException("SZTransport.transportOfTypeWithURLInStore: null url.");
	} else throw new IllegalArgumentException("SZTransport.transportOfTypeWithURLInStore: null type.");
    }

    // accessors
    public boolean shouldForward() {
	Boolean forward = (Boolean)valueForKey(ShouldForwardKey);
	// An unset value reads as false.
	return (forward != null ? forward.booleanValue() : false);
    }

    public void setShouldForward(boolean shouldForward) {
	takeValueForKey(shouldForward, ShouldForwardKey);
    }
    
    // instance methods
    public Transport messageTransport() {
	Transport result = null;

	if (type() != null) {
	    Session session = session();
	    if (session != null) {
		URLName url = urlName();
		if (url != null) {
		    try {
			// getTransport picks the provider from the URL's protocol; its checked exceptions are
			// rethrown unchecked, keeping only their message text.
			result = session.getTransport(url);
		    } catch (Exception e) {
			throw new RuntimeException("SZTransport.messageTransport: " + e);
		    }
		} else throw new IllegalStateException("SZTransport.messageTransport: null url name.");
	    } else throw new IllegalStateException("SZTransport.messageTransport: null session.");
	} else throw new IllegalStateException("SZTransport.messageTransport: null type.");

	return result;
    }
    
    // inner classes
    public static class Type extends SZProvider.Type {
        // private instance methods
        private Object readResolve() throws ObjectStreamException {
            // Swaps a deserialized copy for the registry instance of the same name; a name missing
            // from the registry gives null.
            String typeName = name();
            return (Type)SZTransport._types().get(typeName);
        }
    }
}
