/*
 * Loads one folder of a mount. It lists the folder on the service and reads the folder's four
 * permissions once, then gives those same permissions to the folder and to each of its children.
 * The folder at "/" is named after the mount; any other folder is built from the service's info
 * for its path. A bookmark on the same mount and path puts its name on the folder.
 */
package net.bradalin.android.app.files;

import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Permissions;

/** A folder of one of the user's mounts on the service. */
public class MountFilesProvider extends FilesProvider {
    final String mountId;
    final String path;

    public MountFilesProvider(String mountId, String path) {
        this.mountId = mountId;
        this.path = path;
    }

    @Override
    public Location location() {
        // The id joins mount and path, so mount "m1" with path "/docs" gives "m1:/docs" and each
        // folder of each mount has its own location.
        return new Location(mountId + ":" + path);
    }

    @Override
    protected FilesData load(BradalinApp app) throws Exception {
        BradalinApi api = app.api();
        Files list = api.mounts().mount(mountId).files().list(path);
        Permissions p = list.permissions;
        // A permission counts only when the map holds Boolean true; a missing key or a null value
        // leaves it false.
        boolean write = Boolean.TRUE.equals(p.get(Permissions.P.WRITE.toString()));
        boolean link = Boolean.TRUE.equals(p.get(Permissions.P.CREATE_LINK.toString()));
        boolean receive = Boolean.TRUE.equals(p.get(Permissions.P.CREATE_RECEIVER.toString()));
        boolean mount = Boolean.TRUE.equals(p.get(Permissions.P.MOUNT.toString()));

        FFile here;
        // At the root the name comes from a separate fetch of the mount. Elsewhere the info is
        // joined back onto the parent's path, so "/docs/a" is rebuilt from parent "/docs" and name
        // "a".
        if (path.equals("/")) {
            here = new FFile();
            here.mountId = mountId;
            here.path = "/";
            here.name = api.mounts().mount(mountId).get().name;
            here.isDir = true;
            here.permWrite = write;
            here.permLink = link;
            here.permReceive = receive;
            here.permMount = mount;
        } else {
            here = FFile.fromFilesFile(mountId, PathUtils.parent(path),
                    api.mounts().mount(mountId).files().info(path), write, link, receive, mount);
        }
        // Every bookmark is checked; if several match, the last one's name wins, and no match
        // leaves bookmarkName null.
        for (Bookmarks.Bookmark b : api.self().bookmarks().get().bookmarks) {
            if (b.mountId.equals(mountId) && b.path.equals(path)) {
                here.bookmarkName = b.name;
            }
        }

        List<FFile> files = new ArrayList<>();
        for (Files.File f : list.files) {
            // Each child takes the folder's permissions, not permissions of its own.
            files.add(FFile.fromFilesFile(mountId, path, f, write, link, receive, mount));
        }

        return new FilesData(here, files);
    }
}
