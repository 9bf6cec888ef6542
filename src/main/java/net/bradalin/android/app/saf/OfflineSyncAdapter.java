/*
 * Runs when the system syncs the offline files. For each entry it asks the service for the file's
 * info and skips the entry when the local copy has the same size and time. Otherwise it downloads
 * the file again, sets the copy's time and rewrites the entry. A not-found error drops the entry
 * and its copy; any other error is logged and counted, and the loop moves on to the next entry.
 */
package net.bradalin.android.app.saf;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Files;

/**
 * The sync of the files kept offline: each local copy that is missing or differs from the
 * service's file is downloaded again; an entry whose file is gone from the service is dropped.
 */
public class OfflineSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = OfflineSyncAdapter.class.getName();

    public OfflineSyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        DocumentCache cache = DocumentCache.getInstance(getContext());
        BradalinApi api = ((BradalinApp) getContext().getApplicationContext()).api();

        for (FFile f : cache.getOfflineFiles()) {
            // The cast holds because getOfflineFiles builds every row as an FFileOffline.
            File local = new File(((OfflineFilesProvider.FFileOffline) f).localPath);
            try {
                RFiles files = api.mounts().mount(f.mountId).files();
                Files.File info = files.info(f.path);
                // The time check works because each download sets the copy's modified time to the
                // service's value, so an unchanged file matches on the next sync.
                if (local.exists() && local.length() == info.size && local.lastModified() == info.modified) {
                    continue;
                }
                // Creates the mount and folder directories that the copy's path needs.
                local.getParentFile().mkdirs();
                try (InputStream in = files.download(f.path);
                     OutputStream out = new FileOutputStream(local)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream; a read of 0 writes nothing and the
                    // loop goes on.
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Set after the try has closed the output, so no later write changes the time
                // again.
                local.setLastModified(info.modified);
                // The same mount and path replace the old row, which updates size and time while
                // keeping the same local path.
                cache.addOfflineEntry(f.mountId, f.path, info.size, info.modified, f.mime);
                syncResult.stats.numUpdates++;
            } catch (Exception e) {
                // Only a not-found drops the entry; other failures such as network errors keep it
                // for the next sync.
                if (ApiErrors.cause(e) == ApiErrors.NOT_FOUND) {
                    cache.removeOfflineFileByLocalPath(local.getPath());
                    syncResult.stats.numDeletes++;
                } else {
                    Log.w(TAG, "Failed to sync offline file " + f.path, e);
                    syncResult.stats.numIoExceptions++;
                }
            }
        }
    }
}
