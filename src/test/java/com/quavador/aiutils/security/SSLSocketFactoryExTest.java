/*
 * Checks SSLSocketFactoryEx against a local TLS server that uses a freshly generated self-signed
 * certificate. Although the KeyStore handed to the factory holds that certificate, the handshake
 * fails while the JVM's default truststore lacks it. Once the javax.net.ssl.trustStore properties
 * point at the keystore, a new factory connects for "localhost" but rejects a layered socket
 * opened for another host name. The server thread keeps accepting and handshaking until
 * try-with-resources closes the server socket.
 */
package com.quavador.aiutils.security;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SSLSocketFactoryExTest {

    @Test
    public void socketsTrustTheSystemCasOnly() throws Exception {
        // a local server with a self-signed certificate
        File ks = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // Runs the JDK's keytool to create a one-day RSA 2048 key pair for CN=localhost in a
        // PKCS12 file; its output is discarded, and a nonzero exit fails the next assertion.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(keytool.waitFor() == 0);
        ks.deleteOnExit();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        // The server presents the keystore's key; null trust managers and null random select the
        // JSSE defaults.
        server.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port; the socket is bound to loopback only, with a
        // backlog of 1.
        try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            // Each accepted socket is handshaken and closed. Failures, including a client
            // rejecting the certificate, are swallowed so the loop keeps serving until ss is
            // closed.
            new Thread(() -> {
                while (!ss.isClosed()) {
                    try (SSLSocket s = (SSLSocket) ss.accept()) {
                        s.startHandshake();
                    } catch (Exception ignored) {
                    }
                }
            }).start();

            // the truststore given holds that certificate, but only the system's CAs count
            SSLSocketFactoryEx factory = new SSLSocketFactoryEx(store);
            assertTrue(factory.createSocket() instanceof SSLSocket);
            // A plain TCP socket is opened first; createSocket layers TLS on it, and with
            // autoClose true, closing tls also closes plain.
            Socket plain = new Socket(loopback, ss.getLocalPort());
            try (SSLSocket tls = (SSLSocket) factory.createSocket(plain, "localhost", ss.getLocalPort(), true)) {
                tls.startHandshake();
                fail("a self-signed server was trusted");
            } catch (SSLHandshakeException expected) {
            }

            // once the system trusts that certificate, a layered socket still checks the host name
            System.setProperty("javax.net.ssl.trustStore", ks.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            try {
                // A fresh factory is built after the properties are set, so its trust managers are
                // created with them in place.
                factory = new SSLSocketFactoryEx(store);
                // The certificate's CN is localhost, so this host name passes and the socket is
                // simply closed.
                factory.createSocket(new Socket(loopback, ss.getLocalPort()), "localhost", ss.getLocalPort(), true).close();
                try {
                    // Same certificate, different host: the SSLException is expected from
                    // createSocket itself, before any explicit handshake.
                    factory.createSocket(new Socket(loopback, ss.getLocalPort()), "other.example", ss.getLocalPort(), true);
                    fail("a certificate for another host was accepted");
                } catch (SSLException expected) {
                }
            } finally {
                // Cleared in finally so later code in the same JVM gets the default truststore
                // again.
                System.clearProperty("javax.net.ssl.trustStore");
                System.clearProperty("javax.net.ssl.trustStorePassword");
            }
        }
    }
}
