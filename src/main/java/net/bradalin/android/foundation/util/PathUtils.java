package net.bradalin.android.foundation.util;

/** Paths of a mount: "/" is its root, folders are joined with "/". */
public class PathUtils {
    public static String join(String parent, String name) {
        // "/" and "a" give "/a"; "/a" and "b" give "/a/b".
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    /** The last name of a path: "c" for "/a/b/c". */
    public static String last(String path) {
        // A path without a slash is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The folder above a path: "/a/b" for "/a/b/c", "/" for "/a". */
    public static String parent(String path) {
        int i = path.lastIndexOf('/');
        // 0 covers a name right under the root, and -1 a path without a slash; both give "/".
        return i <= 0 ? "/" : path.substring(0, i);
    }

    /** A name without its extension: "report" for "report.pdf"; a leading dot is no extension. */
    public static String getBaseName(String name) {
        int i = name.lastIndexOf('.');
        // ".profile" is kept whole, since its dot is at 0.
        return i <= 0 ? name : name.substring(0, i);
    }

    /** A name's extension without the dot, or "". */
    public static String getExtension(String name) {
        int i = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz".
        return i <= 0 ? "" : name.substring(i + 1);
    }
}
