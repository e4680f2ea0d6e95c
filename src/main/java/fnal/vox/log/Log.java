/*
 * Prints a message to standard output, prefixed with the current date.
 */
package fnal.vox.log;

import java.util.Date;

public class Log {

    public static void write(String message) {
        System.out.println(new Date() + " " + message);
    }

}
