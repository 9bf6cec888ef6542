/*
 * Robolectric tests of media upload and backup, driven through the first-run intro, the settings
 * screen and scheduled jobs of the fixture's app and service. Jobs are run by hand: runJob takes a
 * pending job, cancels it and starts its service as the system would. Upload work handed out is
 * held in RecordingJobScheduler.work, and UploadServiceRunner.run() carries it out against the
 * service. Media rows come from TestMediaStore, and setUp resets the static state of both classes
 * before every test.
 */
package net.bradalin.android.app;

import static net.bradalin.android.app.Fixture.dialog;
import static net.bradalin.android.app.Fixture.start;
import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.SwitchPreference;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.dialogs.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.app.media.TestMediaStore;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.foundation.services.RecordingJobScheduler;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.services.UploadServiceRunner;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp", shadows = RecordingJobScheduler.class)
public class MediaTest {
    /**
     * Ids the app schedules its jobs under; runJob and getPendingJob look jobs up by them, so they
     * must match the app's ids.
     */
    static final int START = 1003, STOP = 1004, UPLOAD = 1005, BACKUP = 1006, WATCH = 42;

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh Fixture and app.
     */
    Fixture fixture = new Fixture();
    BradalinApp app = fixture.app;
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    File dir;

    @Before
    public void setUp() throws IOException {
        // These lists and the readable count are static and outlive a test, so they are reset
        // here.
        RecordingJobScheduler.work.clear();
        TestMediaStore.media.clear();
        // MAX_VALUE lets the media store give every row;
        // aBackupInterruptedPartwayResumesAfterTheOldestQueued lowers it to 1 to break a backup
        // off.
        TestMediaStore.readable = Integer.MAX_VALUE;
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // Registers TestMediaStore under the "media" authority, where the app's media queries go.
        Robolectric.buildContentProvider(TestMediaStore.class).create(info);
        dir = Files.createTempDirectory("dcim").toFile();
    }

    /**
     * Writes a file whose bytes are its own name, so uploaded data can be compared byte for byte,
     * adds the row {kind, path, taken} to the media store and returns the path.
     */
    String photo(String kind, String name, long taken) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        TestMediaStore.media.add(new Object[]{kind, f.getPath(), taken});
        return f.getPath();
    }

    /** Runs a job that is scheduled, as the system would, and waits until it is finished. */
    JobService runJob(int id) throws Exception {
        return runJob(id, true);
    }

    JobService runJob(int id, boolean finishes) throws Exception {
        // Waits, for at most 10 seconds, until the job is pending.
        waitFor(() -> jobs.getPendingJob(id) != null);
        JobInfo job = jobs.getPendingJob(id);
        // Cancelling takes the job off the pending list, so a later wait for this id sees only a
        // job the app schedules again, as uploads on a metered network do.
        jobs.cancel(id);
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        if (finishes) {
            // An upload job also counts as done when the earliest queued timestamp is negative,
            // which these tests take as an empty queue.
            waitFor(() -> shadowOf(service).getIsJobFinished() || id == UPLOAD && app.getEarliestMediaUploadTimestamp() < 0);
        } else {
            // For a job that keeps running: its background work gets 300 ms, then the main looper
            // is drained once.
            Thread.sleep(300);
            waitFor(() -> true);
        }
        return service;
    }

    /** The first run's intro, its OK with upload on (Wi-Fi only and backup as given). */
    BrowserActivity introWithUploadOn(boolean wifiOnly, boolean backup) {
        BrowserActivity activity = start();
        // Both checks are needed: the fragment may exist before its dialog is showing.
        waitFor(() -> dialog(activity, MediaUploadIntroDialogFragment.TAG) != null
                && dialog(activity, MediaUploadIntroDialogFragment.TAG).getDialog().isShowing());
        AlertDialog intro = (AlertDialog) dialog(activity, MediaUploadIntroDialogFragment.TAG).getDialog();
        ((Switch) intro.findViewById(R.id.media_upload_enable)).setChecked(true);
        ((Switch) intro.findViewById(R.id.media_upload_wifi)).setChecked(wifiOnly);
        ((Switch) intro.findViewById(R.id.media_upload_backup)).setChecked(backup);
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK with upload on schedules the START job; waiting for it means the intro's choice has
        // been applied.
        waitFor(() -> jobs.getPendingJob(START) != null);
        return activity;
    }

    @Test
    public void newPhotosAreFoundQueuedAndUploadedAndLeaveTheQueue() throws Exception {
        introWithUploadOn(false, false);
        runJob(START);
        long now = System.currentTimeMillis();
        // a and b are taken after the watch starts and must be found; old.jpg, taken 100 seconds
        // earlier, must not be.
        photo("images", "a.jpg", now + 1000);
        photo("images", "b.jpg", now + 2000);
        photo("images", "old.jpg", now - 100000);

        runJob(WATCH);
        runJob(UPLOAD);
        UploadServiceRunner.run();

        assertTrue(fixture.service.exists(fixture.cloud, "/Camera Uploads/a.jpg"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Camera Uploads/b.jpg"));
        assertFalse(fixture.service.exists(fixture.cloud, "/Camera Uploads/old.jpg"));
        // Every uploaded entry has left the queue once the earliest timestamp goes negative.
        waitFor(() -> app.getEarliestMediaUploadTimestamp() < 0);
    }

    @Test
    public void wifiOnlyOnAMeteredNetworkUploadsNothingAndKeepsTheQueue() throws Exception {
        introWithUploadOn(true, false);
        network(ConnectivityManager.TYPE_MOBILE);
        // Queues the photo directly and starts the uploader, without the watch.
        app.addMediaUpload(photo("images", "a.jpg", 1), MediaWatchService.CONSTRAINT_MEDIA_UPLOAD);
        app.startMediaUploaderTask();

        runJob(UPLOAD);

        // On a mobile network with Wi-Fi only, the upload job hands out no work and the entry
        // stays queued.
        assertTrue(RecordingJobScheduler.work.isEmpty());
        assertTrue(app.getEarliestMediaUploadTimestamp() >= 0);
    }

    @Test
    public void anEntryThatFailedTooOftenIsDroppedAndThoseBehindItGo() throws Exception {
        app.prefs().setFirstTimer(false);
        start();
        app.prefs().setMediaUploadEnabled(true);
        app.prefs().setMediaUploadWifiOnly(false);
        app.addMediaUpload(photo("images", "a.jpg", 1), MediaWatchService.CONSTRAINT_MEDIA_UPLOAD);
        // Runs before b is queued, so only a's row gets 10 attempts; b starts with none.
        app.db.getWritableDatabase().execSQL("UPDATE uploads SET attempts = 10");
        String b = photo("images", "b.jpg", 2);
        app.addMediaUpload(b, MediaWatchService.CONSTRAINT_MEDIA_UPLOAD);
        app.startMediaUploaderTask();

        assertTrue(shadowOf(runJob(UPLOAD)).getIsJobFinished());
        assertEquals(1, RecordingJobScheduler.work.size());
        // Exactly one upload goes, and it is b's: a was dropped without blocking the entry behind
        // it.
        assertEquals(b, RecordingJobScheduler.work.get(0).getStringExtra(UploadService.ARG_SOURCE_PATH));
        UploadServiceRunner.run();
        assertFalse(fixture.service.exists(fixture.cloud, "/Camera Uploads/a.jpg"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Camera Uploads/b.jpg"));
    }

    void toggle(SettingsActivity settings, String key) {
        SwitchPreference preference = (SwitchPreference) settings.findPreference(key);
        // Flipping the preference fires its listeners; draining the looper lets what they post
        // run.
        preference.setChecked(!preference.isChecked());
        waitFor(() -> true);
    }

    SettingsActivity openSettings() {
        // With first-timer off the intro dialog doesn't come up over the browser.
        app.prefs().setFirstTimer(false);
        BrowserActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Settings are built from the intent that the menu item started.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    void network(int type) {
        // Makes a connected network of this type the active one, as the Wi-Fi only checks read it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The system's part: the activity's request for backup's permissions answered so. */
    void answerBackupPermissions(Activity activity, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Backup must ask for exactly these two permissions, in this order.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(request.requestedPermissions));
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting in the app as well keeps later permission checks in step with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // Delivers the same answer for both permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
    }

    @Test
    public void backupUploadsAllImagesThenVideosOnWifi() throws Exception {
        app.prefs().setMediaUploadEnabled(true);
        app.prefs().setMediaUploadWifiOnly(true);
        network(ConnectivityManager.TYPE_MOBILE);
        String image = photo("images", "2019.jpg", 1000);
        String video = photo("video", "2020.mp4", 2000);

        SettingsActivity settings = openSettings();
        toggle(settings, Preferences.MEDIA_BACKUP_ENABLED);
        answerBackupPermissions(settings, PackageManager.PERMISSION_GRANTED);
        runJob(BACKUP);
        // The backup job ends with the stage "done" and backup switched off.
        assertEquals("done", app.prefs().getMediaBackupStage());
        assertFalse(app.prefs().isMediaBackupEnabled());
        runJob(UPLOAD);
        // On mobile with Wi-Fi only, the upload hands out nothing and the job is scheduled again,
        // waiting for an unmetered network.
        assertTrue(RecordingJobScheduler.work.isEmpty());
        waitFor(() -> jobs.getPendingJob(UPLOAD) != null);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(UPLOAD).getNetworkType());

        network(ConnectivityManager.TYPE_WIFI);
        runJob(UPLOAD);
        // Images go before videos: the image is handed out first, then the video.
        assertEquals(image, RecordingJobScheduler.work.get(0).getStringExtra(UploadService.ARG_SOURCE_PATH));
        assertEquals(video, RecordingJobScheduler.work.get(1).getStringExtra(UploadService.ARG_SOURCE_PATH));
        UploadServiceRunner.run();
        String dest = app.prefs().getMediaUploadPath();
        // The service's trees map a mount to its files by path; each uploaded file must hold the
        // local file's bytes under the upload folder.
        assertArrayEquals(Files.readAllBytes(new File(image).toPath()), fixture.service.trees.get(app.prefs().getMediaUploadMount()).get(dest + "/2019.jpg").data);
        assertArrayEquals(Files.readAllBytes(new File(video).toPath()), fixture.service.trees.get(app.prefs().getMediaUploadMount()).get(dest + "/2020.mp4").data);
        waitFor(() -> app.getEarliestMediaUploadTimestamp() < 0);
    }

    @Test
    public void backupResumedAfterAnInterruptedImageStageStillQueuesOlderVideos() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.prefs().setMediaBackupEnabled(true);
        app.prefs().setMediaBackupStage("image");
        // Resumes the image stage with its mark at 1500: the image taken at 2000 is still new, and
        // the video, taken at 1000, must be queued though it is older than the mark.
        app.prefs().setMediaBackupLast(1500);
        String image = photo("images", "2021.jpg", 2000);
        String video = photo("video", "2019.mp4", 1000);

        MediaWatchService.startBackup(app);
        runJob(BACKUP);

        assertEquals(image, app.getNextMediaUpload().srcPath);
        assertEquals(video, app.getNextMediaUpload().srcPath);
    }

    @Test
    public void aBackupInterruptedPartwayResumesAfterTheOldestQueued() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.prefs().setMediaBackupEnabled(true);
        app.prefs().setMediaBackupStage("image");
        String newer = photo("images", "2021.jpg", 2000);
        String older = photo("images", "2019.jpg", 1000);
        // With one row readable the first run breaks off; the second, with all rows readable, must
        // queue the other photo, and the queue gives the older first.
        TestMediaStore.readable = 1;

        MediaWatchService.startBackup(app);
        runJob(BACKUP);
        TestMediaStore.readable = Integer.MAX_VALUE;
        MediaWatchService.startBackup(app);
        runJob(BACKUP);

        assertEquals(older, app.getNextMediaUpload().srcPath);
        assertEquals(newer, app.getNextMediaUpload().srcPath);
    }

    @Test
    public void aBackupJobEndsWhenBackupIsOffOrLacksItsPermissions() throws Exception {
        MediaWatchService.startBackup(app);
        runJob(BACKUP);

        app.prefs().setMediaBackupEnabled(true);
        MediaWatchService.startBackup(app);
        runJob(BACKUP);
    }

    @Test
    public void backupWithItsPermissionsDeniedDoesNotStart() throws Exception {
        photo("images", "2019.jpg", 1000);

        // The intro's backup switch asks for the permissions; denying them must leave no backup
        // job and nothing queued.
        answerBackupPermissions(introWithUploadOn(false, true), PackageManager.PERMISSION_DENIED);

        assertNull(jobs.getPendingJob(BACKUP));
        assertNull(app.getNextMediaUpload());
    }

    @Test
    public void introStartsTheWatchAndSettingsStopIt() throws Exception {
        introWithUploadOn(false, false);
        runJob(START);
        assertNotNull(jobs.getPendingJob(WATCH));
        JobService watch = runJob(WATCH);

        // Settings are built directly, with an empty Mounts in the extra the activity reads.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new android.content.Intent(app, SettingsActivity.class)
                        .putExtra(SettingsActivity.class.getName() + ".EXTRA_MOUNTS", new net.bradalin.api.rest.v2.data.Mounts()))
                .setup().get();
        toggle(settings, Preferences.MEDIA_UPLOAD_ENABLED);
        runJob(STOP);
        // After STOP has run, the watch service is destroyed, and no WATCH job may be left
        // pending.
        watch.onDestroy();

        assertNull(jobs.getPendingJob(WATCH));
    }

    @Test
    public void watermarkOnlyMovesForward() {
        app.prefs().setMediaAutouploadLast(5000);
        long mark = app.prefs().getMediaAutouploadLast();
        // Setting a lower mark is ignored; only a higher one is kept.
        app.prefs().setMediaAutouploadLast(mark - 1);
        assertEquals(mark, app.prefs().getMediaAutouploadLast());
        app.prefs().setMediaAutouploadLast(mark + 1);
        assertEquals(mark + 1, app.prefs().getMediaAutouploadLast());
    }

    @Test
    public void uploadJobWaitsForWifiOrElseHasADeadline() {
        app.prefs().setMediaUploadWifiOnly(true);
        // With Wi-Fi only, the upload job waits for an unmetered network with no deadline;
        // otherwise it gets a deadline. Scheduling again under the same id replaces the pending
        // job.
        MediaWatchService.startUpload(app);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(UPLOAD).getNetworkType());
        assertFalse(jobs.getPendingJob(UPLOAD).hasLateConstraint());

        app.prefs().setMediaUploadWifiOnly(false);
        MediaWatchService.startUpload(app);
        assertTrue(jobs.getPendingJob(UPLOAD).hasLateConstraint());
    }

    @Test
    public void queueGivesDueEntriesInOrderOncePerRun() {
        app.addMediaUpload("/a", null);
        app.addMediaUpload("/b", null);
        // A second "/a" adds no entry: after "/a" and "/b" the run is over and gives null.
        app.addMediaUpload("/a", null);

        assertEquals("/a", app.getNextMediaUpload().srcPath);
        app.attemptUploadEntry(1);
        assertEquals("/b", app.getNextMediaUpload().srcPath);
        assertNull(app.getNextMediaUpload());
        // The next call starts a new run; "/a", just recorded as attempted through
        // attemptUploadEntry(1), no longer comes first, and "/b" does.
        assertEquals("/b", app.getNextMediaUpload().srcPath);
    }
}
