/*
 * Stand-in for the service's Java client library: the calls that the app makes, answered by the
 * StandInService at the server address with the user that the token belongs to.
 */
package net.bradalin.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;

public class BradalinApi {
    final String server;
    final String token;

    public BradalinApi(String server, String token) {
        this.server = server;
        this.token = token;
    }

    StandInService service() throws IOException {
        return StandInService.at(server);
    }

    StandInService.User user() throws IOException {
        return service().user(token);
    }

    public Self self() {
        return new Self();
    }

    public RMounts mounts() {
        return new RMounts();
    }

    public Subscription subscription() {
        return new Subscription();
    }

    /** The app config: which connectors are enabled and the like. */
    public Map<String, Object> config() throws IOException {
        StandInService service = service();
        synchronized (service) {
            user();
            return StandInService.copy(service.appConfig);
        }
    }

    public class Self {
        public RBookmarks bookmarks() {
            return new RBookmarks();
        }
    }

    public class RBookmarks {
        public Bookmarks get() throws IOException {
            StandInService service = service();
            synchronized (service) {
                return StandInService.copy(user().bookmarks);
            }
        }
    }

    public class RMounts {
        public Mounts get() throws IOException {
            StandInService service = service();
            synchronized (service) {
                Mounts mounts = new Mounts();
                mounts.mounts.addAll(user().mounts);
                return StandInService.copy(mounts);
            }
        }
    }

    public class Subscription {
        /** The current subscription ("validUntil": milliseconds), or null when there is none. */
        public Map<String, Object> current() throws IOException {
            StandInService service = service();
            synchronized (service) {
                user();
                if (service.validUntil == null) {
                    return null;
                }
                HashMap<String, Object> subscription = new HashMap<>();
                subscription.put("validUntil", service.validUntil);
                return subscription;
            }
        }
    }
}
