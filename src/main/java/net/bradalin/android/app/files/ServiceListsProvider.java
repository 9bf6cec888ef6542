package net.bradalin.android.app.files;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * The service's lists that span the user's mounts, each row as a file: search results, recent
 * files, the shares, the links (the file and the link's address) and the file jobs (what, which
 * files in which mount, and the state).
 */
public class ServiceListsProvider extends FilesProvider {
    /**
     * The list kinds; the value also goes into the location id.
     */
    public static final int SEARCH = 0;
    public static final int RECENT = 1;
    public static final int SHARED = 2;
    public static final int LINKS = 3;
    public static final int JOBS = 4;

    /** How many recent files are listed. */
    static final int RECENT_FILES = 50;

    final int list;
    final FFile here;
    final String query;
    final Mounts mounts;

    /** A list titled name; query for the search, mounts (their names) for the jobs. */
    public ServiceListsProvider(int list, String name, String query, Mounts mounts) {
        this.list = list;
        this.query = query;
        this.mounts = mounts;
        here = listFolder(name);
    }

    @Override
    public Location location() {
        // e.g. SHARED gives "list:2".
        return new Location("list:" + list);
    }

    /**
     * A row with no size, time, mime or permissions.
     */
    static FFile row(String mountId, String path, String name, boolean isDir) {
        FFile f = new FFile();
        f.mountId = mountId;
        f.path = path;
        f.name = name;
        f.isDir = isDir;
        return f;
    }

    @Override
    protected FilesData load(BradalinApp app) throws Exception {
        BradalinApi api = app.api();
        List<FFile> files = new ArrayList<>();

        if (list == SEARCH || list == RECENT) {
            for (Files.Hit hit : (list == SEARCH ? api.search(query) : api.recent(RECENT_FILES)).hits) {
                // Search and recent hits carry no permissions, so all four are false.
                files.add(FFile.fromFilesFile(hit.mountId, PathUtils.parent(hit.path), hit.file, false, false, false, false));
            }
        } else if (list == SHARED) {
            for (Mounts.Mount m : api.mounts().get().mounts) {
                // An export row points at the shared file or folder in its source mount, and an
                // import row at the root of the mount it adds. Mounts of any other type are left
                // out.
                if (m.type.equals("export")) {
                    files.add(row(m.sourceMountId, m.sourcePath, m.name, m.isDir));
                } else if (m.type.equals("import")) {
                    files.add(row(m.id, "/", m.name, true));
                }
            }
            // Every shared row slides open to its share action, the way to the share's people.
            for (FFile f : files) {
                f.permWrite = true;
            }
        } else if (list == LINKS) {
            for (Links.Link l : api.self().links().links) {
                // e.g. a link on "/a/b.txt" is named "b.txt: " followed by its address.
                files.add(row(l.mountId, l.path, PathUtils.last(l.path) + ": " + l.url, false));
            }
        } else {
            // Mount names come from the mounts given at construction; a job in a mount missing
            // from them gets a null name.
            Map<String, String> names = new HashMap<>();
            for (Mounts.Mount m : mounts.mounts) {
                names.put(m.id, m.name);
            }
            for (Jobs.Job job : api.jobs().files().list().jobs) {
                // The first source stands for the job. Every job needs at least one source,
                // otherwise get(0) throws and the whole load fails.
                Jobs.JobMountPath first = job.sources.get(0);
                files.add(row(first.mountId, first.path, app.getString(R.string.job_line, job.type,
                        PathUtils.last(first.path), job.sources.size(), names.get(first.mountId), job.state), false));
            }
        }

        return new FilesData(here, files);
    }
}
