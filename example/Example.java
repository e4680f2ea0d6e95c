/*
 * Runs one mode of the security library, chosen by args[0]. "check" loads a CA directory and
 * reports revocation, signing and chain checks for one certificate. Any mode ending in "-server"
 * accepts one connection, authenticates and authorizes the peer, then unwraps one message and
 * wraps a reply. Every other mode connects as a client, sends the request, wraps args[3] and
 * prints the unwrapped reply. A context must be authenticated on the socket before it wraps or
 * unwraps anything.
 */
import fnal.vox.security.ANAM;
import fnal.vox.security.ANAMUtil;
import fnal.vox.security.CertInputStream;
import fnal.vox.security.MyANAM;
import fnal.vox.security.ReadWriteSocket;
import fnal.vox.security.WrapUnwrap;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.gridforum.jgss.ExtendedGSSContext;
import org.ietf.jgss.GSSContext;

/**
 * Example of the Security library, as the ANAM class comment sketches it:
 *   gsi-server PORT HOSTCERT HOSTKEY | gsi-client HOST PORT MESSAGE
 *   krb-server PORT | krb-client HOST PORT MESSAGE   (started through fnal.vox.security.JaasLauncher)
 *   check CADIR CERTFILE
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ANAM anam = new MyANAM();
        // Only "gsi-server" and "gsi-client" pick GSI. Any other name ending in "-server" runs the
        // Kerberos server, and any other name at all runs the Kerberos client.
        if (args[0].equals("check")) {
            check(args[1], args[2]);
        } else if (args[0].endsWith("-server")) {
            ServerSocket listener = new ServerSocket(Integer.parseInt(args[1]));
            System.out.println("Listening on port " + args[1]);
            // Only one connection is accepted, and both sockets close after a single exchange.
            Socket s = listener.accept();
            ReadWriteSocket io = new ReadWriteSocket(s);
            if (args[0].equals("gsi-server")) {
                ExtendedGSSContext context = anam.getGsiServerContext(args[2], args[3]);
                // Because of short-circuit evaluation, authorize is not called when authentication
                // returns false, and nothing is read or written.
                if (anam.gsiAuthenticate(s, context) && anam.authorize()) {
                    System.out.println("Message: " + WrapUnwrap.unwrap(io.readToken(), context));
                    // The server reads first and replies second, while the client writes first and
                    // reads second, so neither side waits on the other.
                    io.writeToken(WrapUnwrap.wrap("Hello from the GSI server", context));
                }
            } else {
                GSSContext context = anam.getKerberosServerContext();
                if (anam.kerberosAuthenticate(s, context) && anam.authorize()) {
                    // The Kerberos branches use readKerberosToken and writeKerberosToken, and the
                    // GSI branches use readToken and writeToken. The client must use the same pair
                    // as the server.
                    System.out.println("Message: " + WrapUnwrap.unwrap(io.readKerberosToken(), context));
                    io.writeKerberosToken(WrapUnwrap.wrap("Hello from the Kerberos server", context));
                }
            }
            s.close();
            listener.close();
        } else {
            Socket s = new Socket(args[1], Integer.parseInt(args[2]));
            ReadWriteSocket io = new ReadWriteSocket(s);
            if (args[0].equals("gsi-client")) {
                ExtendedGSSContext context = anam.getGsiClientContext();
                if (anam.sendGsiRequest(s, context)) {
                    io.writeToken(WrapUnwrap.wrap(args[3], context));
                    System.out.println("Reply: " + WrapUnwrap.unwrap(io.readToken(), context));
                }
            } else {
                // The host that is dialled is also the name passed to getKerberosClientContext.
                GSSContext context = anam.getKerberosClientContext(args[1]);
                if (anam.sendKerberosRequest(s, context)) {
                    io.writeKerberosToken(WrapUnwrap.wrap(args[3], context));
                    System.out.println("Reply: " + WrapUnwrap.unwrap(io.readKerberosToken(), context));
                }
            }
            s.close();
        }
    }

    static void check(String caDir, String certFile) throws Exception {
        ANAMUtil util = new ANAMUtil();
        util.initCA(caDir);
        String pem = util.getOneCert(certFile);
        // The PEM text from getOneCert is wrapped in a CertInputStream so that CertificateFactory
        // can parse it.
        X509Certificate cert = (X509Certificate)
            CertificateFactory.getInstance("X.509").generateCertificate(new CertInputStream(pem));
        System.out.println("Subject: " + cert.getSubjectDN().getName());
        System.out.println("isRevoked: " + util.isRevoked(cert));
        System.out.println("isNotSigned: " + util.isNotSigned(cert));
        // verifyChain reports a failure by throwing. The cause's message carries the reason, and
        // the exception itself is printed when it has no cause.
        try {
            util.verifyChain(new X509Certificate[] {cert});
            System.out.println("verifyChain: trusted");
        } catch (Exception e) {
            System.out.println("verifyChain: " + (e.getCause() != null ? e.getCause().getMessage() : e));
        }
    }

}
