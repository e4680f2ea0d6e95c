/*
 * Gives one connected socket several views over its same input and output streams: a line reader
 * and autoflushing print stream for text, raw streams for tokens, and data streams for
 * length-prefixed Kerberos tokens. The reader may buffer bytes ahead, so after a text read those
 * bytes are no longer seen by readToken or readKerberosToken. Construct with a connected socket,
 * exchange data, then call closeAll.
 */
package fnal.vox.security;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.globus.gsi.gssapi.SSLUtil;

/**
 * class ReadWriteSocket
 *
 * <p>
 * <p>
 * This class implemets basic Socket-based IO for
 * Server and Client to be used in the Security library
 * of the VOX project
 */

public class ReadWriteSocket {

  private BufferedReader reader = null;
  private PrintStream writer = null;

  private InputStream in = null;
  private OutputStream out = null;

  private DataInputStream din = null;
  private DataOutputStream dout = null;

  private Socket clientSocket = null;
  private int MAXLENGTH = 5000;

  public ReadWriteSocket(Socket skt) {
    this.clientSocket = skt;
    try {
      this.in = clientSocket.getInputStream();
      this.out = clientSocket.getOutputStream();
      this.reader = new BufferedReader(new InputStreamReader(in));
      this.writer = new PrintStream(out, true);
      this.din = new DataInputStream(in);
      this.dout = new DataOutputStream(out);
    } catch (IOException ex) {
      System.out.println("Exception " + ex);
    }

  }

  public String readLine() throws Exception {
    String line = reader.readLine();
    System.out.println("Recieved ---> " + line);
    return line;
  }

  public void writeLine(String sendline) throws Exception {
    writer.println(sendline);
    System.out.println("Sent ---> " + sendline);
  }

  /**
   * Writes the bytes with no length prefix, so the peer must find the token's end from its own
   * framing.
   */
  public void writeToken(byte[] token) throws Exception {
    this.out.write(token);
    this.out.flush();
  }

  public void sendMessage(String m) throws Exception {
    byte[] input = m.getBytes();
    this.out.write(input);
    this.out.flush();
  }

  public String recvMessage() throws Exception {
    char[] buffer = new char[MAXLENGTH];
    // A single read returns at most 4999 chars, or whatever has arrived so far, so one message may
    // come back in pieces; -1 at end of stream gives null.
    int end = reader.read(buffer, 0, MAXLENGTH - 1);
    if (end < 0) {
      return null;
    }
    char[] target = new char[end];
    for (int x = 0; x < end; x++) {
      target[x] = buffer[x];
    }
    return String.valueOf(target);
  }


  public byte[] readToken() throws Exception {
    return SSLUtil.readSslMessage(in);
  }


  public byte[] readKerberosToken() throws Exception {
    // Expects the 4-byte big-endian length written by writeKerberosToken, then loops until exactly
    // that many bytes arrive, e.g. 12000 bytes read in chunks of at most 5000; a length of 0
    // returns an empty array.
    int length = this.din.readInt();
    if (length < 0) {
      throw new IOException("Invalid token length: " + length);
    }
    int chunkSize = Math.min(length, MAXLENGTH);
    ByteArrayOutputStream token = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      int n = din.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0) {
        throw new EOFException();
      }
      token.write(chunk, 0, n);
      remaining -= n;
    }
    return token.toByteArray();
  }

  public void writeKerberosToken(byte[] token) throws Exception {

    this.dout.writeInt(token.length);
    this.dout.write(token);
    dout.flush();
  }

  public void closeAll() {
    try {
      this.reader.close();
      this.writer.close();
      this.din.close();
      this.dout.close();
    } catch (IOException ex) {
      System.out.println("Exception " + ex);
    }
  }

}
