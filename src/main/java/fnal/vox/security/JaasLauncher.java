package fnal.vox.security;

import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * Logs in through JAAS on the entry args[0] of the file given with
 * -Djava.security.auth.login.config, then runs MyAction as that Subject:
 * the main of the class args[1] with the rest of the args.
 */
public class JaasLauncher {

    public static void main(String[] args) throws Exception {
        // args[0] must name an entry in the login config; if login() fails it throws, so MyAction
        // never runs.
        LoginContext login = new LoginContext(args[0]);
        login.login();
        // args[0] is dropped, so MyAction sees the class name first and that class's own args
        // after it.
        Subject.doAs(login.getSubject(), new MyAction(Arrays.copyOfRange(args, 1, args.length)));
    }

}
