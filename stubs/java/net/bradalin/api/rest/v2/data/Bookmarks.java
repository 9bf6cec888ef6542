/* Stand-in for the service client library's bookmark list, as the service sends it. */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Bookmarks implements Serializable {
    public List<Bookmark> bookmarks = new ArrayList<>();

    public static class Bookmark implements Serializable {
        public String mountId;
        public String name;
        public String path;
    }
}
