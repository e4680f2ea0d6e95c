/*
 * Runs another class's main method as a privileged action. The first argument names the class,
 * which is loaded and initialized through the thread's context class loader, and the rest become
 * its arguments. For example, ["pkg.Tool", "-v", "x"] calls pkg.Tool.main(["-v", "x"]).
 */
package fnal.vox.security;

import java.lang.reflect.Method;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

class MyAction implements PrivilegedExceptionAction {
    String[] origArgs;

    public MyAction(String args[]) {
        origArgs = args.clone();
    }

    public Object run() throws Exception {
	ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
	    Class<?> k = Class.forName(origArgs[0], true, loader);
	    // origArgs.getClass() is String[].class, so this finds the standard main(String[])
	    // signature.
	    Method mth = k.getMethod("main",
				     new Class<?> [] { origArgs.getClass() });
	    String[] args = new String[origArgs.length-1];
	    System.arraycopy(origArgs, 1, args, 0, origArgs.length-1);
	    // The cast to Object passes the array as the single argument instead of spreading it as
	    // varargs.
	    mth.invoke(null, (Object)args);
	} catch (Exception e) {
	    // Every failure is wrapped, including an empty argument array, a missing class or an
	    // exception thrown by main.
	    throw new PrivilegedActionException(e);
	}
	return null;
    }
}
