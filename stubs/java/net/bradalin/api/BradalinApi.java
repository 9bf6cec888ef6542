/*
 * Stand-in for the service's Java client library: the calls that the app makes, answered by the
 * StandInService at the server address with the user that the token belongs to. The user's mounts
 * are their own and the shares that others gave them ("import").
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
import net.bradalin.api.rest.v2.data.ConnectionList;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Groups;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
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

    /** The files whose names hold the query, on all the user's mounts. */
    public Files.Hits search(String query) throws IOException {
        return hits(query, Integer.MAX_VALUE);
    }

    /** The user's files most recently changed first, at most this many. */
    public Files.Hits recent(int most) throws IOException {
        return hits(null, most);
    }

    Files.Hits hits(String query, int most) throws IOException {
        StandInService service = service();
        synchronized (service) {
            Files.Hits hits = new Files.Hits();
            for (Mounts.Mount m : user().mounts) {
                TreeMap<String, StandInService.Entry> tree = service.trees.get(m.id);
                for (Map.Entry<String, StandInService.Entry> e : tree == null ? new TreeMap<String, StandInService.Entry>().entrySet() : tree.entrySet()) {
                    Files.File f = service.file(e.getKey(), e.getValue());
                    if (query != null ? f.name.toLowerCase().contains(query.toLowerCase()) && !e.getKey().equals("/") : !"dir".equals(f.type)) {
                        Files.Hit hit = new Files.Hit();
                        hit.mountId = m.id;
                        hit.path = e.getKey();
                        hit.file = f;
                        hits.hits.add(hit);
                    }
                }
            }
            if (query == null) {
                hits.hits.sort((a, b) -> Long.compare(b.file.modified, a.file.modified));
                hits.hits = new java.util.ArrayList<>(hits.hits.subList(0, Math.min(most, hits.hits.size())));
            }
            return StandInService.copy(hits);
        }
    }

    /** The user's picture. */
    public byte[] picture(String userId) throws IOException {
        StandInService service = service();
        synchronized (service) {
            user();
            byte[] picture = service.pictures.get(userId);
            if (picture == null) {
                throw new HttpException.NotFound(userId);
            }
            return picture.clone();
        }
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
                user.name = user().name;
                user.email = user().email;
                return user;
            }
        }

        public RBookmarks bookmarks() {
            return new RBookmarks();
        }

        public RConnections connections() {
            return new RConnections();
        }

        /** The links and upload links made on the user's mounts. */
        public Links links() throws IOException {
            StandInService service = service();
            synchronized (service) {
                Links links = new Links();
                for (Links.Link l : service.links) {
                    for (Mounts.Mount m : user().mounts) {
                        if (m.id.equals(l.mountId)) {
                            links.links.add(l);
                        }
                    }
                }
                return StandInService.copy(links);
            }
        }
    }

    public class RConnections {
        /** The other users of the service, and the groups that the user is in. */
        public ConnectionList get() throws IOException {
            StandInService service = service();
            synchronized (service) {
                StandInService.User me = user();
                ConnectionList list = new ConnectionList();
                for (StandInService.User u : service.users.values()) {
                    if (u != me) {
                        User user = new User();
                        user.id = u.id;
                        user.name = u.name;
                        user.email = u.email;
                        list.users.add(user);
                    }
                }
                for (Groups.Group g : service.groups.values()) {
                    if (service.members.get(g.id).contains(me.id)) {
                        list.groups.add(g);
                    }
                }
                return StandInService.copy(list);
            }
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

    /** The user's mounts: their own, and the shares of others that are given to them. */
    List<Mounts.Mount> userMounts() throws IOException {
        StandInService service = service();
        StandInService.User me = user();
        List<Mounts.Mount> mounts = new java.util.ArrayList<>(me.mounts);
        for (StandInService.User u : service.users.values()) {
            for (Mounts.Mount m : u.mounts) {
                if (!mounts.contains(m) && service.sharedWith(m, me.id)) {
                    mounts.add(m);
                }
            }
        }
        return mounts;
    }

    /** A mount as the user gets it: another user's share is an "import". */
    Mounts.Mount view(Mounts.Mount m) throws IOException {
        Mounts.Mount view = StandInService.copy(m);
        if (!user().mounts.contains(m)) {
            view.type = "import";
        }
        return view;
    }

    RFiles filesOf(String mountId) throws IOException {
        return new RFiles(service(), mountId, user().id);
    }

    /** The user's mount with this id. */
    Mounts.Mount mount(String id) throws IOException {
        for (Mounts.Mount m : userMounts()) {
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

        /** Shares a folder or file of a mount: the user's share of it, made when there is none. */
        public Mounts.Mount create(String mountId, String path) throws IOException {
            StandInService service = service();
            synchronized (service) {
                filesOf(mount(mountId).id).info(path);
                for (Mounts.Mount m : user().mounts) {
                    if (mountId.equals(m.sourceMountId) && path.equals(m.sourcePath)) {
                        return StandInService.copy(m);
                    }
                }
                Mounts.Mount share = new Mounts.Mount();
                share.id = java.util.UUID.randomUUID().toString();
                share.name = path.substring(path.lastIndexOf('/') + 1);
                share.type = "export";
                share.origin = "hosted";
                share.isDir = service.trees.get(mountId).get(path).data == null;
                share.sourceMountId = mountId;
                share.sourcePath = path;
                share.users.add(user().asMountUser(StandInService.all()));
                user().mounts.add(share);
                return StandInService.copy(share);
            }
        }

        public Mounts get() throws IOException {
            StandInService service = service();
            synchronized (service) {
                Mounts mounts = new Mounts();
                for (Mounts.Mount m : userMounts()) {
                    mounts.mounts.add(view(m));
                }
                return mounts;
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
                return view(mount(id));
            }
        }

        public void delete() throws IOException {
            StandInService service = service();
            synchronized (service) {
                user().mounts.remove(editable(id));
            }
        }

        public RMountUsers users() {
            return new RMountUsers(id);
        }

        public RMountGroup group(String groupId) {
            return new RMountGroup(id, groupId);
        }

        public RLinks links() {
            return new RLinks(id, "link");
        }

        public RLinks receivers() {
            return new RLinks(id, "receiver");
        }

        public RFiles files() throws IOException {
            StandInService service = service();
            synchronized (service) {
                mount(id);
                return filesOf(id);
            }
        }
    }

    /** The user's mount that the user may share (MOUNT): others can't edit it. */
    Mounts.Mount editable(String id) throws IOException {
        Mounts.Mount m = mount(id);
        for (Mounts.MountUser u : m.users) {
            if (u.id.equals(user().id) && Boolean.TRUE.equals(u.permissions.get(Permissions.P.MOUNT.toString()))) {
                return m;
            }
        }
        throw new HttpException.Forbidden(id);
    }

    public class RMountUsers {
        final String mountId;

        RMountUsers(String mountId) {
            this.mountId = mountId;
        }

        /** Adds the user with this id or, when the id is null, this address. */
        public Mounts.MountUser add(String userId, String email, Permissions permissions) throws IOException {
            StandInService service = service();
            synchronized (service) {
                Mounts.Mount m = editable(mountId);
                for (StandInService.User u : service.users.values()) {
                    if (u.id.equals(userId) || userId == null && u.email.equalsIgnoreCase(email)) {
                        m.users.removeIf(mu -> mu.id.equals(u.id));
                        service.excluded.getOrDefault(m.id, new java.util.HashSet<>()).remove(u.id);
                        Mounts.MountUser mu = u.asMountUser(permissions);
                        m.users.add(mu);
                        return StandInService.copy(mu);
                    }
                }
                throw new HttpException.NotFound(email);
            }
        }

        public RMountUser user(String userId) {
            return new RMountUser(mountId, userId);
        }
    }

    public class RMountUser {
        final String mountId;
        final String userId;

        RMountUser(String mountId, String userId) {
            this.mountId = mountId;
            this.userId = userId;
        }

        Mounts.MountUser find(Mounts.Mount m) throws HttpException {
            for (Mounts.MountUser u : m.users) {
                if (u.id.equals(userId)) {
                    return u;
                }
            }
            throw new HttpException.NotFound(userId);
        }

        public void edit(Permissions permissions) throws IOException {
            StandInService service = service();
            synchronized (service) {
                find(editable(mountId)).permissions = StandInService.full(permissions);
            }
        }

        public void delete() throws IOException {
            StandInService service = service();
            synchronized (service) {
                Mounts.Mount m = userId.equals(user().id) ? mount(mountId) : editable(mountId);
                m.users.remove(find(m));
                service.excluded.computeIfAbsent(m.id, k -> new java.util.HashSet<>()).add(userId);
                if (userId.equals(user().id)) {
                    user().mounts.remove(m);
                }
            }
        }
    }

    public class RMountGroup {
        final String mountId;
        final String groupId;

        RMountGroup(String mountId, String groupId) {
            this.mountId = mountId;
            this.groupId = groupId;
        }

        /** Adds the group with these permissions, or gives it these. */
        public void add(Permissions permissions) throws IOException {
            StandInService service = service();
            synchronized (service) {
                Mounts.Mount m = editable(mountId);
                Groups.Group g = service.groups.get(groupId);
                if (g == null) {
                    throw new HttpException.NotFound(groupId);
                }
                m.groups.removeIf(mg -> mg.id.equals(groupId));
                Mounts.MountGroup mg = new Mounts.MountGroup();
                mg.id = g.id;
                mg.name = g.name;
                mg.permissions = StandInService.full(permissions);
                m.groups.add(mg);
            }
        }

        public void delete() throws IOException {
            StandInService service = service();
            synchronized (service) {
                if (!editable(mountId).groups.removeIf(mg -> mg.id.equals(groupId))) {
                    throw new HttpException.NotFound(groupId);
                }
            }
        }
    }

    /** A mount's links or upload links (receivers), at an address on this server. */
    public class RLinks {
        final String mountId;
        final String type;

        RLinks(String mountId, String type) {
            this.mountId = mountId;
            this.type = type;
        }

        public Links.Link create(String path) throws IOException {
            StandInService service = service();
            synchronized (service) {
                mount(mountId);
                filesOf(mountId).info(path);
                Links.Link link = new Links.Link();
                link.id = java.util.UUID.randomUUID().toString();
                link.type = type;
                link.mountId = mountId;
                link.path = path;
                link.url = server + (type.equals("link") ? "/l/" : "/r/") + link.id;
                service.links.add(link);
                return StandInService.copy(link);
            }
        }
    }

    public class RJobs {
        public RFileJobs files() {
            return new RFileJobs();
        }
    }

    /** File jobs; the stand-in does each one at once and keeps it in the user's jobs. */
    public class RFileJobs {
        public Jobs.JobList list() throws IOException {
            StandInService service = service();
            synchronized (service) {
                Jobs.JobList list = new Jobs.JobList();
                list.jobs.addAll(service.jobs.getOrDefault(user().id, new java.util.ArrayList<>()));
                return StandInService.copy(list);
            }
        }

        void record(String type, List<Jobs.JobMountPath> sources) throws IOException {
            Jobs.Job job = new Jobs.Job();
            job.id = java.util.UUID.randomUUID().toString();
            job.type = type;
            job.state = "done";
            job.sources.addAll(sources);
            service().jobs.computeIfAbsent(user().id, k -> new java.util.ArrayList<>()).add(job);
        }

        public void remove(List<Jobs.JobMountPath> paths) throws IOException {
            StandInService service = service();
            synchronized (service) {
                for (Jobs.JobMountPath p : paths) {
                    mount(p.mountId);
                    filesOf(p.mountId).delete(p.path, null);
                }
                record("remove", paths);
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
                    RFiles src = filesOf(pair.src.mountId);
                    src.info(pair.src.path);
                    RFiles dst = filesOf(pair.dst.mountId);
                    dst.checkWrite(pair.dst.path);
                    if (move) {
                        src.checkWrite(pair.src.path);
                    }
                    // A folder can't go into itself or below itself.
                    if (src.mountId.equals(dst.mountId) && dst.real(pair.dst.path).startsWith(src.real(pair.src.path) + "/")) {
                        throw new HttpException(400, pair.dst.path);
                    }
                    if (resolution == null && dst.tree().containsKey(dst.real(pair.dst.path))) {
                        throw new HttpException.Conflict(pair.dst.path);
                    }
                }
                int done = 0;
                for (Jobs.JobMountPathPair pair : pairs) {
                    RFiles src = filesOf(pair.src.mountId);
                    RFiles dst = filesOf(pair.dst.mountId);
                    TreeMap<String, StandInService.Entry> from = src.tree();
                    TreeMap<String, StandInService.Entry> to = dst.tree();
                    String target = dst.real(pair.dst.path);
                    if (to.containsKey(target)) {
                        if (!"rename".equals(resolution)) {
                            continue;
                        }
                        target = StandInService.freeName(to, target);
                    }
                    if (move) {
                        service.moveTree(from, src.real(pair.src.path), to, target);
                    } else {
                        TreeMap<String, StandInService.Entry> copy = new TreeMap<>(from);
                        service.moveTree(copy, src.real(pair.src.path), to, target);
                    }
                    done++;
                }
                if (done == 0) {
                    throw new HttpException.NoContent("nothing to do");
                }
                List<Jobs.JobMountPath> sources = new java.util.ArrayList<>();
                for (Jobs.JobMountPathPair pair : pairs) {
                    sources.add(pair.src);
                }
                record(move ? "move" : "copy", sources);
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
