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
    MessageProp prop = null;

    return context.wrap(input, 0, input.length, prop);
  }

  public static String unwrap(byte[] wrapped, ExtendedGSSContext context)
      throws Exception {

    MessageProp prop = null;

    return new String(context.unwrap(wrapped, 0, wrapped.length, prop));


  }

  public static byte[] wrap(String str, GSSContext context) throws Exception {

    // QOP 0 with privacy false asks for integrity protection only, not encryption.
    MessageProp prop = new MessageProp(0, false);
    byte[] input = str.getBytes();

    return context.wrap(input, 0, input.length, prop);


  }

  public static String unwrap(byte[] wrapped, GSSContext context)
      throws Exception {

    // unwrap fills prop with the QOP and privacy actually applied; those values are not read here.
    MessageProp prop = new MessageProp(0, false);

    return new String(context.unwrap(wrapped, 0, wrapped.length, prop));

  }

}
