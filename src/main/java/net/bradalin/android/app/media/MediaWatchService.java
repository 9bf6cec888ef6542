/*
 * Schedules and runs media jobs through JobScheduler. There are five kinds: start and stop of the
 * media watcher, draining the upload queue, a one-pass backup of all images and then all videos,
 * and a scan for media newer than the last auto-upload. Every static entry point goes through run,
 * which builds a JobInfo for one of the fixed job ids pointing back at this service, and
 * onStartJob dispatches on that id. The start and stop jobs finish at once. The upload, backup and
 * scan jobs each launch one background task registered with the app's task list; the task clears
 * its slot field and calls jobFinished itself. Scans feed paths into the app's upload queue with a
 * constraint tag, and the upload task drains that queue and schedules the next upload job for the
 * earliest remaining timestamp.
 */
package net.bradalin.android.app.media;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.BradalinDB;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.PathUtils;

public class MediaWatchService extends JobService {
    private static final String TAG = MediaWatchService.class.getName();

    /**
     * Each kind of work has its own job id, so scheduling again with the same id replaces the
     * pending job of that kind rather than adding a second one.
     */
    private static final int START_JOB_ID = 1003;
    private static final int STOP_JOB_ID = 1004;
    private static final int UPLOAD_JOB_ID = 1005;
    private static final int BACKUP_JOB_ID = 1006;
    private static final int SCAN_JOB_ID = 1007;

    /**
     * Compared with entry.attempts: an entry whose count reads 10 is dropped, while one at 9 is
     * still handed to the uploader.
     */
    private static final int MAX_UPLOAD_ATTEMPTS = 10;

    /**
     * The backup checks these before every run and asks the activity for them when missing; every
     * one of them must be granted.
     */
    private static final String[] BACKUP_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Reuses the backup job id as the permission request code, so onRequestPermissionsResult can
     * tell its own answer apart from the activity's other requests.
     */
    private static final int REQUEST_BACKUP_PERMISSIONS = BACKUP_JOB_ID;

    /**
     * Constraint tags stored with queue entries: scan results carry the upload tag and backup
     * results the backup tag. The upload task skips an entry whose tag the app does not allow at
     * that moment.
     */
    public static final String CONSTRAINT_MEDIA_UPLOAD = TAG + ".CONSTRAINT_MEDIA_UPLOAD";
    public static final String CONSTRAINT_MEDIA_BACKUP = TAG + ".CONSTRAINT_MEDIA_BACKUP";

    /**
     * Task and observer slots: each is non-null while its task or observer is active, and each is
     * read and written only inside blocks synchronized on the service instance.
     */
    LegacyMediaObserver legacyObserver = null;
    MediaUploaderTask uploadTask = null;
    MediaBackupTask backupTask = null;
    MediaScanTask scanTask = null;

    @Override
    public boolean onStartJob(JobParameters params) {
        // The cast requires the process's Application object to be a BradalinApp.
        BradalinApp app = (BradalinApp) getApplication();

        // Below Android N this service creates and keeps the media observer itself; from N on, the
        // work is handed to MediaUploadJobService.
        if (params.getJobId() == START_JOB_ID) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.i(TAG, "Starting pre-Nougat media upload service.");
                synchronized (this) {
                    if (legacyObserver == null) {
                        legacyObserver = new LegacyMediaObserver(app);
                        legacyObserver.start();
                    }
                }
            } else {
                Log.i(TAG, "Starting Nougat-and-up media upload service.");
                MediaUploadJobService.startMediaUploadJobService(app);
            }

            // The work has already been done synchronously, so the job is reported finished
            // without a reschedule. Returning false then says nothing continues in the background.
            jobFinished(params, false);
            return false;
        } else if (params.getJobId() == STOP_JOB_ID) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.i(TAG, "Stopping pre-Nougat media upload service.");
                synchronized (this) {
                    if (legacyObserver != null) {
                        legacyObserver.stop();
                        legacyObserver = null;
                    }
                }
            } else {
                Log.i(TAG, "Stopping Nougat-and-up media upload service.");
                MediaUploadJobService.stopMediaUploadJobService(app);
            }

            jobFinished(params, false);
            return false;
        } else if (params.getJobId() == UPLOAD_JOB_ID) {
            synchronized (this) {
                if (uploadTask == null) {
                    uploadTask = new MediaUploaderTask(this, app);
                    app.getTasks().add(uploadTask).execute(params);
                }
            }

            // Returning true tells the scheduler that work continues on the task's thread; the
            // task ends the job with jobFinished when it is done.
            return true;
        } else if (params.getJobId() == BACKUP_JOB_ID) {
            synchronized (this) {
                if (backupTask == null) {
                    backupTask = new MediaBackupTask(this, app);
                    app.getTasks().add(backupTask).execute(params);
                }
            }

            return true;
        } else if (params.getJobId() == SCAN_JOB_ID) {
            synchronized (this) {
                if (scanTask == null) {
                    scanTask = new MediaScanTask(this, app);
                    app.getTasks().add(scanTask).execute(params);
                }
            }

            return true;
        }

        // An id not listed above is reported as having no work.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule a job it stops. No running task is
        // canceled by this method, so it keeps going.
        return false;
    }

    /**
     * Holds the file path (DATA column) and the date-taken value of one media row;
     * enqueueMediaForUpload uses time to advance the auto-upload watermark.
     */
    public static class MediaData {
        String path;
        long time;

        public MediaData(String path, long time) {
            this.path = path;
            this.time = time;
        }
    }

    /**
     * Drains the app's upload queue on a worker thread and hands each eligible entry to
     * UploadService. The weak reference keeps a pending task from holding the service object in
     * memory.
     */
    private static class MediaUploaderTask extends BradalinTask<JobParameters, Boolean> {
        WeakReference<MediaWatchService> svcRef;

        public MediaUploaderTask(MediaWatchService svc, BradalinApp app) {
            super(app.getTasks());

            this.svcRef = new WeakReference<MediaWatchService>(svc);
        }

        @Override
        protected Boolean doWork(JobParameters... params) throws Exception {
            // If the service object has been collected, the task returns false at once without
            // touching the queue.
            MediaWatchService svc = svcRef.get();
            if (svc == null) {
                return false;
            }

            BradalinApp app = (BradalinApp) svc.getApplication();

            JobParameters job = params[0];

            BradalinDB.UploadEntry entry;
            // The loop ends only when getNextMediaUpload returns null. Every early way out of an
            // iteration is a continue, which moves on to the next entry.
            while ((entry = app.getNextMediaUpload()) != null) {
                // A null tag means the entry has no condition; a tag the app currently refuses
                // skips the entry for this pass.
                if (entry.constraint != null && !app.isConstrainedUploadAllowed(entry.constraint)) {
                    continue;
                }

                // Hitting the attempt cap drops the entry; the run goes on with the next one.
                if (entry.attempts >= MAX_UPLOAD_ATTEMPTS) {
                    Log.w(TAG, "Media upload " + entry.srcPath + " failed " + entry.attempts + " times. Giving up.");

                    app.removeMediaUpload(entry.srcPath);

                    continue;
                }

                String srcPath = entry.srcPath;
                File f = new File(srcPath);

                // A missing local path, or one that is a directory, is dropped from the queue
                // since there is no file to send.
                if (!f.exists() || !f.isFile()) {
                    app.removeMediaUpload(srcPath);
                    continue;
                }

                // Mount and folder are read for each entry, so a settings change applies from the
                // next entry onward.
                String uploadMount = app.prefs().getMediaUploadMount();
                String uploadPath = app.prefs().getMediaUploadPath();

                try {
                    // If a file with the same name already exists in the remote folder, the local
                    // entry counts as uploaded and is removed. NOT_FOUND is treated as "not there,
                    // go ahead"; SIGN_IN_NEEDED notifies an auth failure and still falls through
                    // to the upload.
                    String path = PathUtils.join(uploadPath, PathUtils.last(srcPath));

                    if (app.api().mounts().mount(uploadMount).files().info(path) != null) {
                        app.removeMediaUpload(srcPath);
                        continue;
                    }
                } catch (Exception e) {
                    // Any other API error skips this entry for this run before attemptUploadEntry,
                    // so the failure adds nothing to its attempt count.
                    if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {
                        app.authFailNotifyAsync();
                    } else if (ApiErrors.cause(e) != ApiErrors.NOT_FOUND) {
                        Log.w(TAG, "Failed to check remote media presence.", e);

                        continue;
                    }
                }

                // Makes sure the destination folder exists, creating only its last path component
                // under its parent when the lookup reports NOT_FOUND.
                try {
                    // A successful lookup needs no action; only the catch branches do something.
                    app.api().mounts().mount(uploadMount).files().info(uploadPath);
                } catch (Exception e) {
                    if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {
                        app.authFailNotifyAsync();
                    } else if (ApiErrors.cause(e) != ApiErrors.NOT_FOUND) {
                        Log.w(TAG, "Failed to check remote destination presence.", e);

                        continue;
                    } else {
                        // createFolder takes the parent folder and the new name separately, so
                        // uploadPath is split into those two parts.
                        String path = PathUtils.parent(uploadPath);
                        String name = PathUtils.last(uploadPath);

                        try {
                            app.api().mounts().mount(uploadMount).files().createFolder(path, name);
                        } catch (Exception e1) {
                            // A failed creation skips the entry without counting an attempt, and
                            // the next entry tries the lookup and creation again.
                            Log.w(TAG, "Failed to create remote destination folder.", e1);

                            continue;
                        }
                    }
                }

                // The attempt is recorded before the handoff, so the count grows each time this
                // point is reached, whatever UploadService later does.
                app.attemptUploadEntry(entry.id);

                // The entry's constraint tag travels with the upload request together with the
                // mount and destination folder.
                UploadService.uploadFile(app, uploadMount, uploadPath, srcPath, entry.constraint);
            }

            // The slot is cleared and the job ended while holding the service's lock, the same
            // lock onStartJob takes before checking the slot. A new upload job therefore either
            // sees this task or starts a fresh one.
            synchronized (svc) {
                svc.uploadTask = null;

                svc.jobFinished(job, false);
            }

            // A negative value is taken to mean nothing is left queued. Otherwise startUpload
            // schedules the next upload job after a delay of ts minus now, clamped at 0.
            long ts = app.getEarliestMediaUploadTimestamp();
            if (ts >= 0) {
                startUpload(app, ts);
            }

            return true;
        }

        /**
         * Nothing to do on success; the job was already ended inside doWork.
         */
        @Override
        protected void onSuccess(Boolean ok) {
        }

        @Override
        protected void onError(Exception e) {
            // Exceptions thrown out of doWork are only logged here.
            Log.w(TAG, "Media upload error.", e);
        }
    }

    /**
     * Walks all images and then all videos in ascending date-taken order, queueing each one with
     * the backup tag. It keeps a resumable stage and watermark in prefs across jobs.
     */
    private static class MediaBackupTask extends BradalinTask<JobParameters, Boolean> {
        WeakReference<MediaWatchService> svcRef;

        public MediaBackupTask(MediaWatchService svc, BradalinApp app) {
            super(app.getTasks());

            this.svcRef = new WeakReference<MediaWatchService>(svc);
        }

        /**
         * Returns true when the cursor is fully read or absent, and false on any failure. On false
         * the stage stays unchanged, so the next backup job resumes from the saved watermark.
         * Columns 3 and 2 are DATA and DATE_TAKEN in both projections.
         */
        private boolean processCursor(BradalinApp app, Cursor c) {
            // A null cursor counts as success, so the caller moves on to the next stage.
            if (c == null) {
                return true;
            }

            try {
                while (c.moveToNext()) {
                    String path = c.getString(3);
                    long taken = c.getLong(2);

                    // The watermark is saved per row, so progress survives an interruption; the
                    // queries ask for the rows in datetaken order, so it only moves forward.
                    app.addMediaUpload(path, CONSTRAINT_MEDIA_BACKUP);
                    app.prefs().setMediaBackupLast(taken);
                }
            } catch (SecurityException e) {
                Log.w(TAG, "No access to media.", e);
                return false;
            } catch (Exception e) {
                Log.w(TAG, "Failed to access change URI.", e);
                return false;
            } finally {
                // Closes the cursor on every path, including the early returns from the catch
                // blocks.
                c.close();
            }

            return true;
        }

        @Override
        protected Boolean doWork(JobParameters... params) throws Exception {
            MediaWatchService svc = svcRef.get();
            if (svc == null) {
                return false;
            }

            BradalinApp app = (BradalinApp) svc.getApplication();

            JobParameters job = params[0];

            // When backup is off the job ends right away. After a completed pass the flag stays
            // off until something enables it again.
            if (!app.prefs().isMediaBackupEnabled()) {
                finish(svc, job);
                return false;
            }

            // The stage values this task writes are "image", "video" and "done"; only the first
            // two do any work below.
            long lastTaken = app.prefs().getMediaBackupLast();
            String stage = app.prefs().getMediaBackupStage();

            Log.i(TAG, "Starting media backup task: " + stage + "," + lastTaken);

            // Both storage and camera permission are required; without them the job ends at once.
            if (!hasBackupPermissions(app)) {
                Log.w(TAG, "No permissions to access media.");
                finish(svc, job);
                return false;
            }

            // The query keeps rows whose datetaken is strictly greater than the watermark and
            // sorts by it. For example, with watermark 1000 and rows at 900, 1000, 1500 and 2000,
            // only 1500 and 2000 are queued and the watermark ends at 2000. Only a fully read
            // cursor moves the stage to video and resets the watermark.
            if (stage.equals("image") && processCursor(app, app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "datetaken > " + lastTaken, null, "datetaken"))) {
                app.prefs().setMediaBackupLast(0);
                app.prefs().setMediaBackupStage("video");

                stage = "video";
                lastTaken = 0;
            }

            // Runs in the same pass right after images finish, from the reset 0. Completing videos
            // marks backup "done" and disables it so the job does nothing afterwards.
            if (stage.equals("video") && processCursor(app, app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, "datetaken > " + lastTaken, null, "datetaken"))) {
                app.prefs().setMediaBackupLast(0);
                app.prefs().setMediaBackupStage("done");
                app.prefs().setMediaBackupEnabled(false);
            }

            // Whatever was queued is picked up by the upload task, whether or not a stage
            // completed in this run.
            app.startMediaUploaderTask();

            finish(svc, job);

            return true;
        }

        /** Frees the service's backup slot, so the next backup job starts a task, and ends this job. */
        private static void finish(MediaWatchService svc, JobParameters job) {
            synchronized (svc) {
                svc.backupTask = null;
            }

            svc.jobFinished(job, false);
        }

        @Override
        protected void onSuccess(Boolean ok) {
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Media backup error.", e);
        }
    }

    private static class MediaScanTask extends BradalinTask<JobParameters, Boolean> {
        WeakReference<MediaWatchService> svcRef;
        boolean canceled;

        public MediaScanTask(MediaWatchService svc, BradalinApp app) {
            super(app.getTasks());

            this.svcRef = new WeakReference<MediaWatchService>(svc);
            this.canceled = false;
        }

        @Override
        protected Boolean doWork(JobParameters... params) throws Exception {
            MediaWatchService svc = svcRef.get();
            if (svc == null) {
                return false;
            }

            BradalinApp app = (BradalinApp) svc.getApplication();

            JobParameters job = params[0];

            // A failed scan still frees the slot and ends the job, so the next scan job runs.
            try {
                // Collects media newer than the auto-upload watermark and queues it.
                // enqueueMediaForUpload then moves that watermark forward.
                enqueueMediaForUpload(app, scanAllMediaForUploadCandidates(app));
            } finally {
                synchronized (svc) {
                    svc.scanTask = null;
                }

                svc.jobFinished(job, false);
            }

            return true;
        }

        @Override
        protected void onSuccess(Boolean ok) {
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Media backup error.", e);
        }
    }

    /**
     * The column order matters: index 2 is the date taken and index 3 the file path, and every
     * cursor loop here reads them by position.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE
    };

    /**
     * Uses the same layout as the image projection, so the shared readers work for both kinds of
     * media.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE
    };

    /**
     * Appends one MediaData per row and reports false on failure. Rows read before a failure stay
     * in results.
     */
    private static boolean processCursor(Cursor c, ArrayList<MediaData> results, Uri uri) {
        if (c == null) {
            return true;
        }

        try {
            while (c.moveToNext()) {
                String path = c.getString(3);
                long taken = c.getLong(2);

                results.add(new MediaData(path, taken));
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No access to media.", e);
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Failed to access change URI.", e);
            return false;
        } finally {
            c.close();
        }

        return true;
    }

    /**
     * Queries external and internal images, then external and internal videos, for datetaken after
     * the auto-upload watermark, with no sort order. processCursor's result is ignored, so a
     * failing query is logged and the rest still run.
     */
    public static ArrayList<MediaData> scanAllMediaForUploadCandidates(BradalinApp app) {
        ArrayList<MediaData> results = new ArrayList<MediaData>();
        long lastAutouploadTaken = app.prefs().getMediaAutouploadLast();

        processCursor(app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "datetaken > " + lastAutouploadTaken, null, null), results, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        processCursor(app.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, IMAGE_PROJECTION, "datetaken > " + lastAutouploadTaken, null, null), results, MediaStore.Images.Media.INTERNAL_CONTENT_URI);

        processCursor(app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, "datetaken > " + lastAutouploadTaken, null, null), results, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        processCursor(app.getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, VIDEO_PROJECTION, "datetaken > " + lastAutouploadTaken, null, null), results, MediaStore.Video.Media.INTERNAL_CONTENT_URI);

        return results;
    }

    /**
     * Matches each changed URI by string prefix against the four media collection URIs, so a
     * collection URI and any item URI under it are both queried. Any other URI is ignored. An
     * error on one URI is logged and the loop moves on to the next.
     */
    public static ArrayList<MediaData> scanUrisForUploadCandidates(BradalinApp app, Uri[] changes) {
        Cursor c;

        ArrayList<MediaData> results = new ArrayList<MediaData>();

        for (Uri change : changes) {
            if (change.toString().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString()) ||
                    change.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                c = null;

                try {
                    c = app.getContentResolver().query(change, IMAGE_PROJECTION, null, null, null);

                    while (c.moveToNext()) {
                        results.add(new MediaData(c.getString(3), c.getLong(2)));
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "No access to media.", e);
                    continue;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to access change URI.", e);
                    continue;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else if (change.toString().startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString()) ||
                    change.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                c = null;

                try {
                    c = app.getContentResolver().query(change, VIDEO_PROJECTION, null, null, null);

                    while (c.moveToNext()) {
                        results.add(new MediaData(c.getString(3), c.getLong(2)));
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "No access to media.", e);
                    continue;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to access change URI.", e);
                    continue;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

        return results;
    }

    /**
     * Queues every path with the upload tag and keeps the largest date taken. For example, times
     * 500, 1200 and 800 give 1200, which becomes the watermark, so the next scan asks for
     * datetaken > 1200. When no time is above 0, which includes an empty list, the watermark stays
     * and no uploader task is started here.
     */
    public static void enqueueMediaForUpload(BradalinApp app, ArrayList<MediaData> media) {
        long lastTaken = 0;

        for (MediaData md : media) {
            app.addMediaUpload(md.path, CONSTRAINT_MEDIA_UPLOAD);

            if (md.time > lastTaken) {
                lastTaken = md.time;
            }
        }

        if (lastTaken > 0) {
            app.startMediaUploaderTask();
            app.prefs().setMediaAutouploadLast(lastTaken);
        }
    }

    /**
     * The delay is a minimum latency. Without the wifi flag, a deadline of delay + 1 ms makes the
     * job run right after the delay whatever the device's state; for 5000 ms the deadline is 5001
     * ms. With the flag, only an unmetered network is required and no deadline is set, so the job
     * waits for such a network.
     */
    private static void run(BradalinApp app, int jobId, long delayMillis, boolean wifi) {
        ComponentName serviceName = new ComponentName(app.getPackageName(), MediaWatchService.class.getName());

        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);

        builder.setMinimumLatency(delayMillis);

        if (wifi) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else {
            builder.setOverrideDeadline(delayMillis + 1);
        }

        jobScheduler.schedule(builder.build());
    }

    public static void start(BradalinApp app) {
        run(app, START_JOB_ID, 0, false);
    }

    public static void stop(BradalinApp app) {
        run(app, STOP_JOB_ID, 0, false);
    }

    public static void startUpload(BradalinApp app) {
        run(app, UPLOAD_JOB_ID, 0, app.prefs().isMediaUploadWifiOnly());
    }

    /**
     * Both values are in milliseconds. A timestamp 10 s ahead gives a 10000 ms delay, and a
     * timestamp in the past gives 0.
     */
    public static void startUpload(BradalinApp app, long timestamp) {
        long now = new Date().getTime();
        long pendingTime = timestamp - now;

        if (pendingTime < 0) {
            pendingTime = 0;
        }

        run(app, UPLOAD_JOB_ID, pendingTime, app.prefs().isMediaUploadWifiOnly());
    }

    public static void startBackup(BradalinApp app) {
        run(app, BACKUP_JOB_ID, 0, false);
    }

    /** Whether the storage and camera permissions that the backup needs are granted. */
    static boolean hasBackupPermissions(Context context) {
        for (String permission : BACKUP_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Starts the backup from an activity, asking its user first for the permissions that the backup checks. */
    public static void startBackup(Activity activity) {
        if (hasBackupPermissions(activity)) {
            startBackup((BradalinApp) activity.getApplication());
        } else {
            ActivityCompat.requestPermissions(activity, BACKUP_PERMISSIONS, REQUEST_BACKUP_PERMISSIONS);
        }
    }

    /** The answer to startBackup's request: the backup starts when all of them are granted. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        // An empty result array, which Android delivers when the request is interrupted, starts
        // nothing.
        if (requestCode != REQUEST_BACKUP_PERMISSIONS || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The backup is started only when every result is granted; a single denial returns without
        // asking again.
        startBackup((BradalinApp) activity.getApplication());
    }

    public static void startMediaScanJob(BradalinApp app) {
        run(app, SCAN_JOB_ID, 0, app.prefs().isMediaUploadWifiOnly());
    }

    /**
     * Cancels a pending upload job by id. For a job already running, the scheduler calls
     * onStopJob, which leaves its task going.
     */
    public static void stopUpload(BradalinApp app) {
        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(UPLOAD_JOB_ID);
    }

    public static void stopBackup(BradalinApp app) {
        // Cancels a pending backup job; the saved stage and watermark in prefs are kept, so a
        // later backup resumes from them.
        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(BACKUP_JOB_ID);
    }

    public static void stopMediaScanJob(BradalinApp app) {
        // Cancels a pending scan job by id; the auto-upload watermark in prefs is not changed.
        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(SCAN_JOB_ID);
    }
}
