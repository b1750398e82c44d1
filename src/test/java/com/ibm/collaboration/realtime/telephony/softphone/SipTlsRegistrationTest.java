/*
 * Starts the softphone through SoftphoneJobsTest's shared setup, then stands up JAIN-SIP
 * registrars with TLS listening points on loopback, each using a key store that keytool makes.
 * Each registrar records every answer it sends in a queue as "status expires", and the tests read
 * them in order with answer to follow the softphone's REGISTER exchange, including the failure
 * event raised on a wrong password. The second test checks which registrar certificates the
 * softphone's JSSE provider trusts: one given by subject name and MD5 hash is stored and accepted,
 * while unknown and lookalike ones are refused.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.security.SIPJSSEProvider;
import com.ibm.collaboration.realtime.telephony.softphone.service.SIPSoftphoneServiceProvider;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.sip.*;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registration with credentials, which the softphone sends only over TLS, against a TLS registrar
 * on loopback written with JAIN-SIP, and the softphone's trust in the registrar's certificate.
 */
class SipTlsRegistrationTest {
    /**
     * Static so the BeforeAll method and the static helpers share one folder for the whole class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void plugin() throws Exception {
        // Set before the shared setup runs, so that setup already sees TLS among the listening
        // transports.
        Preferences.getPreferences().setValue("sip.listening.transports", "UDP TLS");
        SoftphoneJobsTest.plugin(dir); // the key store sipjsse.jks goes to dir too
    }

    /** A self-signed key pair for a registrar, made by the JDK's keytool in the test's folder. */
    static File keyStore(String name, String cn) throws Exception {
        File file = dir.resolve(name + ".jks").toFile();
        // The store and key passwords are the same literal that certificate and the Registrar
        // properties use to open the store. The key pair is RSA with the given common name and a
        // validity of 2 days.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA",
                "-dname", "CN=" + cn, "-validity", "2", "-storetype", "JKS", "-keystore", file.getPath(), "-storepass", "registrar",
                "-keypass", "registrar").redirectErrorStream(true).start();
        // Waits up to 30 seconds; on a nonzero exit the tool's combined output becomes the failure
        // message.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, new String(p.getInputStream().readAllBytes()));
        return file;
    }

    static X509Certificate certificate(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) { ks.load(in, "registrar".toCharArray()); }
        // Each store made by keyStore holds one alias, so the first one is the key pair's
        // certificate.
        return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    }

    static String md5(String s) throws Exception {
        // %032x pads to 32 hex digits, because BigInteger drops leading zeros: a digest starting
        // with byte 0x0a would otherwise print as 31 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /** A TLS registrar: challenges with its scheme, then answers 200 to the right password and 403 to a wrong one. */
    static class Registrar implements SipListener {
        final SipProvider provider;
        final MessageFactory messages;
        final HeaderFactory headers;
        /**
         * The authentication scheme the registrar demands ("Basic" or "Digest") and the one
         * password it accepts.
         */
        final String scheme, password;
        final int port;
        /**
         * Read by answer in the order responses were sent; an exception in processRequest is
         * queued as its text, so the test sees it instead of a timeout.
         */
        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>(); // "status expires"

        Registrar(File keyStore, String scheme, String password) throws Exception {
            this.scheme = scheme;
            this.password = password;
            Properties p = new Properties();
            // The stack name joins the scheme and the key store file, so two registrars in one JVM
            // get different names.
            p.setProperty("javax.sip.STACK_NAME", "registrar-" + scheme + "-" + keyStore.getName());
            p.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
            p.setProperty("javax.net.ssl.keyStorePassword", "registrar");
            p.setProperty("javax.net.ssl.keyStoreType", "JKS");
            // The registrar asks no certificate of the client, so the softphone connects with
            // server authentication only.
            p.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            SipStack stack = factory.createSipStack(p);
            port = SoftphoneJobsTest.freePort();
            // A fresh free port per registrar; the listening point is TLS, so the softphone's
            // address needs ;transport=tls (see registration).
            provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, ListeningPoint.TLS));
            provider.addSipListener(this);
            messages = factory.createMessageFactory();
            headers = factory.createHeaderFactory();
            stack.start();
        }

        boolean valid(AuthorizationHeader a, Request r) throws Exception {
            if (scheme.equals("Basic")) {
                // Basic credentials arrive as the cred parameter: quotes are removed and the
                // Base64 text must decode to "user:password", with the user taken from the From
                // URI.
                String cred = a.getParameter("cred").replace("\"", "");
                return new String(Base64.getDecoder().decode(cred), "UTF-8").equals(user(r) + ":" + password);
            }
            // Digest check as the standard with qop auth computes it: HA1 =
            // MD5(username:realm:password), HA2 = MD5(method:uri), response =
            // MD5(HA1:nonce:nc:cnonce:qop:HA2). The nonce count is printed as 8 hex digits, so a
            // count of 1 becomes 00000001.
            String ha1 = md5(a.getUsername() + ":" + a.getRealm() + ":" + password), ha2 = md5(r.getMethod() + ":" + a.getURI());
            return a.getResponse().equals(md5(ha1 + ":" + a.getNonce() + ":" + String.format("%08x", a.getNonceCount()) + ":" + a.getCNonce() + ":" + a.getQop() + ":" + ha2));
        }

        static String user(Request r) {
            return ((SipURI) ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
        }

        public void processRequest(RequestEvent e) {
            try {
                Request r = e.getRequest();
                AuthorizationHeader a = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
                // No Authorization header, or one with another scheme, gets the challenge 401; a
                // header of the right scheme gets 200 when valid and 403 otherwise.
                int status = a == null || !a.getScheme().equals(scheme) ? 401 : valid(a, r) ? 200 : 403;
                // The To tag is set on every response, as a final response needs one.
                Response response = messages.createResponse(status, r);
                ((ToHeader) response.getHeader(ToHeader.NAME)).setTag("registrar");
                if (status == 401) {
                    WWWAuthenticateHeader w = headers.createWWWAuthenticateHeader(scheme);
                    w.setRealm("loopback");
                    if (scheme.equals("Digest")) {
                        // Each challenge gets a new nonce from the nanosecond clock; Digest
                        // challenges also ask for MD5 with qop auth, which valid expects.
                        w.setNonce(Long.toHexString(System.nanoTime()));
                        w.setAlgorithm("MD5");
                        w.setQop("auth");
                    }
                    response.addHeader(w);
                }
                // Read from the request before sending, so the queued answer records the requested
                // expiry: 300 for a registration, 0 for an unregistration, -1 when the header is
                // absent.
                ExpiresHeader expires = r.getExpires();
                (e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(r)).sendResponse(response);
                // Queued after the response is sent, so a test that reads an answer knows that
                // answer has gone out.
                answers.add(status + " " + (expires != null ? expires.getExpires() : -1));
            } catch (Exception x) {
                answers.add(x.toString());
            }
        }

        /**
         * The registrar only answers requests; the other stack callbacks are left empty.
         */
        public void processResponse(ResponseEvent e) { }
        public void processTimeout(TimeoutEvent e) { }
        public void processIOException(IOExceptionEvent e) { }
        public void processTransactionTerminated(TransactionTerminatedEvent e) { }
        public void processDialogTerminated(DialogTerminatedEvent e) { }
    }

    static Properties registration(Registrar registrar, String user, String password) {
        Properties p = SoftphoneJobsTest.registration(registrar.port, user, password);
        // Appends the TLS transport parameter to the proxy address that SoftphoneJobsTest builds
        // for the port.
        p.setProperty("sip.proxy.address", p.getProperty("sip.proxy.address") + ";transport=tls");
        return p;
    }

    static String answer(Registrar registrar) throws Exception {
        // Waits up to 20 seconds and returns null on timeout, which then fails the assertEquals
        // that compares it.
        return registrar.answers.poll(20, TimeUnit.SECONDS);
    }

    @Test
    void registersWithBasicAndDigestCredentialsOverTlsAndAWrongPasswordIsAFailureEvent() throws Exception {
        SIPSoftphoneServiceProvider sip = SoftphoneJobsTest.activator.getSIPSoftphoneServiceProvider();
        File keys = keyStore("loopback", "127.0.0.1"); // accepted by its issuer name: the registrar's host
        Registrar basic = new Registrar(keys, "Basic", "basic-pw");
        sip.register(registration(basic, "basic", "basic-pw"));
        // A single 200 with no 401 before it: the first REGISTER already carried Basic
        // credentials.
        assertEquals("200 300", answer(basic), "the first REGISTER carries Basic credentials");

        Registrar digest = new Registrar(keys, "Digest", "digest-pw");
        Properties props = registration(digest, "digest", "digest-pw");
        sip.register(props);
        // Digest needs the challenge first, so the first REGISTER gets 401 and the second,
        // carrying the answer, gets 200.
        assertEquals("401 300", answer(digest));
        assertEquals("200 300", answer(digest), "Digest answer to the challenge");
        sip.unregister(props);
        // Unregistering repeats the same two-step exchange with an expiry of 0.
        assertEquals("401 0", answer(digest));
        assertEquals("200 0", answer(digest));
        // poll without a wait: no failure event may have been queued by the successful exchanges.
        assertNull(SoftphoneJobsTest.events.poll(), "no failure event");

        Properties wrong = registration(digest, "digest", "wrong");
        // The wrong registration also registers under another user name.
        wrong.setProperty("sip.user.name", "sip:wrong@127.0.0.1");
        sip.register(wrong);
        assertEquals("401 300", answer(digest));
        // The challenge is answered, but the response computed from the wrong password gets 403.
        assertEquals("403 300", answer(digest));
        // Waits up to 10 seconds for the error event the 403 leads to.
        CallEvent e = SoftphoneJobsTest.events.poll(10, TimeUnit.SECONDS);
        assertNotNull(e);
        assertEquals("callServiceError", e.getEventType());
    }

    @Test
    void trustsTheRegistrarsCertificateByItsMd5HashAndRefusesAnUnknownOne() throws Exception {
        // The certificate's common name, registrar.test, is not the registrar's loopback host, so
        // it is only trusted through the name and hash set below.
        File keys = keyStore("registrar", "registrar.test");
        X509Certificate cert = certificate(keys);
        Registrar registrar = new Registrar(keys, "Basic", "basic-pw");
        Properties props = registration(registrar, "hashed", "basic-pw");
        props.setProperty("sip.proxy.cert", cert.getSubjectX500Principal().getName());
        // The hash is MD5 over the certificate's signature bytes, as 32 zero-padded hex digits.
        props.setProperty("sip.proxy.cert.hash", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(cert.getSignature()))));
        SoftphoneJobsTest.activator.getSIPSoftphoneServiceProvider().register(props);
        // A 200 here means the TLS handshake with this certificate succeeded before the REGISTER
        // went through.
        assertEquals("200 300", answer(registrar), "TLS connection to the registrar, then REGISTER");

        // the accepted certificate is kept in the softphone's key store
        SIPJSSEProvider jsse = SIPJSSEProvider.getSIPJSSEProvider();
        assertEquals(dir.resolve("sipjsse.jks").toString(), jsse.getKeyStoreFilename());
        KeyStore kept = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jsse.getKeyStoreFilename())) { kept.load(in, jsse.getKeyStorePassword().toCharArray()); }
        assertNotNull(kept.getCertificateAlias(cert));

        // A trust manager from the softphone's own provider and algorithm, built on the store read
        // from disk, to check what that store now trusts.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(jsse.getAlgorithm(), jsse);
        tmf.init(kept);
        X509TrustManager trust = (X509TrustManager) tmf.getTrustManagers()[0];
        // Returns silently for the stored certificate; it throws only for ones it does not trust.
        trust.checkServerTrusted(new X509Certificate[] { cert }, "RSA");
        // A second self-signed certificate that was never stored.
        X509Certificate unknown = certificate(keyStore("unknown", "unknown.test"));
        assertThrows(CertificateException.class, () -> trust.checkServerTrusted(new X509Certificate[] { unknown }, "RSA"));

        // a host accepted by name: a certificate whose name only contains it, or its first dotted part, is refused
        jsse.addAcceptedIssuer("sip.registrar.test");
        // One name has the accepted host as a prefix, the other contains "sip" inside its first
        // label; both are refused.
        for (String cn : new String[] { "sip.registrar.test.elsewhere.test", "gossip.elsewhere.test" }) {
            X509Certificate lookalike = certificate(keyStore(cn, cn));
            assertThrows(CertificateException.class, () -> trust.checkServerTrusted(new X509Certificate[] { lookalike }, "RSA"), cn);
        }
    }
}
