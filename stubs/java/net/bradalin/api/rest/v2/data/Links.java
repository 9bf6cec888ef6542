/* Stand-in for the service client library's links and upload links (receivers). */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Links implements Serializable {
    public List<Link> links = new ArrayList<>();

    public static class Link implements Serializable {
        public String id;
        /** "link" to download, "receiver" to upload into a folder. */
        public String type;
        public String mountId;
        public String path;
        /** The address that the link is opened at. */
        public String url;
    }
}
