/* Stand-in for the service client library's folder listing, file info and file versions. */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.api.http.Request;

public class Files implements Serializable {
    public List<File> files = new ArrayList<>();
    /** What the user may do in the listed folder. */
    public Permissions permissions;

    public static class File implements Serializable {
        public String name;
        /** "dir" or "file". */
        public String type;
        public long size;
        public long modified;
        public String mime;
    }

    /** A file found on one of the user's mounts. */
    public static class Hit implements Serializable {
        public String mountId;
        public String path;
        public File file;
    }

    public static class Hits implements Serializable {
        public List<Hit> hits = new ArrayList<>();
    }

    /** How an upload goes: the callback hears the progress and is asked whether to stop. */
    public static class UploadOptions implements Serializable {
        public transient Request.TransferCallback callback;
    }

    public static class Version implements Serializable {
        public String id;
        public String path;
        public long modified;
        public long size;
    }

    public static class Versions implements Serializable {
        public List<Version> versions = new ArrayList<>();
    }
}
