package unnamed;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileTimeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Compares lastModified values. A missing file reads as 0.
        return ComparisonsKt.compareValues(Long.valueOf(((File) first).lastModified()), Long.valueOf(((File) second).lastModified()));
    }
}
