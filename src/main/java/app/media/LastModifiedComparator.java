/*
 * Orders File objects newest first by comparing f2 against f1; as a raw Comparator, any non-File
 * element throws ClassCastException.
 */
package app.media;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        final File f1 = (File) o1;
        final File f2 = (File) o2;
        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
    }

}
