/* Stand-in for the service client library's permissions: a flag for each permission's name. */
package net.bradalin.api.rest.v2.data;

import java.util.HashMap;

public class Permissions extends HashMap<String, Boolean> {
    public enum P {
        OWNER, READ, WRITE, COMMENT, CREATE_LINK, CREATE_RECEIVER, MOUNT
    }
}
