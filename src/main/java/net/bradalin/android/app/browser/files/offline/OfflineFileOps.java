/*
 * Removes offline copies for the file browser. Each chosen entry is cast to the offline file type,
 * and its local path is dropped from the shared document cache. The fragment then reloads its
 * listing.
 */
package net.bradalin.android.app.browser.files.offline;

import java.util.Set;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileOps;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.saf.DocumentCache;

public class OfflineFileOps extends FileOps {
    public OfflineFileOps(FileBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void delete(FilesProvider.FFile file) {
        // The cast expects an offline entry; any other FFile subtype passed here throws
        // ClassCastException.
        DocumentCache.getInstance(app()).removeOfflineFileByLocalPath(((OfflineFilesProvider.FFileOffline)file).localPath);
        frag.listFiles();
    }

    @Override
    public void delete(Set<FilesProvider.FFile> files) {
        DocumentCache cache = DocumentCache.getInstance(app());
        for (FilesProvider.FFile f : files) {
            cache.removeOfflineFileByLocalPath(((OfflineFilesProvider.FFileOffline)f).localPath);
        }
        // Reloads once after the whole batch rather than after each file; an empty set still
        // triggers a reload.
        frag.listFiles();
    }
}
