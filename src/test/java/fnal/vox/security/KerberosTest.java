/*
 * Starts an in-process Kerby KDC for realm TEST.LOCAL on a free TCP port. It exports "user" and
 * "host/localhost" into one keytab and writes a JAAS file whose "client" and "server" entries both
 * log in from that keytab. Each test runs each side under the Subject of its login entry, either
 * directly through as() or through JaasLauncher with the nested Server and Client classes.
 * Server.client is a static field that carries the accepted principal from the server thread back
 * to the test.
 */
package fnal.vox.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Future;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KerberosTest extends LoopbackTest {
    private static SimpleKdcServer kdc;

    @BeforeClass
    public static void startKdc() throws Exception {
        File dir = new File("target/kdc");
        dir.mkdirs();
        int port;
        // A free port is found by binding port 0, reading the port number and closing the socket
        // again.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm("TEST.LOCAL");
        kdc.setKdcHost("127.0.0.1");
        // With UDP off, the KDC listens on the TCP port only.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        File keytab = new File(dir, "test.keytab");
        // Removes any keytab left by an earlier run before the principals are exported into it.
        keytab.delete();
        kdc.createAndExportPrincipals(keytab, "user", "host/localhost");
        kdc.start();
        File jaas = new File(dir, "jaas.conf");
        try (FileWriter w = new FileWriter(jaas)) {
            // With useKeyTab and doNotPrompt, Krb5LoginModule takes the keys from the keytab and
            // never asks for a password.
            String module = "com.sun.security.auth.module.Krb5LoginModule required doNotPrompt=true useKeyTab=true keyTab=\""
                + keytab.getAbsolutePath() + "\" ";
            w.write("client { " + module + "principal=\"user\"; };\n");
            // storeKey=true keeps the service key in the Subject so it can accept contexts, and
            // isInitiator=false skips getting a ticket-granting ticket.
            w.write("server { " + module + "principal=\"host/localhost\" storeKey=true isInitiator=false; };\n");
        }
        System.setProperty("java.security.auth.login.config", jaas.getPath());
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        kdc.stop();
    }

    /**
     * Logs in on the named JAAS entry and runs the action as that Subject. Exceptions thrown by
     * the action come back wrapped in PrivilegedActionException.
     */
    private static <T> T as(String entry, PrivilegedExceptionAction<T> action) throws Exception {
        LoginContext login = new LoginContext(entry);
        login.login();
        return Subject.doAs(login.getSubject(), action);
    }

    /** Started through JaasLauncher: authenticates one client and keeps its principal. */
    public static class Server {
        /**
         * Written by the server thread and read by the test only after accepted.get() returns.
         */
        static String client;

        public static void main(String[] args) throws Exception {
            MyANAM anam = new MyANAM();
            anam.kerberosAuthenticate(listener.accept(), anam.getKerberosServerContext());
            client = anam.prin;
        }
    }

    /** Started through JaasLauncher: authenticates to the service host/args[0]. */
    public static class Client {
        public static void main(String[] args) throws Exception {
            MyANAM anam = new MyANAM();
            anam.sendKerberosRequest(connect(), anam.getKerberosClientContext(args[0]));
        }
    }

    @Test
    public void wrappedMessageArrivesUnchanged() throws Exception {
        MyANAM anam = new MyANAM();
        // Each side logs in on its own entry: the server thread uses "server" and the test thread
        // uses "client".
        Future<String> received = server.submit(() -> as("server", () -> {
            Socket s = listener.accept();
            GSSContext context = anam.getKerberosServerContext();
            anam.kerberosAuthenticate(s, context);
            return WrapUnwrap.unwrap(new ReadWriteSocket(s).readKerberosToken(), context);
        }));
        MyANAM client = new MyANAM();
        as("client", () -> {
            Socket s = connect();
            GSSContext context = client.getKerberosClientContext("localhost");
            client.sendKerberosRequest(s, context);
            new ReadWriteSocket(s).writeKerberosToken(WrapUnwrap.wrap("héllo", context));
            return null;
        });
        assertEquals("héllo", received.get());
    }

    @Test
    public void launchedServerAuthenticatesLaunchedClient() throws Exception {
        // Cleared first, so a value from another test cannot satisfy the assertion.
        Server.client = null;
        Future<?> accepted = server.submit(() -> {
            JaasLauncher.main(new String[] {"server", Server.class.getName()});
            return null;
        });
        // "localhost" becomes args[0] of Client.main, which makes the target service
        // host/localhost.
        JaasLauncher.main(new String[] {"client", Client.class.getName(), "localhost"});
        // Waits for the server thread to finish and rethrows its failure, if any.
        accepted.get();
        assertEquals("user@TEST.LOCAL", Server.client);
    }

    @Test
    public void unknownServiceFailsTheRequest() throws Exception {
        MyANAM client = new MyANAM();
        try {
            // The KDC holds no host/unknown principal. The GSSException arrives wrapped in
            // PrivilegedActionException by doAs.
            as("client", () -> client.sendKerberosRequest(connect(), client.getKerberosClientContext("unknown")));
            fail("authenticated to an unknown service");
        } catch (PrivilegedActionException e) {
            assertTrue(e.getException() instanceof GSSException);
        }
    }
}
