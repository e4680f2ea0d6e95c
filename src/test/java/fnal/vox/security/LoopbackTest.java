/*
 * Gives each test a fresh loopback ServerSocket on a system-chosen port with a backlog of 1,
 * together with a single-thread executor for the server side. Both are closed after each test. The
 * listener is static, so static code such as connect() and the nested server classes can reach it.
 */
package fnal.vox.security;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;

/** A loopback listener for each test, and a thread for its server side. */
abstract class LoopbackTest {
    static ServerSocket listener;
    final ExecutorService server = Executors.newSingleThreadExecutor();

    @Before
    public void listen() throws Exception {
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void close() throws Exception {
        listener.close();
        server.shutdownNow();
    }

    static Socket connect() throws Exception {
        return new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
    }
}
