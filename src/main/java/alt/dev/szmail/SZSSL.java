/*
 * Routes JavaMail's IMAP, POP3 and SMTP connections through a TLS socket factory. setup writes the
 * factory's class name into the JVM security property and into the caller's mail Properties,
 * together with each protocol's SSL port and a disabled fallback. Factory builds a TLS SSLContext
 * when it is constructed and keeps that context's socket factory. It hands certificate decisions
 * to Manager, which forwards each check to the platform's default X509 trust manager. JavaMail
 * creates factory instances through the static getDefault, so each instance builds its own
 * context.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;

import java.security.Security;
import java.util.Properties;

/*** SZSSL.java - Secure Socket support
 **/

public final class SZSSL {
    private static final String SocketFactoryKey = "ssl.SocketFactory.provider";
    /**
     * These are the session property keys that JavaMail reads for each protocol's socket factory
     * class, port and fallback flag.
     */
    private static final String IMAPKey = "mail.imap.socketFactory.class";
    private static final String IMAPPortKey = "mail.imap.socketFactory.port";
    private static final String IMAPFallbackKey = "mail.imap.socketFactory.fallback";
    private static final String POPKey = "mail.pop3.socketFactory.class";
    private static final String POPPortKey = "mail.pop3.socketFactory.port";
    private static final String POPFallbackKey = "mail.pop3.socketFactory.fallback";
    private static final String SMTPKey = "mail.smtp.socketFactory.class";
    private static final String SMTPPortKey = "mail.smtp.socketFactory.port";
    private static final String SMTPFallbackKey = "mail.smtp.socketFactory.fallback";

    /**
     * SSL ports come from this class's configuration, defaulting to 993 (IMAP), 995 (POP3) and 465
     * (SMTP).
     */
    static final int IMAPPort = (SZConfiguration.get(SZSSL.class).get("imap.port", 993));
    static final int POPPort = (SZConfiguration.get(SZSSL.class).get("pop.port", 995));
    static final int SMTPPort = (SZConfiguration.get(SZSSL.class).get("smtp.port", 465));

    private SZSSL() { super(); }

    /**
     * Mutates the caller's Properties in place and has a process-wide side effect through
     * Security.setProperty. A null argument is rejected before anything changes. A Session built
     * from these properties afterwards connects through Factory on the configured SSL ports.
     */
    static void setup(Properties properties) {
        if (properties != null) {
            String name = Factory.class.getName();
            SZLog.info("Installing custom socket factory '" + name + "'");
            // Affects the whole JVM: the JDK reads this property to pick the class that
            // SSLSocketFactory.getDefault() instantiates, so other SSL users in the process may
            // also receive Factory.
            Security.setProperty(SocketFactoryKey, name);

            properties.setProperty(IMAPKey, name);
            properties.setProperty(IMAPPortKey, String.valueOf(IMAPPort));
            // With fallback false, JavaMail reports a factory that fails to create a socket
            // instead of creating a plain java.net.Socket.
            properties.setProperty(IMAPFallbackKey, Boolean.FALSE.toString());

            properties.setProperty(POPKey, name);
            properties.setProperty(POPPortKey, String.valueOf(POPPort));
            properties.setProperty(POPFallbackKey, Boolean.FALSE.toString());

            properties.setProperty(SMTPKey, name);
            properties.setProperty(SMTPPortKey, String.valueOf(SMTPPort));
            properties.setProperty(SMTPFallbackKey, Boolean.FALSE.toString());
        } else
            throw new IllegalArgumentException("SZSSL.setup: null properties.");
    }

    /**
     * Thin wrapper whose three methods forward unchanged to the default trust manager found at
     * construction, so trust decisions match the platform's default trust store.
     */
    public static final class Manager implements javax.net.ssl.X509TrustManager {
        private final javax.net.ssl.X509TrustManager _default;

        private Manager() throws java.security.GeneralSecurityException {
            super();
            // Delegate certificate checks to the platform's default trust store
            javax.net.ssl.TrustManagerFactory trustFactory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust material.
            trustFactory.init((java.security.KeyStore)null);
            javax.net.ssl.X509TrustManager found = null;
            javax.net.ssl.TrustManager[] managers = trustFactory.getTrustManagers();
            // Stops at the first X509TrustManager. If none is offered, construction fails with
            // KeyStoreException, which factory() catches and logs.
            for (int i = 0; i < managers.length && found == null; i++)
                if (managers[i] instanceof javax.net.ssl.X509TrustManager)
                    found = (javax.net.ssl.X509TrustManager)managers[i];
            if (found == null)
                throw new java.security.KeyStoreException("SZSSL.Manager: no default X509 trust manager.");
            _default = found;
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String type) throws java.security.cert.CertificateException { _default.checkClientTrusted(chain, type); }
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String type) throws java.security.cert.CertificateException { _default.checkServerTrusted(chain, type); }
        public java.security.cert.X509Certificate[] getAcceptedIssuers() { return _default.getAcceptedIssuers(); }
    }

    public static class Factory extends javax.net.ssl.SSLSocketFactory {
        private static final String ContextName = "TLS";

        /**
         * Stays null until factory() succeeds; after a failed setup, each later call tries again
         * to build the context.
         */
        private javax.net.ssl.SSLSocketFactory _factory = null;

        private Factory() {
            super();
            // Builds the context eagerly; a failure is only logged here and leaves _factory null.
            factory();
        }

        public static javax.net.SocketFactory getDefault() {
            return new Factory();
        }

        private javax.net.ssl.SSLSocketFactory factory() {
            if (_factory == null)
                try {
                    javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance(ContextName);
                    // Null key managers mean no client certificate is offered, and a null
                    // SecureRandom lets the context use its default source.
                    context.init(null, new javax.net.ssl.TrustManager[] { new Manager() }, null);
                    _factory = context.getSocketFactory();
                } catch (Exception exception) { SZLog.warning(exception); }
            return _factory;
        }

        /**
         * Layers TLS over an already connected socket; with autoclose true, closing the TLS socket
         * also closes the underlying one. Every createSocket overload delegates to the lazily
         * built factory.
         */
        public java.net.Socket createSocket(java.net.Socket socket, String host, int port, boolean autoclose) throws java.io.IOException {
            return factory().createSocket(socket, host, port, autoclose);
        }
        public java.net.Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort) throws java.io.IOException {
            return factory().createSocket(address, port, localAddress, localPort);
        }
        public java.net.Socket createSocket(java.net.InetAddress address, int port) throws java.io.IOException {
            return factory().createSocket(address, port);
        }
        public java.net.Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort) throws java.io.IOException {
            return factory().createSocket(host, port, localHost, localPort);
        }
        public java.net.Socket createSocket(String host, int port) throws java.io.IOException {
            return factory().createSocket(host, port);
        }
        public String[] getDefaultCipherSuites() {
            return factory().getSupportedCipherSuites();
        }
        public String[] getSupportedCipherSuites() {
            return factory().getSupportedCipherSuites();
        }
    }
}
