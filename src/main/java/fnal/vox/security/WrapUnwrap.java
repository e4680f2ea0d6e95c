package fnal.vox.security;

import org.gridforum.jgss.ExtendedGSSContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.MessageProp;

/**
 * class WrapUnwrap
 *
 * <p>
 * <p>
 * This class contains the wrap and unwrap methods for
 * Server and Client to be used in the Security library
 * of the VOX project.
 *
 */

public class WrapUnwrap {


  public static byte[] wrap(String str, ExtendedGSSContext context)
      throws Exception {

    byte[] input = str.getBytes();
    byte[] wrappedToken = null;
    MessageProp prop = null;

    wrappedToken = context.wrap(input, 0, input.length, prop);
    return wrappedToken;
  }

  public static String unwrap(byte[] wrapped, ExtendedGSSContext context)
      throws Exception {

    byte[] ba1 = null;
    MessageProp prop = null;
    ba1 = context.unwrap(wrapped, 0, wrapped.length, prop);

    return new String(ba1);


  }

  public static byte[] wrap(String str, GSSContext context) throws Exception {

    // QOP 0 with privacy false asks for integrity protection only, not encryption.
    MessageProp prop = new MessageProp(0, false);
    byte[] input = str.getBytes();
    byte[] wrappedToken = null;

    wrappedToken = context.wrap(input, 0, input.length, prop);
    return wrappedToken;


  }

  public static String unwrap(byte[] wrapped, GSSContext context)
      throws Exception {

    // unwrap fills prop with the QOP and privacy actually applied; those values are not read here.
    MessageProp prop = new MessageProp(0, false);
    byte[] ba1 = null;
    ba1 = context.unwrap(wrapped, 0, wrapped.length, prop);

    return new String(ba1);

  }

}
