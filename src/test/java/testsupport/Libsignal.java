package testsupport;

import org.junit.Assume;

/** libsignal-client 0.86.5 ships its native library for x86-64 Linux only. */
public final class Libsignal {
    private Libsignal() {
    }

    /** Skips the test where libsignal has no native library (Arm); everywhere else it must load. */
    public static void assumeLoads() {
        String arch = System.getProperty("os.arch");
        Assume.assumeTrue("libsignal ships no native library for " + arch,
                "amd64".equals(arch) || "x86_64".equals(arch));
    }
}
