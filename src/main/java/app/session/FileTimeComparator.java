/*
 * Orders File objects by last-modified time, oldest first; both arguments must be Files.
 */
package app.session;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileTimeComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((File) a).lastModified(), ((File) b).lastModified());
    }
}
