package net.bradalin.android.app.files;

import android.os.AsyncTask;

import java.io.Serializable;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Files;

/**
 * A source of a folder's files for the browser. get() gives the files at hand, or loads them in
 * the background and hands them to the callback; invalidate() drops what is at hand.
 */
public abstract class FilesProvider {
    private FilesData cache;

    public abstract Location location();

    /** Loads the folder and its files; called in the background. */
    protected abstract FilesData load(BradalinApp app) throws Exception;

    /**
     * Gives the files at hand at once. Otherwise it starts a load, returns null, and hands the
     * result to the callback on a pool thread, not the main thread. Each call made before a load
     * finishes starts another load.
     */
    public FilesData get(final BradalinApp app, Sorter sorter, final UpdateCallback callback) {
        if (cache != null) {
            return cache;
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FilesData data = load(app);
                    // The cache is set before the callback, so a get() made from onUpdate returns
                    // the data at once.
                    cache = data;
                    callback.onUpdate(data);
                } catch (Exception e) {
                    // On failure the cache stays empty, so the next get() loads again.
                    callback.onError(e);
                }
            }
        });

        return null;
    }

    /** The folder that a list which is no folder of a mount stands in, with the list's name. */
    protected static FFile listFolder(String name) {
        FFile here = new FFile();
        here.mountId = "";
        here.path = "/";
        here.name = name;
        here.isDir = true;
        return here;
    }

    /**
     * Only the next get() loads again; a load already running still fills the cache when it ends.
     */
    public void invalidate(BradalinApp app) {
        cache = null;
    }

    /**
     * The description must hold a ':' (see Sorter.fromDescription).
     */
    public Sorter sorter(BradalinApp app, String description) {
        return Sorter.fromDescription(description);
    }

    /** Whether the source sorts; otherwise the files are sorted here. */
    public boolean nativeSort() {
        return false;
    }

    /**
     * Identifies the list, e.g. "deleted", "offline", "list:3" or a mount id and path joined by
     * ':'.
     */
    public static class Location {
        public final String id;

        public Location(String id) {
            this.id = id;
        }
    }

    public static class FilesData {
        public FFile parent;
        public List<FFile> files;

        public FilesData(FFile parent, List<FFile> files) {
            this.parent = parent;
            this.files = files;
        }
    }

    /**
     * Both are called on the thread that ran the load.
     */
    public interface UpdateCallback {
        void onUpdate(FilesData data);

        void onError(Exception e);
    }

    /** A file or folder of a mount, with what the user may do with it. */
    public static class FFile implements Serializable {
        public String mountId;
        public String path;
        public String name;
        public boolean isDir;
        public long size;
        public long mtime;
        public String mime;
        public boolean permWrite;
        public boolean permLink;
        public boolean permReceive;
        public boolean permMount;
        /** The bookmark's name when the folder is bookmarked, else null. */
        public String bookmarkName;

        /**
         * The path is the parent path joined with the name. Only the type "dir" makes a folder.
         */
        public static FFile fromFilesFile(String mountId, String parentPath, Files.File f,
                                          boolean permWrite, boolean permLink, boolean permReceive, boolean permMount) {
            FFile file = new FFile();
            file.mountId = mountId;
            file.path = PathUtils.join(parentPath, f.name);
            file.name = f.name;
            file.isDir = "dir".equals(f.type);
            file.size = f.size;
            file.mtime = f.modified;
            file.mime = f.mime;
            file.permWrite = permWrite;
            file.permLink = permLink;
            file.permReceive = permReceive;
            file.permMount = permMount;
            return file;
        }

        /**
         * Takes only the fields declared here; a subclass's own fields, such as versionId or
         * localPath, are left as they were.
         */
        public void copy(FFile f) {
            mountId = f.mountId;
            path = f.path;
            name = f.name;
            isDir = f.isDir;
            size = f.size;
            mtime = f.mtime;
            mime = f.mime;
            permWrite = f.permWrite;
            permLink = f.permLink;
            permReceive = f.permReceive;
            permMount = f.permMount;
            bookmarkName = f.bookmarkName;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FFile && ((FFile) o).mountId.equals(mountId) && ((FFile) o).path.equals(path);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal files hash alike.
            return (mountId + ":" + path).hashCode();
        }
    }
}
