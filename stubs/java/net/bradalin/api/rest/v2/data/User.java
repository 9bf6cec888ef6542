/* Stand-in for the service client library's user, as the service sends it. */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

public class User implements Serializable {
    public String id;
    public String name;
    public String email;
}
