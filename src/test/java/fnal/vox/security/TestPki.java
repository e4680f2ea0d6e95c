package fnal.vox.security;

import static org.junit.Assert.assertEquals;

import java.io.File;

/** The test PKI of src/test/pki.sh, made once for the test run in target/pki. */
class TestPki {
    static final File DIR = new File("target/pki");
    private static boolean made = false;

    /**
     * The method is synchronized and guarded by a flag, so the script runs once per JVM even when
     * several test classes call make().
     */
    static synchronized File make() throws Exception {
        if (!made) {
            Process p = new ProcessBuilder("bash", "src/test/pki.sh", DIR.getPath()).inheritIO().start();
            // A nonzero exit from the script fails the calling setup.
            assertEquals(0, p.waitFor());
            made = true;
        }
        return DIR;
    }

    static String path(String name) {
        return new File(DIR, name).getPath();
    }
}
