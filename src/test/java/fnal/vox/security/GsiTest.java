/*
 * Runs GSI handshakes over loopback. The server side runs on LoopbackTest's executor, and the test
 * thread plays the client. installPki copies the test CA files into the system trust directory and
 * points X509_USER_PROXY at the user credential before any test runs. The tests cover
 * authentication and the resulting identity fields, wrap and unwrap, GSS sockets carrying a line,
 * the client's host-name check, and a host key that is missing.
 */
package fnal.vox.security;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Future;

import org.globus.gsi.gssapi.auth.AuthorizationException;
import org.gridforum.jgss.ExtendedGSSContext;
import org.ietf.jgss.GSSException;
import org.junit.BeforeClass;
import org.junit.Test;

public class GsiTest extends LoopbackTest {

    @BeforeClass
    public static void installPki() throws Exception {
        // Fixed system path, so the test run needs permission to create and write it.
        File trusted = new File("/etc/grid-security/certificates");
        trusted.mkdirs();
        for (File f : new File(TestPki.make(), "certificates").listFiles()) {
            Files.copy(f.toPath(), new File(trusted, f.getName()).toPath(), REPLACE_EXISTING);
        }
        System.setProperty("X509_USER_PROXY", TestPki.path("usercred.pem"));
    }

    private ExtendedGSSContext serverContext(ANAM anam) throws GSSException {
        return anam.getGsiServerContext(TestPki.path("host.pem"), TestPki.path("hostkey.pem"));
    }

    @Test
    public void clientAuthenticatesWithItsCertificate() throws Exception {
        MyANAM anam = new MyANAM();
        // The server task is submitted before the client connects, because accept blocks until a
        // connection arrives.
        Future<Boolean> accepted = server.submit(() -> anam.gsiAuthenticate(listener.accept(), serverContext(anam)));
        MyANAM client = new MyANAM();
        assertTrue(client.sendGsiRequest(connect(), client.getGsiClientContext()));
        assertTrue(accepted.get());
        // After authentication and authorization, dn, ca and lifeTime hold the client
        // certificate's values, as the assertions below check.
        assertTrue(anam.authorize());
        assertEquals("CN=user, O=Test, C=US", anam.dn[0]);
        assertEquals("CN=Test CA, O=Test, C=US", anam.ca[0]);
        assertTrue(anam.lifeTime > 0);
    }

    @Test
    public void wrappedMessageArrivesUnchanged() throws Exception {
        MyANAM anam = new MyANAM();
        Future<String> received = server.submit(() -> {
            Socket s = listener.accept();
            ExtendedGSSContext context = serverContext(anam);
            anam.gsiAuthenticate(s, context);
            return WrapUnwrap.unwrap(new ReadWriteSocket(s).readToken(), context);
        });
        MyANAM client = new MyANAM();
        Socket s = connect();
        ExtendedGSSContext context = client.getGsiClientContext();
        client.sendGsiRequest(s, context);
        // The non-ASCII "héllo" checks that character encoding survives wrap and unwrap.
        new ReadWriteSocket(s).writeToken(WrapUnwrap.wrap("héllo", context));
        assertEquals("héllo", received.get());
    }

    @Test
    public void gssSocketsCarryALine() throws Exception {
        MyANAM anam = new MyANAM();
        Future<String> received = server.submit(
            () -> new ReadWriteSocket(anam.getGsiServerSocket(listener.accept(), serverContext(anam))).readLine());
        MyANAM client = new MyANAM();
        Socket s = client.getGsiClientSocket("localhost", listener.getLocalPort(), client.getGsiClientContext());
        new ReadWriteSocket(s).writeLine("over gss");
        assertEquals("over gss", received.get());
    }

    @Test
    public void gssClientSocketRefusesAServerWithoutTheHostsName() throws Exception {
        MyANAM anam = new MyANAM();
        // The server presents the user credential instead of the host one, so its certificate
        // names CN=user while the client dials localhost.
        server.submit(() -> anam.getGsiServerSocket(listener.accept(),
            anam.getGsiServerContext(TestPki.path("user.pem"), TestPki.path("userkey.pem"))).getInputStream());
        MyANAM client = new MyANAM();
        try {
            // The failure must surface as an AuthorizationException by the time getOutputStream is
            // called.
            client.getGsiClientSocket("localhost", listener.getLocalPort(), client.getGsiClientContext()).getOutputStream();
            fail("CN=user accepted as localhost");
        } catch (AuthorizationException e) {
        }
    }

    @Test
    public void missingHostKeyIsNoCredential() {
        try {
            // host.pem is paired with nokey.pem, and GSSException must report the major code
            // NO_CRED.
            new MyANAM().getGsiServerContext(TestPki.path("host.pem"), TestPki.path("nokey.pem"));
        } catch (GSSException e) {
            assertEquals(GSSException.NO_CRED, e.getMajor());
            return;
        }
        // Reached only when no GSSException was thrown.
        throw new AssertionError("no GSSException");
    }
}
