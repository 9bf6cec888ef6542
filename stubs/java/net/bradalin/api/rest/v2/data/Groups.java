/* Stand-in for the service client library's groups of users. */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Groups implements Serializable {
    public List<Group> groups = new ArrayList<>();

    public static class Group implements Serializable {
        public String id;
        public String name;
    }
}
