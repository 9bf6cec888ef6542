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
    }
}
