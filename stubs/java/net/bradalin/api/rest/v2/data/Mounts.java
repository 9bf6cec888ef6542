/* Stand-in for the service client library's mount list, as the service sends it. */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Mounts implements Serializable {
    public List<Mount> mounts = new ArrayList<>();

    public static class Mount implements Serializable {
        public String id;
        public String name;
        /** "device", "export" (shared by the user) or "import" (shared with the user). */
        public String type;
        /** "hosted" for the service's own storage, else the connected cloud's name. */
        public String origin;
        public boolean primary;
        /** Whether the mount is a folder (a share of a file is not). */
        public boolean isDir = true;
        public List<MountUser> users = new ArrayList<>();
        public List<MountGroup> groups = new ArrayList<>();
        /** For a share ("export"): the mount and path that it shares. */
        public String sourceMountId;
        public String sourcePath;
    }

    public static class MountUser implements Serializable {
        public String id;
        public String name;
        public String email;
        public Permissions permissions;
    }

    public static class MountGroup implements Serializable {
        public String id;
        public String name;
        public Permissions permissions;
    }
}
