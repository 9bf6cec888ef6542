/*
 * Stand-in for the service client library's files of a mount: listing, info, folders, rename,
 * upload, download, delete (which keeps a version of each file) and the versions of deleted
 * files, done on the StandInService's state. A share's files are those of the folder that it
 * shares.
 */
package net.bradalin.api.rest.v2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.bradalin.api.StandInService;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;

public class RFiles {
    final StandInService service;
    /** The mount that holds the files: for a share, the one with the shared folder. */
    public final String mountId;
    /** The folder of that mount that is this mount's root. */
    final String root;
    final boolean shared;
    /** What the user may do here. */
    final Permissions permissions;

    public RFiles(StandInService service, String mountId, String userId) {
        this.service = service;
        Mounts.Mount share = service.share(mountId);
        shared = share != null;
        this.mountId = shared ? share.sourceMountId : mountId;
        root = shared ? share.sourcePath : "/";
        permissions = shared ? service.permissionsOn(share, userId) : service.permissions.get(mountId);
    }

    /** A path of this mount as a path of the mount that holds the files. */
    public String real(String path) {
        return root.equals("/") ? path : path.equals("/") ? root : root + path;
    }

    public TreeMap<String, StandInService.Entry> tree() throws HttpException {
        TreeMap<String, StandInService.Entry> tree = service.trees.get(mountId);
        if (tree == null) {
            throw new HttpException.NotFound(mountId);
        }
        return tree;
    }

    /** Refuses a change where the user may not write. */
    public void checkWrite(String path) throws HttpException {
        if (!Boolean.TRUE.equals(permissions.get(Permissions.P.WRITE.toString()))) {
            throw new HttpException.Forbidden(path);
        }
    }

    StandInService.Entry entry(String path) throws HttpException {
        StandInService.Entry e = tree().get(path);
        if (e == null) {
            throw new HttpException.NotFound(path);
        }
        return e;
    }

    public Files.File info(String path) throws IOException {
        synchronized (service) {
            return StandInService.copy(service.file(real(path), entry(real(path))));
        }
    }

    /** A folder's children, with what the user may do there. */
    public Files list(String path) throws IOException {
        path = real(path);
        synchronized (service) {
            if (entry(path).data != null) {
                throw new HttpException.NotFound(path);
            }
            Files files = new Files();
            for (String child : StandInService.children(tree(), path)) {
                files.files.add(service.file(child, tree().get(child)));
            }
            files.permissions = permissions;
            return StandInService.copy(files);
        }
    }

    public void createFolder(String parent, String name) throws IOException {
        parent = real(parent);
        synchronized (service) {
            checkWrite(parent);
            entry(parent);
            String path = StandInService.join(parent, name);
            if (tree().containsKey(path)) {
                throw new HttpException.Conflict(path);
            }
            tree().put(path, new StandInService.Entry());
        }
    }

    /** Renames a file or folder (with all below it) in its folder. */
    public void rename(String path, String newName) throws IOException {
        path = real(path);
        synchronized (service) {
            checkWrite(path);
            entry(path);
            String target = StandInService.join(path.substring(0, path.lastIndexOf('/')), newName);
            if (tree().containsKey(target)) {
                throw new HttpException.Conflict(target);
            }
            service.moveTree(tree(), path, tree(), target);
        }
    }

    /** Deletes a file or folder; each deleted file keeps a version. ifModified, when given, must match. */
    public void delete(String path, Long ifModified) throws IOException {
        if (path.equals("/")) {
            throw new HttpException.NotFound(path);
        }
        path = real(path);
        synchronized (service) {
            checkWrite(path);
            if (ifModified != null && entry(path).modified != ifModified) {
                throw new HttpException.Conflict(path);
            }
            service.delete(mountId, path);
        }
    }

    /**
     * Stores a file's bytes in a folder, under a free name when the name is taken, and gives what
     * was stored. The callback hears the progress; when it asks to stop, the upload fails.
     */
    public Files.File upload(String path, String name, String contentType, Long contentSize, InputStream source,
                             Files.UploadOptions options) throws IOException {
        checkWrite(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = source.read(buffer)) >= 0; ) {
            bytes.write(buffer, 0, n);
            if (options.callback != null) {
                options.callback.progress((long) bytes.size(), contentSize);
                if (options.callback.isCancelled()) {
                    throw new IOException("Upload cancelled: " + name);
                }
            }
        }
        source.close();
        path = real(path);
        synchronized (service) {
            if (entry(path).data != null) {
                throw new HttpException.Conflict(path);
            }
            String target = StandInService.freeName(tree(), StandInService.join(path, name));
            StandInService.Entry e = new StandInService.Entry();
            e.data = bytes.toByteArray();
            tree().put(target, e);
            return StandInService.copy(service.file(target, e));
        }
    }

    /** A file's stored bytes. */
    public InputStream download(String path) throws IOException {
        path = real(path);
        synchronized (service) {
            StandInService.Entry e = entry(path);
            if (e.data == null) {
                throw new HttpException.NotFound(path);
            }
            return new ByteArrayInputStream(e.data.clone());
        }
    }

    public RFilesVersions versions() {
        return new RFilesVersions();
    }

    public class RFilesVersions {
        /** The mount's deleted files: the newest version of each path that is not there now. */
        public Files.Versions deleted() throws IOException {
            synchronized (service) {
                Files.Versions deleted = new Files.Versions();
                if (shared) {
                    return deleted; // a share's deleted files are listed with the mount that holds them
                }
                for (Map.Entry<String, List<StandInService.Version>> e : service.versions.entrySet()) {
                    String path = e.getKey().substring(mountId.length() + 1);
                    if (e.getKey().startsWith(mountId + ":") && !e.getValue().isEmpty() && !tree().containsKey(path)) {
                        deleted.versions.add(e.getValue().get(e.getValue().size() - 1).info);
                    }
                }
                return StandInService.copy(deleted);
            }
        }

        public Files.Versions get(String path) throws IOException {
            path = real(path);
            synchronized (service) {
                Files.Versions versions = new Files.Versions();
                for (StandInService.Version v : service.versions(mountId, path)) {
                    versions.versions.add(v.info);
                }
                return StandInService.copy(versions);
            }
        }

        /** Brings the version back at its path (with the folders above it); gives the path. */
        public String recover(String path, String versionId) throws IOException {
            checkWrite(path);
            String real = real(path);
            synchronized (service) {
                for (StandInService.Version v : new ArrayList<>(service.versions(mountId, real))) {
                    if (v.info.id.equals(versionId)) {
                        service.addFolder(mountId, real.substring(0, Math.max(1, real.lastIndexOf('/'))));
                        StandInService.Entry e = new StandInService.Entry();
                        e.data = v.data;
                        tree().put(real, e);
                        service.versions(mountId, real).remove(v);
                        return path;
                    }
                }
                throw new HttpException.NotFound(versionId);
            }
        }
    }
}
