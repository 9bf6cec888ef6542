package net.bradalin.android.app.files;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.DocumentCache;

/** The files kept offline, from the document cache. */
public class OfflineFilesProvider extends FilesProvider {
    final FFile here;

    public OfflineFilesProvider(String name) {
        here = listFolder(name);
    }

    @Override
    public Location location() {
        return new Location("offline");
    }

    @Override
    protected FilesData load(BradalinApp app) {
        // Reads only the local document cache and makes no service call.
        return new FilesData(here, DocumentCache.getInstance(app).getOfflineFiles());
    }

    /** A file kept offline, with where its local copy is. */
    public static class FFileOffline extends FilesProvider.FFile {
        /**
         * The local_path column of its document cache row.
         */
        public String localPath;
    }
}
