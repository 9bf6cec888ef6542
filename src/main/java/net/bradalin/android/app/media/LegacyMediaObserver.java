/*
 * Watches the external images and videos through the content resolver. On each change it scans the
 * changed URI off the main thread and queues what it finds for upload through MediaWatchService.
 * start() registers it for both collections and stop() unregisters it from both.
 */
package net.bradalin.android.app.media;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import net.bradalin.android.app.BradalinApp;

/** Before Android N: watches the images and videos and queues the new ones for upload. */
public class LegacyMediaObserver extends ContentObserver {
    final BradalinApp app;

    public LegacyMediaObserver(BradalinApp app) {
        // Change callbacks arrive on the main thread, which is why onChange moves the scan onto
        // the thread pool.
        super(new Handler(Looper.getMainLooper()));
        this.app = app;
    }

    public void start() {
        // True also reports changes under descendant URIs, such as a single item's URI.
        app.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
        app.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this);
    }

    public void stop() {
        app.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange, final Uri uri) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                MediaWatchService.enqueueMediaForUpload(app, MediaWatchService.scanUrisForUploadCandidates(app, new Uri[]{uri}));
            }
        });
    }
}
