/*
 * Stand-in for the cloud-storage service itself, which can't be had here: its state (users and
 * their pictures, mounts with their folders and files, shares, bookmarks, app config,
 * subscription) kept in this process, one instance for each server address. BradalinApi talks to
 * it; the set-up calls (add a user, a mount, a folder, a bookmark, a connector, a picture, a
 * subscription end, a token for another user) are for the start and for tests.
 */
package net.bradalin.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Groups;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;

public class StandInService {
    private static final Map<String, StandInService> running = new HashMap<>();

    /** A folder (data null) or a file of a mount. */
    public static class Entry {
        public byte[] data;
        public long modified = System.currentTimeMillis();
    }

    /** A deleted file's bytes, kept as a version. */
    public static class Version {
        public final Files.Version info = new Files.Version();
        public byte[] data;
    }

    static class User {
        final String id;
        final String email;
        final String name;
        final List<Mounts.Mount> mounts = new ArrayList<>();
        final Bookmarks bookmarks = new Bookmarks();

        User(String id, String email, String name) {
            this.id = id;
            this.email = email;
            this.name = name;
        }

        Mounts.MountUser asMountUser(Permissions permissions) {
            Mounts.MountUser u = new Mounts.MountUser();
            u.id = id;
            u.name = name;
            u.email = email;
            u.permissions = full(permissions);
            return u;
        }
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    /** Every mount's entries by path; "/" is the mount's root. */
    public final Map<String, TreeMap<String, Entry>> trees = new HashMap<>();
    /** The versions of deleted files, by mount id and path. */
    public final Map<String, List<Version>> versions = new HashMap<>();
    /** What the users may do on each mount. */
    public final Map<String, Permissions> permissions = new HashMap<>();
    final HashMap<String, Object> appConfig = new HashMap<>();
    /** Groups by id, with their members' ids. */
    final Map<String, Groups.Group> groups = new HashMap<>();
    final Map<String, List<String>> members = new HashMap<>();
    /** The file jobs of all users, by user id. */
    final Map<String, List<Jobs.Job>> jobs = new HashMap<>();
    /** Links and upload links of all users. */
    final List<Links.Link> links = new ArrayList<>();
    /** Users who left a share or were taken off it, by share id: a group of theirs no longer gives it. */
    final Map<String, Set<String>> excluded = new HashMap<>();
    /** Users' pictures, by user id. */
    final Map<String, byte[]> pictures = new HashMap<>();
    User signInUser;
    Long validUntil;

    /** Starts (or restarts, empty) the service at this address. */
    public static synchronized StandInService start(String server) {
        StandInService service = new StandInService();
        running.put(server, service);
        return service;
    }

    static synchronized StandInService at(String server) throws IOException {
        StandInService service = running.get(server);
        if (service == null) {
            throw new ConnectException("No service at " + server);
        }
        return service;
    }

    /** Adds a user; the first one is the user that sign-in gives a token for. */
    public synchronized String addUser(String email, String name) {
        User user = new User(UUID.randomUUID().toString(), email, name);
        users.put(user.id, user);
        if (signInUser == null) {
            signInUser = user;
        }
        return user.id;
    }

    /** Adds a mount of the user with an empty root folder and returns its id. */
    public synchronized String addMount(String userId, String name, String type, String origin, boolean primary) {
        Mounts.Mount mount = new Mounts.Mount();
        mount.id = UUID.randomUUID().toString();
        mount.name = name;
        mount.type = type;
        mount.origin = origin;
        mount.primary = primary;
        mount.users.add(users.get(userId).asMountUser(all()));
        users.get(userId).mounts.add(mount);
        TreeMap<String, Entry> tree = new TreeMap<>();
        tree.put("/", new Entry());
        trees.put(mount.id, tree);
        permissions.put(mount.id, all());
        return mount.id;
    }

    static Permissions all() {
        Permissions all = new Permissions();
        for (Permissions.P p : Permissions.P.values()) {
            all.put(p.toString(), true);
        }
        return all;
    }

    /** Every permission named, those not given as false. */
    static Permissions full(Permissions given) {
        Permissions p = new Permissions();
        for (Permissions.P name : Permissions.P.values()) {
            p.put(name.toString(), Boolean.TRUE.equals(given.get(name.toString())));
        }
        return p;
    }

    /** Adds a group with these members and returns its id. */
    public synchronized String addGroup(String name, String... memberIds) {
        Groups.Group g = new Groups.Group();
        g.id = UUID.randomUUID().toString();
        g.name = name;
        groups.put(g.id, g);
        members.put(g.id, new ArrayList<>(java.util.Arrays.asList(memberIds)));
        return g.id;
    }

    /** Leaves the user only reading on the mount. */
    public synchronized void setReadOnly(String mountId) {
        Permissions read = new Permissions();
        read.put(Permissions.P.READ.toString(), true);
        permissions.put(mountId, read);
    }

    /** Adds a file with its bytes to a mount, with the folders above it. */
    public synchronized void addFile(String mountId, String path, byte[] data) {
        addFolder(mountId, path.substring(0, Math.max(1, path.lastIndexOf('/'))));
        Entry e = new Entry();
        e.data = data;
        trees.get(mountId).put(path, e);
    }

    public synchronized boolean exists(String mountId, String path) {
        return trees.get(mountId).containsKey(path);
    }

    /** Adds a folder to a mount, with the folders above it. */
    public synchronized void addFolder(String mountId, String path) {
        TreeMap<String, Entry> tree = trees.get(mountId);
        if (path.equals("/")) {
            return;
        }
        for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
            tree.putIfAbsent(path.substring(0, i), new Entry());
        }
        tree.putIfAbsent(path, new Entry());
    }

    public synchronized void addBookmark(String userId, String mountId, String path, String name) {
        Bookmarks.Bookmark b = new Bookmarks.Bookmark();
        b.mountId = mountId;
        b.path = path;
        b.name = name;
        users.get(userId).bookmarks.bookmarks.add(b);
    }

    /** Turns a connector of the app config (cfg["external"][place]["enabled"]) on or off. */
    @SuppressWarnings("unchecked")
    public synchronized void setConnectorEnabled(String place, boolean enabled) {
        HashMap<String, Object> external = (HashMap<String, Object>) appConfig.computeIfAbsent("external", k -> new HashMap<String, Object>());
        HashMap<String, Object> connector = new HashMap<>();
        connector.put("enabled", enabled);
        external.put(place, connector);
    }

    /** The end of the user's subscription, in milliseconds since the epoch; null for none. */
    public synchronized void setSubscriptionEnd(Long validUntil) {
        this.validUntil = validUntil;
    }

    public synchronized void setPicture(String userId, byte[] image) {
        pictures.put(userId, image);
    }

    /** A token for this user, for a test that acts as another user through the client library. */
    public synchronized String tokenFor(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, users.get(userId));
        return token;
    }

    /** The share (a user's "export" mount) with this id, or null. */
    public Mounts.Mount share(String id) {
        for (User u : users.values()) {
            for (Mounts.Mount m : u.mounts) {
                if (m.id.equals(id) && "export".equals(m.type)) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Whether a share is given to the user: as one of its users or a member of one of its groups, unless they left. */
    boolean sharedWith(Mounts.Mount share, String userId) {
        return "export".equals(share.type) && !excluded.getOrDefault(share.id, new HashSet<>()).contains(userId)
                && !permissionsOn(share, userId).isEmpty();
    }

    /** What the user may do on a share: as one of its users, or else as a member of its groups. */
    public Permissions permissionsOn(Mounts.Mount share, String userId) {
        Permissions p = new Permissions();
        for (Mounts.MountUser u : share.users) {
            if (u.id.equals(userId)) {
                return u.permissions;
            }
        }
        for (Mounts.MountGroup g : share.groups) {
            if (members.get(g.id).contains(userId)) {
                g.permissions.forEach((name, on) -> p.merge(name, on, Boolean::logicalOr));
            }
        }
        return p;
    }

    /** Sign-in: a new token for the one configured user. */
    synchronized String signIn() throws IOException {
        if (signInUser == null) {
            throw new HttpException.Unauthorized("no user");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, signInUser);
        return token;
    }

    synchronized User user(String token) throws HttpException {
        User user = tokens.get(token);
        if (user == null) {
            throw new HttpException.Unauthorized("invalid token");
        }
        return user;
    }

    public static String join(String parent, String name) {
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    /** The paths right below a folder. */
    public static List<String> children(TreeMap<String, Entry> tree, String folder) {
        List<String> children = new ArrayList<>();
        String prefix = join(folder, "");
        for (String path : tree.tailMap(prefix, false).keySet()) {
            if (!path.startsWith(prefix)) {
                break;
            }
            if (path.indexOf('/', prefix.length()) < 0) {
                children.add(path);
            }
        }
        return children;
    }

    /** "a.txt" becomes "a (1).txt", or the next number that is free. */
    public static String freeName(TreeMap<String, Entry> tree, String path) {
        int dot = path.lastIndexOf('.');
        if (dot <= path.lastIndexOf('/')) {
            dot = path.length();
        }
        String candidate = path;
        for (int n = 1; tree.containsKey(candidate); n++) {
            candidate = path.substring(0, dot) + " (" + n + ")" + path.substring(dot);
        }
        return candidate;
    }

    /** The path and all below it. */
    static List<String> subtree(TreeMap<String, Entry> tree, String path) {
        List<String> paths = new ArrayList<>();
        paths.add(path);
        for (String p : tree.tailMap(join(path, ""), true).keySet()) {
            if (!p.startsWith(join(path, ""))) {
                break;
            }
            paths.add(p);
        }
        return paths;
    }

    /** Moves a path and all below it to another path, of the same or another mount. */
    public void moveTree(TreeMap<String, Entry> from, String path, TreeMap<String, Entry> to, String target) {
        for (String p : subtree(from, path)) {
            to.put(target + p.substring(path.length()), from.remove(p));
        }
    }

    public Files.File file(String path, Entry e) {
        Files.File f = new Files.File();
        f.name = path.substring(path.lastIndexOf('/') + 1);
        f.type = e.data == null ? "dir" : "file";
        f.size = e.data == null ? 0 : e.data.length;
        f.modified = e.modified;
        return f;
    }

    public List<Version> versions(String mountId, String path) {
        return versions.computeIfAbsent(mountId + ":" + path, k -> new ArrayList<>());
    }

    /** Deletes a path and all below it; each file keeps a version. */
    public void delete(String mountId, String path) throws HttpException {
        TreeMap<String, Entry> tree = trees.get(mountId);
        if (tree == null || !tree.containsKey(path) || path.equals("/")) {
            throw new HttpException.NotFound(path);
        }
        for (String p : subtree(tree, path)) {
            Entry e = tree.remove(p);
            if (e.data != null) {
                Version v = new Version();
                v.info.id = UUID.randomUUID().toString();
                v.info.path = p;
                v.info.modified = System.currentTimeMillis();
                v.info.size = e.data.length;
                v.data = e.data;
                versions(mountId, p).add(v);
            }
        }
    }

    /** What a client gets is a copy, as it would be after the wire. */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copy(T value) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(value);
            return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
