/*
 * Creates one temporary directory with prefix libsignal on first use and returns that same Path on
 * later calls. Both getters read through the lazy holder, which runs createTempDirectory once it
 * succeeds, and an IOException from creation surfaces unchecked to the caller that triggered it.
 */
package bridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class TempDirectory {
    /**
     * Kotlin's lazy defaults to synchronized mode, so concurrent first calls still create a single
     * directory.
     */
    public static final Lazy<Path> tempDirectoryHolder = LazyKt.lazy(() -> TempDirectory.createTempDirectory());

    public static final Path getTempDirectory() {
        return TempDirectory.getCachedTempDirectory();
    }

    public static final Path getCachedTempDirectory() {
        Path value = tempDirectoryHolder.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return value;
    }

    public static final Path createTempDirectory() {
        try {
            Path dir = Files.createTempDirectory("libsignal", new FileAttribute[0]);
            // Registered for deletion when the JVM exits normally.
            dir.toFile().deleteOnExit();
            return dir;
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only tells the compiler this path does
            // not fall through.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
