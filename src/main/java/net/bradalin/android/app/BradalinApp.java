package net.bradalin.android.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Set;

import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.SignIn;
import net.bradalin.app.R;

/**
 * The application object: one per process, so activities and services share its settings, upload
 * queue, tasks and cached metadata through it.
 */
public class BradalinApp extends ABradalinApp {
    private static final String TAG = BradalinApp.class.getName();
    private static final String NOTIFICATION_CHANNEL_AUTH = TAG + ".AUTH_CHANNEL";
    private static final int AUTH_NOTIFICATION_ID = 182;

    Preferences prefs;
    final TaskManager tasks = new TaskManager();
    final MetadataCache metadata = new MetadataCache();
    Set<FFile> selectedFiles;
    BradalinDB db;
    /** The last media upload that getNextMediaUpload gave in the uploader's current run. */
    long lastMediaUploadId = -1;

    @Override
    public void onCreate() {
        super.onCreate();

        // Settings and the queue exist before the receiver and the media watcher below, which both
        // reach them.
        prefs = new Preferences(this);
        db = new BradalinDB(this);

        // An uploaded file that the media queue holds leaves the queue.
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a change that names a source path can match a queued upload; the path is
                // the queue's key.
                String srcPath = intent.getStringExtra(ChangeMonitor.EXTRA_EXTRA);
                if (srcPath != null) {
                    removeMediaUpload(srcPath);
                }
            }
        }, new IntentFilter(ChangeMonitor.ACTION_CHANGE), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The watcher starts with the app only when media upload is on; otherwise the intro starts
        // it once the user turns it on.
        if (prefs.isMediaUploadEnabled()) {
            MediaWatchService.start(this);
            MediaWatchService.startMediaScanJob(this);
        }
    }

    public void addMediaUpload(String srcPath, String constraint) {
        db.add(srcPath, constraint);
    }

    public void removeMediaUpload(String srcPath) {
        db.remove(srcPath);
    }

    /** The next due media upload, each once in a run of the uploader; null ends the run. */
    public synchronized BradalinDB.UploadEntry getNextMediaUpload() {
        // Synchronized, so callers in one run get different entries. Example: due ids 3, 7 and 9
        // come as 3, 7, 9, then null.
        BradalinDB.UploadEntry entry = db.nextAfter(lastMediaUploadId);
        // Null puts the cursor back before the first id, as ids start at 1, so the next run starts
        // at the queue's head and sees entries that came due meanwhile.
        lastMediaUploadId = entry != null ? entry.id : -1;
        return entry;
    }

    public void attemptUploadEntry(long id) {
        db.attempt(id);
    }

    /** When the next media upload is due, or -1 when none is queued. */
    public long getEarliestMediaUploadTimestamp() {
        return db.earliest();
    }

    public void startMediaUploaderTask() {
        MediaWatchService.startUpload(this);
    }

    public Preferences prefs() {
        return prefs;
    }

    /** The user's mounts, bookmarks and app config, as last loaded. */
    public MetadataCache metadata() {
        return metadata;
    }

    /** Files kept for an operation that is to be done again, such as a copy after a clash. */
    public void setSelectedFiles(Set<FFile> files) {
        selectedFiles = files;
    }

    public Set<FFile> getSelectedFiles() {
        return selectedFiles;
    }

    public TaskManager getTasks() {
        return tasks;
    }

    /** The service's address: a setting, with the app's default. */
    public String getServer() {
        return prefs.getServer(getString(R.string.server_default));
    }

    /** The user's token, asked of sign-in when the app has none yet. */
    public String getAccessToken() {
        String token = prefs.getAccessToken();

        // Only a missing token leads to sign-in; a kept one is given as it is.
        if (token == null) {
            try {
                token = signIn();
            } catch (Exception e) {
                // A failed sign-in gives null.
                Log.w(TAG, "Sign-in failed.", e);
            }
        }

        return token;
    }

    /** A new token from sign-in; the app keeps it and the user's id. */
    String signIn() throws Exception {
        // The token is kept before the user id is asked for, so a failure of that call leaves the
        // new token kept, the earlier user id in place, and is thrown to the caller.
        String token = SignIn.token(getServer());
        prefs.setAccessToken(token);
        prefs.setUserId(new BradalinApi(getServer(), token).self().get().id);
        return token;
    }

    /** The signed-in user's id. */
    public String getSignedInUserId() {
        return prefs.getUserId();
    }

    @Override
    public boolean isConstrainedUploadAllowed(String constraint) {
        // An upload with no constraint is always allowed.
        if (constraint == null) {
            return true;
        }
        // Backup's files go while media upload is on: backup turns itself off once it has queued them.
        boolean on = (constraint.equals(MediaWatchService.CONSTRAINT_MEDIA_UPLOAD)
                || constraint.equals(MediaWatchService.CONSTRAINT_MEDIA_BACKUP)) && prefs.isMediaUploadEnabled();
        // With Wi-Fi only on, uploads wait for an unmetered network.
        return on && (!prefs.isMediaUploadWifiOnly() || !getSystemService(ConnectivityManager.class).isActiveNetworkMetered());
    }

    /** The sign-in notification; its tap asks sign-in again. */
    @Override
    public void authFailNotify() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist from Android 8 on; making one again with an existing id leaves the user's
        // settings for it as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_AUTH,
                    getString(R.string.notification_ch_auth_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_SIGN_IN, true);
        // One fixed id, also the request code, so repeated failures replace a single notification
        // and FLAG_UPDATE_CURRENT refreshes its tap intent; Android 12 and later require the
        // mutability flag.
        nm.notify(AUTH_NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_AUTH)
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setContentTitle(getString(R.string.error_authentication_failed))
                .setContentText(getString(R.string.auth_note_text))
                .setContentIntent(PendingIntent.getActivity(this, AUTH_NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }

    /** authFailNotify from a background thread. */
    public void authFailNotifyAsync() {
        // The notification is built on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                authFailNotify();
            }
        });
    }

    /** Asks sign-in for a new token, which the app keeps; tells the user when it fails. */
    @Override
    public void authRequestAsync(final Activity activity) {
        // Sign-in is blocking work, so it runs on a pool thread; only the toast goes back to the
        // activity's UI thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    signIn();
                } catch (Exception e) {
                    Log.w(TAG, "Sign-in failed.", e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast(activity, R.string.error_authentication_failed);
                        }
                    });
                }
            }
        });
    }

    @Override
    public Intent uploadFailIntent(String mount, String path) {
        return BrowserActivity.browseIntent(this, mount, path);
    }

    @Override
    public Intent uploadOkIntent(String mount, String path) {
        // A finished upload opens the folder that holds it.
        return BrowserActivity.browseIntent(this, mount, PathUtils.parent(path));
    }

    @Override
    public NotificationCompat.Action[] uploadOkActions(String mount, String path) {
        return new NotificationCompat.Action[0];
    }

    @Override
    public BradalinApi api() {
        // Every call makes a new client, and getAccessToken may sign in first.
        return new BradalinApi(getServer(), getAccessToken());
    }
}
