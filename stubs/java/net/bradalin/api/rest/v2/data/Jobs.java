/* Stand-in for the service client library's file jobs: a mount and path, or a pair of them. */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Jobs {
    public static class JobList implements Serializable {
        public List<Job> jobs = new ArrayList<>();
    }

    /** A file job: "remove", "copy" or "move", its state ("done") and its files. */
    public static class Job implements Serializable {
        public String id;
        public String type;
        public String state;
        public List<JobMountPath> sources = new ArrayList<>();
    }

    public static class JobMountPath implements Serializable {
        public String mountId;
        public String path;
    }

    public static class JobMountPathPair implements Serializable {
        public JobMountPath src;
        public JobMountPath dst;
    }
}
