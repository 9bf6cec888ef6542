package net.bradalin.android.app.files;

import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;

/** The user's deleted files, of all their mounts. */
public class DeletedFilesProvider extends FilesProvider {
    final FFile here;

    /**
     * The name is shown for the list; the folder's mount and path are those of every list folder.
     */
    public DeletedFilesProvider(String name) {
        here = listFolder(name);
    }

    @Override
    public Location location() {
        return new Location("deleted");
    }

    @Override
    protected FilesData load(BradalinApp app) throws Exception {
        BradalinApi api = app.api();
        List<FFile> files = new ArrayList<>();

        // One request for the mounts, then one per mount for its deleted versions; rows keep the
        // mount order the service gives.
        for (Mounts.Mount m : api.mounts().get().mounts) {
            for (Files.Version v : api.mounts().mount(m.id).files().versions().deleted().versions) {
                FFileDeleted f = new FFileDeleted();
                f.mountId = m.id;
                f.path = v.path;
                f.name = PathUtils.last(v.path);
                f.size = v.size;
                f.mtime = v.modified;
                f.versionId = v.id;
                // A deleted row slides open to its recover; the service refuses it where the user may not write.
                f.permWrite = true;
                files.add(f);
            }
        }

        // All mounts' deleted files share the one list folder as their parent.
        return new FilesData(here, files);
    }

    /** A deleted file: its mount, path and the version that recovering brings back. */
    public static class FFileDeleted extends FilesProvider.FFile {
        public String versionId;
    }
}
