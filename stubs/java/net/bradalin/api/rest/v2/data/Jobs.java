/* Stand-in for the service client library's file jobs: a mount and path, or a pair of them. */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

public class Jobs {
    public static class JobMountPath implements Serializable {
        public String mountId;
        public String path;
    }

    public static class JobMountPathPair implements Serializable {
        public JobMountPath src;
        public JobMountPath dst;
    }
}
