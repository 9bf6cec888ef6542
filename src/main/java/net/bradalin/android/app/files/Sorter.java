package net.bradalin.android.app.files;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.bradalin.android.app.files.FilesProvider.FFile;

/**
 * Orders files by an attribute ("name", "size" or "time") in a direction (1 ascending, -1
 * descending). Folders always come before files; equal values go by name.
 */
public class Sorter implements Comparator<FFile> {
    public final String attr;
    public final int dir;

    public Sorter(String attr, int dir) {
        this.attr = attr;
        this.dir = dir;
    }

    public static Sorter defaultSorter(Context context) {
        return new Sorter("name", 1);
    }

    /** From a description such as "size:-1". */
    public static Sorter fromDescription(String description) {
        // Without a ':' indexOf gives -1 and substring throws. The part after it must parse as an
        // int, e.g. "size:-1" is size descending.
        int i = description.indexOf(':');
        return new Sorter(description.substring(0, i), Integer.parseInt(description.substring(i + 1)));
    }

    public String description() {
        return attr + ":" + dir;
    }

    public List<FFile> sort(List<FFile> files) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(files, this);
        return files;
    }

    @Override
    public int compare(FFile a, FFile b) {
        if (a.isDir != b.isDir) {
            // Returned before the direction applies, so folders lead in both directions.
            return a.isDir ? -1 : 1;
        }

        // Any attribute other than "size" and "time", "name" included, leaves c at 0 and so
        // compares by name alone.
        int c = 0;
        if (attr.equals("size")) {
            c = Long.compare(a.size, b.size);
        } else if (attr.equals("time")) {
            c = Long.compare(a.mtime, b.mtime);
        }
        if (c == 0) {
            c = a.name.compareToIgnoreCase(b.name);
        }

        // e.g. a -1 compare with dir -1 becomes 1. A dir of 0 would make all files equal.
        return c * dir;
    }
}
