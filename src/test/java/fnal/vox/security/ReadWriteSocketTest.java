/*
 * Exchanges a line from client to server and a message from server to client over a loopback pair.
 * It then closes the client and checks that the server sees end of stream as null from both
 * readLine and recvMessage.
 */
package fnal.vox.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ReadWriteSocketTest {

    @Test
    public void exchangesLinesAndMessagesOverLoopback() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The client connects before accept is called. The backlog of 1 holds that connection, so
        // accept returns on this single thread.
        Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        ReadWriteSocket server = new ReadWriteSocket(listener.accept());
        ReadWriteSocket client = new ReadWriteSocket(clientSocket);

        client.writeLine("hello server");
        assertEquals("hello server", server.readLine());
        server.sendMessage("hello client");
        assertEquals("hello client", client.recvMessage());

        client.closeAll();
        assertNull(server.readLine());
        assertNull(server.recvMessage());
        server.closeAll();
        listener.close();
    }
}
