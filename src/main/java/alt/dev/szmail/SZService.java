/*
 * Models a mail retrieval service, IMAP or POP3, as an object persisted in an SZStore. At class
 * load it builds a table of Type descriptors keyed by protocol name, from parallel arrays of
 * names, plain ports, secure ports shared with SZSSL and JavaMail store class names.
 * serviceOfTypeWithURLInStore creates a service with a type and URL. messageStore later turns the
 * service's session and URL name into a JavaMail Store. A deserialized Type is swapped back for
 * the registered instance with the same name.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/*** SZService.java - Mail Service provider
 **/

public final class SZService extends SZProvider {
    /**
     * The static block reads these parallel arrays at the same index; the length of TypeNames
     * decides how many types get registered.
     */
    private static final String[] TypeNames = { "imap", "pop3" };
    /**
     * The plain-connection defaults of 143 and 110 can be overridden through this class's
     * configuration.
     */
    private static final int IMAPPort = (SZConfiguration.get(SZService.class).get("imap.port", 143));
    private static final int POPPort = (SZConfiguration.get(SZService.class).get("pop.port", 110));
    private static final int[] TypePorts = { IMAPPort, POPPort };
    private static final int[] TypeSecurePorts = { SZSSL.IMAPPort, SZSSL.POPPort };
    private static final String IMAPStore = (SZConfiguration.get(SZService.class).get("imap.store", "com.sun.mail.imap.IMAPStore"));
    private static final String POPStore = (SZConfiguration.get(SZService.class).get("pop.store", "com.sun.mail.pop3.POP3Store"));
    private static final String[] TypeClassNames = { IMAPStore, POPStore, IMAPStore, POPStore };

    private static final String ShouldDeleteMessagesKey = "shouldDeleteMessages";

    private static final String[] UniqueKeys =new String[0];
    private static final String[] Keys = new String[0];

    /**
     * Maps protocol name to Type. It is filled once in the static block, and _types() hands it out
     * directly without copying.
     */
    private static Map _types = null;

    static {
        int count = TypeNames.length;
        _types = new HashMap();
        // With default configuration, i = 0 registers "imap" with port 143, secure port 993 and
        // the IMAP store class.
        for (int i = 0; i < count; i++) {
            int port;
            String typeName = TypeNames[i];
            port = TypePorts[i];
            int securePort = TypeSecurePorts[i];
            String className = TypeClassNames[i];
            SZService.Type type = new SZService.Type();
            type.setName(typeName);
            type.setPort(port);
            type.setSecurePort(securePort);
            type.setClassName(className);
            _types.put(typeName, type);
        }
    }

    public static Map _types() { return _types; }

    /**
     * A null name is rejected; a name with no registered type, for example "smtp", returns null.
     */
    public static SZService.Type typeWithName(String name) {
        SZService.Type answer = null;

        if (name != null) {
            Map types = _types();
            answer = (SZService.Type)types.get(name);
        } else
            throw new IllegalArgumentException("SZService.typeWithName: null name.");
        return answer;
    }

    public static Collection types() {
        return _types().values();
    }

    /**
     * Copies the values so that removing and sorting leave the registry untouched. When no "rss"
     * type is registered, get returns null and remove drops nothing. Sorting needs the Type
     * objects to be mutually Comparable.
     */
    public static Collection publicTypes() {
        List types = new ArrayList(_types().values());
        types.remove(_types().get("rss"));
        Collections.sort(types);
        return types;
    }

    /**
     * Arguments are checked in the order type, URL, store. The first null one raises
     * IllegalArgumentException before any object is created.
     */
    public static SZService serviceOfTypeWithURLInStore(SZService.Type type, String URL, SZStore store)
    {
        SZService answer = null;

        if (type != null)
            if (URL != null)
                if (store != null) {
                    answer = (SZService)SZObject.createInstanceOfClassInStore(SZService.class, store, null);
                    answer.setType(type);
                    answer.setURL(URL);
                } else
                    throw new IllegalArgumentException("SZService.serviceOfTypeWithURLInStore: null store.");
            else
                throw new IllegalArgumentException("SZService.serviceOfTypeWithURLInStore: null url.");
        else
            throw new IllegalArgumentException("SZService.serviceOfTypeWithURLInStore: null type.");

        return answer;
    }

    /**
     * A service that never had the flag set reads as false.
     */
    public boolean shouldDeleteMessages() {
        Boolean answer = (Boolean)valueForKey(ShouldDeleteMessagesKey);
        return (answer != null) ? answer.booleanValue() : false;
    }
    public void setShouldDeleteMessages(boolean flag) { takeValueForKey(Boolean.valueOf(flag), ShouldDeleteMessagesKey); }

    /**
     * Requires type, session and URL name to be set, and raises IllegalStateException for the
     * first one missing. Any failure from getStore is rethrown as a RuntimeException that carries
     * only the message text. The Store is returned unconnected.
     */
    public Store messageStore() {
        Store answer = null;
        if (this.type() != null) {
            Session session = this.session();
            if (session != null) {
                URLName name = this.urlName();
                if (name != null) {
                    try {
                        answer = session.getStore(name);
                    } catch (Exception exception) {
                        throw new RuntimeException("SZService.messageStore: " + exception);
                    }
                } else
                    throw new IllegalStateException("SZService.messageStore: null url name.");
            } else
                throw new IllegalStateException("SZService.messageStore: null session.");
        } else
            throw new IllegalStateException("SZService.messageStore: null type.");
        return answer;
    }

    /**
     * readResolve keeps Types canonical: deserializing yields the instance from the registry, or
     * null when the name is not registered.
     */
    public static class Type extends SZProvider.Type {
        private Object readResolve() throws ObjectStreamException {
            return SZService.typeWithName(this.name());
        }
    }
}
