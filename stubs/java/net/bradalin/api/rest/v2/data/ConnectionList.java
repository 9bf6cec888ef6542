/* Stand-in for the service client library's connections: the users and groups known to the user. */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionList implements Serializable {
    public List<User> users = new ArrayList<>();
    public List<Groups.Group> groups = new ArrayList<>();
}
