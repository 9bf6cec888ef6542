/*
 * Stand-in for the service's Java client library: the calls that the app makes, answered by the
 * StandInService at the server address with the user that the token belongs to.
 */
package net.bradalin.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.User;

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

    public RJobs jobs() {
        return new RJobs();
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
        /** The signed-in user; the call that tells whether the token still holds. */
        public User get() throws IOException {
            StandInService service = service();
            synchronized (service) {
                User user = new User();
                user.id = user().id;
                user.email = user().email;
                return user;
            }
        }

        public RBookmarks bookmarks() {
            return new RBookmarks();
        }
    }

    public class RBookmarks {
        public void create(Bookmarks.Bookmark b) throws IOException {
            StandInService service = service();
            synchronized (service) {
                mount(b.mountId);
                user().bookmarks.bookmarks.add(StandInService.copy(b));
            }
        }

        public void delete(String mountId, String path) throws IOException {
            StandInService service = service();
            synchronized (service) {
                if (!user().bookmarks.bookmarks.removeIf(b -> b.mountId.equals(mountId) && b.path.equals(path))) {
                    throw new HttpException.NotFound(path);
                }
            }
        }

        public Bookmarks get() throws IOException {
            StandInService service = service();
            synchronized (service) {
                return StandInService.copy(user().bookmarks);
            }
        }
    }

    /** The user's mount with this id. */
    Mounts.Mount mount(String id) throws IOException {
        for (Mounts.Mount m : user().mounts) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        throw new HttpException.NotFound(id);
    }

    public class RMounts {
        public RMount mount(String id) {
            return new RMount(id);
        }

        public Mounts get() throws IOException {
            StandInService service = service();
            synchronized (service) {
                Mounts mounts = new Mounts();
                mounts.mounts.addAll(user().mounts);
                return StandInService.copy(mounts);
            }
        }
    }

    public class RMount {
        final String id;

        RMount(String id) {
            this.id = id;
        }

        public Mounts.Mount get() throws IOException {
            StandInService service = service();
            synchronized (service) {
                return StandInService.copy(mount(id));
            }
        }

        public RFiles files() throws IOException {
            StandInService service = service();
            synchronized (service) {
                mount(id);
                return new RFiles(service, id);
            }
        }
    }

    public class RJobs {
        public RFileJobs files() {
            return new RFileJobs();
        }
    }

    /** File jobs; the stand-in does each one at once. */
    public class RFileJobs {
        public void remove(List<Jobs.JobMountPath> paths) throws IOException {
            StandInService service = service();
            synchronized (service) {
                for (Jobs.JobMountPath p : paths) {
                    mount(p.mountId);
                    service.delete(p.mountId, p.path);
                }
            }
        }

        public void copy(List<Jobs.JobMountPathPair> pairs, String resolution) throws IOException {
            transfer(pairs, resolution, false);
        }

        public void move(List<Jobs.JobMountPathPair> pairs, String resolution) throws IOException {
            transfer(pairs, resolution, true);
        }

        /**
         * A target that exists is a conflict without a resolution; "skip" leaves it, "rename"
         * gives the copy a free name. Nothing done is no content.
         */
        void transfer(List<Jobs.JobMountPathPair> pairs, String resolution, boolean move) throws IOException {
            StandInService service = service();
            synchronized (service) {
                for (Jobs.JobMountPathPair pair : pairs) {
                    mount(pair.src.mountId);
                    mount(pair.dst.mountId);
                    new RFiles(service, pair.src.mountId).info(pair.src.path);
                    if (resolution == null && service.exists(pair.dst.mountId, pair.dst.path)) {
                        throw new HttpException.Conflict(pair.dst.path);
                    }
                }
                int done = 0;
                for (Jobs.JobMountPathPair pair : pairs) {
                    TreeMap<String, StandInService.Entry> from = service.trees.get(pair.src.mountId);
                    TreeMap<String, StandInService.Entry> to = service.trees.get(pair.dst.mountId);
                    String target = pair.dst.path;
                    if (to.containsKey(target)) {
                        if (!"rename".equals(resolution)) {
                            continue;
                        }
                        target = StandInService.freeName(to, target);
                    }
                    if (move) {
                        service.moveTree(from, pair.src.path, to, target);
                    } else {
                        TreeMap<String, StandInService.Entry> copy = new TreeMap<>(from);
                        service.moveTree(copy, pair.src.path, to, target);
                    }
                    done++;
                }
                if (done == 0) {
                    throw new HttpException.NoContent("nothing to do");
                }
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
