/*
 * Keeps a content-triggered job armed so that image and video changes in the media store start a
 * scan for upload candidates. startMediaUploadJobService registers the job under a fixed id,
 * watching the internal and external image and video URIs. When the system runs it, onStartJob
 * re-registers the one-shot trigger and hands the job parameters to a background task. That task
 * scans the media, enqueues candidates through MediaWatchService, and reports the job finished.
 * onDestroy rearms the trigger while upload is enabled, and stopMediaUploadJobService cancels by
 * the same id.
 */
package net.bradalin.android.app.media;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinTask;

@TargetApi(Build.VERSION_CODES.N)
public class MediaUploadJobService extends JobService {
    private final static String TAG = MediaUploadJobService.class.getName();

    /**
     * One id is shared by schedule and cancel, so cancel reaches whatever instance schedule
     * registered.
     */
    private static final int MEDIA_WATCH_JOB = 42;

    private static final boolean ALWAYS_RESCAN = true;

    private static class IncomingMediaScanTask extends BradalinTask<JobParameters, Boolean>{
        /**
         * Weak so the queued task does not keep the service alive; if it is gone when work starts,
         * doWork returns false without scanning or calling jobFinished.
         */
        WeakReference<MediaUploadJobService> svcRef;

        IncomingMediaScanTask(MediaUploadJobService svc, BradalinApp app) {
            super(app.getTasks());
            svcRef = new WeakReference<>(svc);
        }

        @Override
        protected void onSuccess(Boolean result) {}
        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Media scan failed.", e);
        }
        @Override
        protected Boolean doWork(JobParameters... args) {
            MediaUploadJobService svc = svcRef.get();
            if (svc == null) return false;

            // Only the first argument is read; onStartJob passes exactly one.
            JobParameters params = args[0];

            BradalinApp app = (BradalinApp)svc.getApplication();

            try {
                // Scans the whole media store rather than only the URIs that fired the trigger.
                ArrayList<MediaWatchService.MediaData> media = MediaWatchService.scanAllMediaForUploadCandidates(app);
                MediaWatchService.enqueueMediaForUpload(app, media);
            } finally {
                // false: this run is complete, failed or not, and is not retried; the next media
                // change fires the job scheduled again in onStartJob.
                svc.jobFinished(params, false);
            }
            // Reached only when scan and enqueue both return; an exception leaves doWork after the
            // finally block has already finished the job.
            return true;
        }
    }

    public static void startMediaUploadJobService(BradalinApp app) {
        // Both delays are 1000 ms: the job runs once changes have been quiet for a second, or a
        // second after the first change at the latest. No network, charging or idle condition is
        // required.
        JobInfo ji =
            new JobInfo.Builder(
                MEDIA_WATCH_JOB,
                new ComponentName(app.getPackageName(), MediaUploadJobService.class.getName()))
            .addTriggerContentUri(
                new JobInfo.TriggerContentUri(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .addTriggerContentUri(
                new JobInfo.TriggerContentUri(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .addTriggerContentUri(
                new JobInfo.TriggerContentUri(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .addTriggerContentUri(
                new JobInfo.TriggerContentUri(
                    MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .setTriggerContentMaxDelay(1000)
            .setTriggerContentUpdateDelay(1000)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .build();

        JobScheduler js = app.getSystemService(JobScheduler.class);
        // Scheduling an id that is already pending replaces that job instead of adding a second
        // one.
        js.schedule(ji);
    }

    public static void stopMediaUploadJobService(BradalinApp app) {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        js.cancel(MEDIA_WATCH_JOB);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        BradalinApp app = (BradalinApp) getApplication();

        Log.i(TAG, "Starting media watch job.");

        // We may have to set up the job for the next watchable event,
        // since it's a one-shot thing.
        startMediaUploadJobService(app);

        app.getTasks().add(new IncomingMediaScanTask(this, app)).execute(params);
        // True means the work continues on the task, which calls jobFinished when done.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BradalinApp app = (BradalinApp) getApplication();
        // Schedules again on teardown too, so the content trigger stays armed even if the job ends
        // without reaching the scan; not once media upload is turned off, which cancelled it.
        if (app.prefs().isMediaUploadEnabled()) {
            startMediaUploadJobService(app);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the scheduler to reschedule if the system stops the job before jobFinished;
        // the running task itself is left alone.
        return true;
    }
}
