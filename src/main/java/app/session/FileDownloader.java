/*
 * Copies a stream into a file through a temporary .part sibling, keeps a free-space reserve, can
 * enforce an exact expected size, and reports failures as IOExceptions whose messages are short
 * codes. downloadTo checks space before starting and again for each chunk through
 * checkAvailableSpace. It renames the .part file onto the target only after the byte count checks
 * out, and it deletes the .part path on every exit. causeOf drives the walk over an exception's
 * cause chain that maps disk-full errors to insufficient_storage.
 */
package app.session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Objects;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class FileDownloader {
    public static final FileDownloader INSTANCE = new FileDownloader();

    /**
     * Generator step for the cause chain; a null cause ends the sequence.
     */
    public static final Throwable causeOf(Throwable error) {
        return error.getCause();
    }

    // Keeps 1 MiB free after writing requiredBytes.
    public static final void checkAvailableSpace(Function0 availableBytes, long requiredBytes) throws IOException {
        long available = ((Number) availableBytes.invoke()).longValue();
        long reserveBytes = 1048576L;
        // Example: with 5 MiB available, up to 4 MiB may be required and 4.5 MiB fails; with less
        // than 1 MiB available, even zero bytes fail.
        if (available >= reserveBytes) {
            if (requiredBytes <= available - reserveBytes) {
                return;
            }
        }

        throw new IOException("insufficient_storage");
    }

    public final long downloadTo(InputStream input, final File target, Long knownBytes, Function0 availableBytes) throws IOException {
        final File partFile = new File(target.getPath() + ".part");
        try {
            // A missing or negative size checks only the reserve, as if zero bytes were needed.
            checkAvailableSpace(availableBytes, knownBytes != null ? RangesKt.coerceAtLeast(knownBytes.longValue(), 0L) : 0L);
            long bytesCopied = 0L;
            FileOutputStream output = new FileOutputStream(partFile);
            Throwable closeCause = null;

            try {
                byte[] bytes = new byte[65536];

                while (true) {
                    int read;
                    try {
                        read = input.read(bytes);
                    } catch (IOException e) {
                        // The share_ prefix makes the outer handler rethrow this unchanged.
                        throw new IOException("share_incomplete", e);
                    }

                    if (read < 0) {
                        break;
                    }

                    if (read != 0) {
                        // Rejects a stream longer than announced before writing: with 100 known
                        // and 80 copied, a read of 30 exceeds the remaining 20. A negative
                        // knownBytes counts as unknown.
                        if (knownBytes != null && knownBytes >= 0L && read > knownBytes - bytesCopied) {
                            throw new IOException("share_incomplete");
                        }

                        checkAvailableSpace(availableBytes, read);
                        output.write(bytes, 0, read);
                        bytesCopied += read;
                    }
                }
            } catch (Throwable e) {
                closeCause = e;
                throw e;
            } finally {
                // Closes the .part stream even on failure; a close error is attached to the
                // original one instead of replacing it.
                CloseableKt.closeFinally(output, closeCause);
            }

            // An empty stream, or a total that differs from a non-negative knownBytes, counts as
            // incomplete.
            if (bytesCopied == 0L || knownBytes != null && knownBytes >= 0L && bytesCopied != knownBytes.longValue()) {
                throw new IOException("share_incomplete");
            } else if (!partFile.renameTo(target)) {
                throw new IOException("share_cache_failed");
            } else {
                return bytesCopied;
            }
        } catch (IOException error) {
            // Coded failures pass through as they are; any other IOException is rewrapped with the
            // original as its cause.
            if (!Objects.equals(error.getMessage(), "insufficient_storage") && (error.getMessage() == null || !StringsKt.startsWith(error.getMessage(), "share_", false))) {
                // Reports missing space when any cause in the chain mentions it.
                boolean noSpace = false;
                Iterator<Throwable> causes = SequencesKt.generateSequence(error, FileDownloader::causeOf).iterator();
                while (causes.hasNext()) {
                    Throwable cause = causes.next();
                    String message = cause.getMessage();
                    if (message == null || !StringsKt.contains(message, "ENOSPC", false)) {
                        String fullMessage = cause.getMessage();
                        if (fullMessage == null || !StringsKt.contains(fullMessage, "No space left on device", true)) {
                            continue;
                        }
                    }

                    noSpace = true;
                    break;
                }

                throw new IOException(noSpace ? "insufficient_storage" : "share_cache_failed", error);
            } else {
                throw error;
            }
        } finally {
            // After a successful rename the .part path no longer exists, so this only cleans up
            // failed attempts.
            partFile.delete();
        }
    }
}
