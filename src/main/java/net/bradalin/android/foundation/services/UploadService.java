/*
 * Uploads local content to a remote mount through the app's API, either one file (from a
 * filesystem path or a content URI) or a whole document tree. The static helpers at the end build
 * an intent with an action and mount/path extras and enqueue it under one job id. onHandleWork
 * then sends it to processUploadFile or processUploadTree, which build Item objects and run
 * Uploader synchronously on the worker thread. Uploader reports progress back through notify,
 * which throttles updates with the shared lastNotification field, then calls success or failure to
 * swap the progress notification for a result notification. onCreate must run before any work,
 * because it sets app and notificationManager, which every other method uses.
 */
package net.bradalin.android.foundation.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;

/**
 * JobIntentService runs onHandleWork on a background thread, one intent at a time, so the uploads
 * below run in sequence and the fields are only touched from that thread.
 */
public class UploadService extends JobIntentService {
    private static final String TAG = UploadService.class.getName();
    private static final String NOTIFICATION_CHANNEL_UPLOAD = TAG + ".UPLOAD_CHANNEL";

    /**
     * Also used as the id of the ongoing progress notification and as the request code of the
     * cancel intent, so enqueueing, progress and cancellation all refer to the same job.
     */
    private static final int JOB_ID = 2000;

    /**
     * In milliseconds, since notify compares it with differences of Date.getTime(); a progress
     * update that comes within 25 ms of the previous one is dropped.
     */
    private static final long NOTIFY_THRESHOLD = 25;

    /**
     * success and failure share this id as notification id and PendingIntent request code, so each
     * result notification replaces the previous one, and FLAG_UPDATE_CURRENT refreshes the single
     * pending intent's extras.
     */
    private static final int FINISHED_NOTIFICATION_ID = 181;

    public static final String ACTION_UPLOAD_FILE = UploadService.class.getName() + ".ACTION_UPLOAD_FILE";
    public static final String ACTION_UPLOAD_TREE = UploadService.class.getName() + ".ACTION_UPLOAD_TREE";

    /**
     * Extra keys are prefixed with the class name, so they cannot collide with extras from other
     * components.
     */
    public static final String ARG_MOUNT = UploadService.class.getName() + ".ARG_MOUNT";
    public static final String ARG_PATH = UploadService.class.getName() + ".ARG_PATH";
    public static final String ARG_SOURCE_URI = UploadService.class.getName() + ".ARG_SOURCE_URI";
    public static final String ARG_SOURCE_PATH = UploadService.class.getName() + ".ARG_SOURCE_PATH";
    public static final String ARG_CONSTRAINT = UploadService.class.getName() + ".ARG_CONSTRAINT";

    private ABradalinApp app;
    /**
     * Time in ms of the last progress notification shown; shared by all uploads of this service
     * instance.
     */
    private long lastNotification;
    private NotificationManager notificationManager;

    /**
     * One file to upload. Its source stream is owned by the Uploader that runs it and is closed
     * when that run ends.
     */
    private static class Item {
        public String mount;
        public String path;
        public InputStream source;
        public String name;
        public String contentType;
        /**
         * Null when the size is unknown, as for URI and tree sources; only filesystem-path uploads
         * set it.
         */
        public Long contentSize;
        /**
         * The source filesystem path, passed on to ChangeMonitor on success; stays null for URI
         * and tree uploads.
         */
        public String extra;
        /**
         * When null, run() skips the permission check for constrained uploads.
         */
        public String constraint;

        public Item(String mount, String path, String name, String contentType, Long contentSize, InputStream source) {
            this.mount = mount;
            this.path = path;
            this.source = source;
            this.name = name;
            this.contentType = contentType;
            this.contentSize = contentSize;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal when mount, path and name all match; hashCode hashes the same
            // three values as "mount:" followed by path joined with name, so equal items hash
            // alike.
            if (o instanceof Item) {
                Item item = (Item) o;
                return item.name.equals(name) && item.path.equals(path) && item.mount.equals(mount);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (mount + ":" + PathUtils.join(path, name)).hashCode();
        }

        @Override
        public String toString() {
            return "Upload: " + name + "->(" + mount + ":" + path + ")";
        }
    }

    /**
     * Uploads one item on the calling thread. It also serves as the transfer callback, so the API
     * can ask it whether to stop and can report progress to it.
     */
    private static class Uploader implements Runnable, Request.TransferCallback {
        UploadService service;
        Item current;
        /**
         * Last whole percentage shown, so that repeated callbacks at the same percentage do not
         * rebuild the notification.
         */
        int lastProgress = 0;

        public Uploader(UploadService service, Item current) {
            this.current = current;
            this.service = service;
        }

        @Override
        public void run() {
            // A constrained item that is not allowed right now is dropped without a notification
            // and is not retried here; its source is closed all the same.
            if (current.constraint != null) {
                if (!service.app.isConstrainedUploadAllowed(current.constraint)) {
                    closeSource();
                    return;
                }
            }

            // ping auth
            try {
                // A failed identity call does not stop the upload. Only SIGN_IN_NEEDED raises the
                // auth notification, and the upload is still attempted afterwards.
                service.app.api().self().get();
            } catch (Exception e) {
                if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {
                    service.app.authFailNotify();
                }
            }

            try {
                service.upload(current, this);
                service.success(current);
            } catch (Exception e) {
                Log.w(TAG, "Failed to upload " + current, e);
                service.failure(current);
            } finally {
                closeSource();
            }
        }

        /** The item's source stream is the uploader's to close, whatever the upload's end. */
        private void closeSource() {
            try {
                current.source.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close the source of " + current, e);
            }
        }

        @Override
        public boolean isCancelled() {
            // Checked during the transfer: it stops once the job is stopped by the system or once
            // the item's constraint is no longer allowed.
            return service.isStopped() || !service.app.isConstrainedUploadAllowed(current.constraint);
        }

        @Override
        public void progress(Long current, Long total) {
            // When either count is unknown, -1 is passed, which notify turns into an indeterminate
            // progress bar.
            if (current == null || total == null) {
                service.notify(this.current.name, this.current.mount, this.current.path, -1);
            } else {
                // Example: 512 of 2048 bytes gives round(25.0) = 25. It is shown only if it rose
                // by at least one point since the last shown value, or is 0. notify may still drop
                // it through the time threshold.
                int perc = (int) Math.round(current * 100.0 / total);
                if (perc == 0 || perc - lastProgress >= 1) {
                    lastProgress = perc;
                    service.notify(this.current.name, this.current.mount, this.current.path, perc);
                }
            }
        }
    }

    /**
     * Uploads a document tree in two phases. The walk first creates remote folders and queues
     * every file with its stream already open. Then the queued files are uploaded one by one in
     * the order they were found.
     */
    private static class TreeUploader implements Runnable {
        UploadService service;
        Queue<Item> items = new LinkedList<>();
        Uri root;
        String mount;
        String path;
        String constraint;

        public TreeUploader(UploadService service, Uri root, String mount, String path, String constraint) {
            this.root = root;
            this.mount = mount;
            this.path = path;
            this.constraint = constraint;
            this.service = service;
        }

        /**
         * Lists one directory level depth first. The remote folder for path is ensured before its
         * children are read, so a subfolder's parent exists by the time the recursive call creates
         * it. An exception stops the rest of this level only; items already queued stay and are
         * uploaded later.
         */
        private void uploadLevel(ContentResolver contentResolver, Uri root, Uri children, String mount, String path) {
            Cursor cursor = contentResolver.query(children, null, null, null, null);
            if (cursor == null) {
                return;
            }

            // Same identity check as in Uploader.run: a failure here only raises the sign-in
            // notification and does not stop the walk.
            try {
                try {
                    // ping auth
                    service.app.api().self().get();
                } catch (Exception e) {
                    if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {
                        service.app.authFailNotify();
                    }
                }

                // ensureDir creates only the last segment, so this relies on the outer level
                // having already created the parent; for the top level, the intent's path must
                // exist.
                service.ensureDir(mount, path);

                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                    String documentId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                    String displayName = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    // A child directory recurses with its display name appended to the remote
                    // path, so the local tree's layout is kept remotely.
                    if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                        uploadLevel(contentResolver, root, DocumentsContract.buildChildDocumentsUriUsingTree(root, documentId),
                                mount, PathUtils.join(path, displayName));
                    } else {
                        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(root, documentId);
                        // Streams are opened during the walk and stay open until their Uploader
                        // closes them after the upload.
                        InputStream is = service.getContentResolver().openInputStream(docUri);
                        // No size is known here, so contentSize is null and progress is driven
                        // only by what the transfer reports.
                        Item item = new Item(mount, path, displayName, mimeType, null, is);
                        item.constraint = constraint;
                        items.add(item);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to copy a subtree @ " + children, e);
            } finally {
                cursor.close();
            }
        }

        @Override
        public void run() {
            ContentResolver contentResolver = service.getContentResolver();
            // Queries the tree's root document itself to read its display name, which becomes a
            // new folder under path; e.g. path "/backup" and a tree named "Photos" give path
            // joined with "Photos".
            Uri children = DocumentsContract.buildDocumentUriUsingTree(root, DocumentsContract.getTreeDocumentId(root));
            Cursor cursor = contentResolver.query(children, null, null, null, null);
            if (cursor == null) {
                Log.w(TAG, "Failed to get subtree root name.");
                return;
            }

            String name;
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                } else {
                    Log.w(TAG, "Failed to get subtree root name.");
                    return;
                }
            } finally {
                cursor.close();
            }

            // Children of the tree root are listed with the root-named folder as their remote
            // path.
            uploadLevel(contentResolver, root, DocumentsContract.buildChildDocumentsUriUsingTree(root, DocumentsContract.getTreeDocumentId(root)),
                    mount, PathUtils.join(path, name));

            // Each queued item is uploaded sequentially, and each success or failure posts its own
            // result notification over the previous one.
            while (!items.isEmpty()) {
                Item item = items.poll();
                new Uploader(service, item).run();
            }
        }
    }

    /**
     * Last-resort name when neither the content provider nor the URI yields one; the random UUID
     * keeps uploads from clashing.
     */
    private String generateName() {
        return "upload-" + UUID.randomUUID().toString();
    }

    private String getCursorName(Cursor cursor) {
        // getColumnIndex returns -1 when the provider has no display-name column, in which case
        // null is returned.
        int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (idx >= 0) {
            return cursor.getString(idx);
        } else {
            return null;
        }
    }

    private String getUriName(Uri uri) {
        return uri.getLastPathSegment();
    }

    private void processUploadFile(Intent intent) {
        String mount = intent.getStringExtra(ARG_MOUNT);
        String path = intent.getStringExtra(ARG_PATH);
        String constraint = intent.getStringExtra(ARG_CONSTRAINT);

        try {
            String name = null;
            String mime = null;
            String extra = null;
            InputStream stream = null;
            Long length = null;

            // A source path takes precedence when both extras are present. If the path is missing
            // or is not a regular file, stream stays null and the request is rejected below.
            if (intent.hasExtra(ARG_SOURCE_PATH)) {
                extra = intent.getStringExtra(ARG_SOURCE_PATH);
                File file = new File(extra);
                if (file.exists() && file.isFile()) {
                    name = PathUtils.last(extra);
                    mime = MimeUtils.getMimeType(extra);
                    length = file.length();
                    stream = new FileInputStream(file);
                } else {
                    Log.w(TAG, "Source path " + extra + " does not exist or is not a file.");
                }
            } else if (intent.hasExtra(ARG_SOURCE_URI)) {
                // The URI is read from the intent data; ARG_SOURCE_URI only serves as a flag here,
                // which is why uploadUri sets both.
                Uri uri = intent.getData();
                ContentResolver contentResolver = getContentResolver();

                // Only content URIs are asked for type and display name; other schemes fall
                // through to the last-path-segment name.
                if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    mime = contentResolver.getType(uri);

                    Cursor cursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                name = getCursorName(cursor);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                // Name fallbacks in order: provider display name, then last URI path segment, then
                // a generated name. The MIME type is guessed from that final name only when the
                // resolver gave none.
                if (name == null) {
                    name = getUriName(uri);
                }

                if (name == null) {
                    name = generateName();
                }

                if (mime == null) {
                    mime = MimeUtils.getMimeType(name);
                }

                stream = contentResolver.openInputStream(uri);
            }

            // mount and path are required extras. uploadUri never sets a constraint, so URI
            // uploads run with a null constraint.
            if (mount != null && path != null && stream != null) {
                Item item = new Item(mount, path, name, mime, length, stream);
                item.extra = extra;
                item.constraint = constraint;
                Uploader upload = new Uploader(this, item);
                upload.run();
            } else {
                Log.w(TAG, "Bad upload request.");
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to start upload.", e);
        }
    }

    private void processUploadTree(Intent intent) {
        String mount = intent.getStringExtra(ARG_MOUNT);
        String path = intent.getStringExtra(ARG_PATH);
        Uri root = intent.getData();
        String constraint = intent.getStringExtra(ARG_CONSTRAINT);

        if (root != null && mount != null && path != null) {
            TreeUploader upload = new TreeUploader(this, root, mount, path, constraint);
            upload.run();
        } else {
            Log.w(TAG, "Bad tree upload request.");
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Guards against a null intent despite the annotation, since the work may be delivered
        // without an action.
        if (intent == null || intent.getAction() == null) {
            Log.w(TAG, "No intent or no action.");
            return;
        }

        String action = intent.getAction();
        if (action.equals(ACTION_UPLOAD_FILE)) {
            processUploadFile(intent);
        } else if (action.equals(ACTION_UPLOAD_TREE)) {
            processUploadTree(intent);
        } else {
            Log.w(TAG, "Unknown action: " + action);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast requires the application class to be an ABradalinApp.
        app = (ABradalinApp) getApplication();
        lastNotification = 0;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; before that the channel id passed to
        // the builders is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_UPLOAD,
                    getString(R.string.notification_ch_ul_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_ch_ul_desc));
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected void failure(Item item) {
        // Removes the ongoing progress notification, which uses JOB_ID, before posting the result.
        notificationManager.cancel(JOB_ID);

        // The failure intent targets the destination folder, while success targets the uploaded
        // file.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                FINISHED_NOTIFICATION_ID, app.uploadFailIntent(item.mount, item.path),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,  NOTIFICATION_CHANNEL_UPLOAD);
        builder.setContentTitle(getResources().getString(R.string.upload_note_failure_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(R.string.upload_note_failure, item.name))
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true);

        notificationManager.notify(FINISHED_NOTIFICATION_ID, builder.build());
    }

    protected void success(Item item) {
        notificationManager.cancel(JOB_ID);

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                FINISHED_NOTIFICATION_ID, app.uploadOkIntent(item.mount, PathUtils.join(item.path, item.name)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_UPLOAD);
        builder.setContentTitle(getResources().getString(R.string.upload_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(R.string.upload_note_success, item.name))
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setAutoCancel(true);

        // The app supplies extra buttons for the uploaded file; none are added when it returns an
        // empty array.
        NotificationCompat.Action[] actions = app.uploadOkActions(item.mount, PathUtils.join(item.path, item.name));
        for(NotificationCompat.Action a : actions) {
            builder.addAction(a);
        }

        // Uses item.name as set by upload(), i.e. the name returned by the server, which may
        // differ from the requested one.
        ChangeMonitor.broadcastChange(this, item.mount, PathUtils.join(item.path, item.name), item.extra);

        notificationManager.notify(FINISHED_NOTIFICATION_ID, builder.build());
    }

    /**
     * Shows or updates the ongoing progress notification. A progress below 0 gives an
     * indeterminate bar, and a null name gives the waiting text.
     */
    protected void notify(String name, String mount, String path, int progress) {
        long now = new Date().getTime();
        if (now - lastNotification < NOTIFY_THRESHOLD) {
            return;
        }

        lastNotification = now;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,  NOTIFICATION_CHANNEL_UPLOAD);
        // The cancel button starts CancellationService with JOB_ID, the same id used to enqueue
        // this job.
        PendingIntent cancel = PendingIntent.getService(this, JOB_ID,
                CancellationService.getCancellationIntent(this, JOB_ID),
                PendingIntent.FLAG_IMMUTABLE);

        String title = getResources().getString(R.string.upload_note_title);
        String text;
        if (name != null) {
            text = getResources().getString(R.string.upload_note_current, name);
        } else {
            text = getResources().getString(R.string.upload_note_waiting);
        }

        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setWhen(new Date().getTime())
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getResources().getString(R.string.notification_action_cancel), cancel);

        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, true);
        }

        // Posting under JOB_ID again updates the same notification in place instead of stacking
        // new ones.
        notificationManager.notify(JOB_ID, builder.build());
    }

    /**
     * Blocking upload of the item's stream; the callback receives progress and cancellation
     * checks. A null contentSize is passed through as is.
     */
    protected void upload(Item item, Request.TransferCallback callback) throws IOException, JsonException {
        Files.UploadOptions options = new Files.UploadOptions();
        options.callback = callback;

        Files.File uploaded = app
                .api().mounts().mount(item.mount).files().upload(item.path, item.name, item.contentType,
                        item.contentSize, item.source, options);
        // The server's name replaces the requested one, so success() reports and links to the file
        // as actually stored.
        item.name = uploaded.name;
    }

    /**
     * Creates the folder when info reports NOT_FOUND. Any other error is rethrown. If something
     * exists at the path but is not a dir, an IOException is thrown. Only the last path segment is
     * created, so the parent folder must already exist.
     */
    protected void ensureDir(String mount, String path) throws IOException, JsonException {
        // info stays null only when the lookup failed with NOT_FOUND, which triggers folder
        // creation below.
        Files.File info = null;
        try {
            info = app.api().mounts().mount(mount).files().info(path);
        } catch (IOException e) {
            int rootCause = ApiErrors.cause(e);
            if (rootCause != ApiErrors.NOT_FOUND) {
                throw e;
            }
        }

        if (info == null) {
            String parent = PathUtils.parent(path);
            String name = PathUtils.last(path);
            app.api().mounts().mount(mount).files().createFolder(parent, name);
            ChangeMonitor.broadcastChange(this, mount, path, null);
        } else if (!info.type.equals("dir")) {
            throw new IOException("Path already exists and is not a folder: " + path);
        }
    }

    /**
     * Enqueues a caller-built intent; it must carry one of the two actions and the extras those
     * handlers read.
     */
    public static void upload(Context context, Intent intent) {
        enqueueWork(context, UploadService.class, JOB_ID, intent);
    }

    /**
     * Upload a file located in a path.
     */
    public static void uploadFile(Context context, String mount, String path, String sourcePath, String constraint) {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(ACTION_UPLOAD_FILE);
        intent.putExtra(ARG_MOUNT, mount);
        intent.putExtra(ARG_PATH, path);
        intent.putExtra(ARG_SOURCE_PATH, sourcePath);
        // The constraint extra is left out when null, so processUploadFile reads null and the
        // upload is unconstrained in run().
        if (constraint != null) {
            intent.putExtra(ARG_CONSTRAINT, constraint);
        }

        enqueueWork(context, UploadService.class, JOB_ID, intent);
    }

    /**
     * Upload a file located in a path.
     */
    public static void uploadFile(Context context, String mount, String path, String sourcePath) {
        uploadFile(context, mount, path, sourcePath, null);
    }

    /**
     * Upload a URI.
     */
    public static void uploadUri(Context context, String mount, String path, Uri uri) {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(ACTION_UPLOAD_FILE);
        intent.putExtra(ARG_MOUNT, mount);
        intent.putExtra(ARG_PATH, path);
        // The URI is stored as an extra that marks the source kind and as the data that is
        // actually read. FLAG_GRANT_READ_URI_PERMISSION passes the caller's read access on to the
        // service.
        intent.putExtra(ARG_SOURCE_URI, uri);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        enqueueWork(context, UploadService.class, JOB_ID, intent);
    }

    /**
     * Upload a tree URI with subpaths.
     */
    public static void uploadTreeUri(Context context, String mount, String path, Uri treeUri) {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(ACTION_UPLOAD_TREE);
        intent.putExtra(ARG_MOUNT, mount);
        intent.putExtra(ARG_PATH, path);
        // The tree URI is read from the intent data by processUploadTree; the extra is not read
        // for tree uploads.
        intent.putExtra(ARG_SOURCE_URI, treeUri);
        intent.setData(treeUri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        enqueueWork(context, UploadService.class, JOB_ID, intent);
    }
}
