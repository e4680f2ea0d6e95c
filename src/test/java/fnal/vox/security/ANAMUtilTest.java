/*
 * Tests ANAMUtil against the test PKI, using one util shared by every test. Before any test runs,
 * a loopback HTTP server serves crl.pem at /ca.crl. Each file in the CA directory that CrlFilter
 * accepts is rewritten to that URL, and initCA then runs once. The tests check CRL fetching and
 * revocation, the subject check, chain verification and PEM extraction, and all of them depend on
 * that setup.
 */
package fnal.vox.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ANAMUtilTest {
    /**
     * Counts every request for /ca.crl, so a test can tell how often initCA fetched the CRL.
     */
    private static final AtomicInteger crlRequests = new AtomicInteger();
    private static HttpServer http;
    private static ANAMUtil util = new ANAMUtil();

    @BeforeClass
    public static void initCA() throws Exception {
        byte[] crl = Files.readAllBytes(new File(TestPki.make(), "crl.pem").toPath());
        // Port 0 lets the system pick a free port, and the URLs written below read that port back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/ca.crl", exchange -> {
            crlRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, crl.length);
            exchange.getResponseBody().write(crl);
            exchange.close();
        });
        http.start();
        File caDir = new File(TestPki.DIR, "certificates");
        // Each accepted file is overwritten with this server's URL, so initCA fetches the CRL
        // locally.
        for (File f : caDir.listFiles(new CrlFilter())) {
            try (FileWriter w = new FileWriter(f)) {
                w.write("http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl\n");
            }
        }
        // The directory is created after the rewrite loop and removed after initCA. Setup
        // therefore succeeds only if initCA gets past an entry named like a CRL URL file that
        // cannot be read as one.
        File unreadable = new File(caDir, "unreadable.crl_url");
        unreadable.mkdir();
        util.initCA(caDir.getPath());
        unreadable.delete();
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
    }

    private static X509Certificate cert(String name) throws Exception {
        try (InputStream in = new FileInputStream(TestPki.path(name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void initCAFetchesTheCrlFromItsUrl() {
        // Across the whole setup, exactly one fetch is expected.
        assertEquals(1, crlRequests.get());
    }

    @Test(expected = IOException.class)
    public void unreadableCrlUrlThrows() throws Exception {
        // The file: URL names a file that does not exist.
        new Http("file:" + TestPki.path("missing.crl"));
    }

    @Test
    public void revokedCertIsOnTheCrl() throws Exception {
        assertTrue(util.isRevoked(cert("revoked")));
        assertFalse(util.isRevoked(cert("user")));
    }

    @Test
    public void certOfIssuerWithoutCrlCountsAsRevoked() throws Exception {
        // rogue is issued by rogueca, which has no CRL in the CA directory, yet isRevoked still
        // returns true.
        assertTrue(util.isRevoked(cert("rogue")));
    }

    @Test
    public void subjectOutsideCondSubjectsIsNotSigned() throws Exception {
        assertFalse(util.isNotSigned(cert("user")));
        assertTrue(util.isNotSigned(cert("outsider")));
    }

    @Test
    public void chainFromTrustedCaVerifiesAndUntrustedThrows() throws Exception {
        util.verifyChain(new X509Certificate[] {cert("user"), cert("ca")});
        try {
            util.verifyChain(new X509Certificate[] {cert("rogue"), cert("rogueca")});
            fail("untrusted chain verified");
        } catch (Exception e) {
            // The untrusted chain fails with a cause whose message contains "No trusted path".
            assertTrue(e.getCause().getMessage().contains("No trusted path"));
        }
    }

    @Test
    public void getOneCertReturnsTheFirstPemCert() throws Exception {
        String userPem = new String(Files.readAllBytes(new File(TestPki.path("user.pem")).toPath()));
        // usercred.pem holds more than the certificate. getOneCert must return exactly the text of
        // user.pem.
        assertEquals(userPem, util.getOneCert(TestPki.path("usercred.pem")));
    }
}
