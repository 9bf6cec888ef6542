package net.bradalin.android.app;

import static net.bradalin.android.app.Fixture.dialog;
import static net.bradalin.android.app.Fixture.start;
import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.SwitchPreference;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.dialogs.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.app.media.TestMediaStore;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.foundation.services.RecordingJobScheduler;
import net.bradalin.android.foundation.services.UploadServiceRunner;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp", shadows = RecordingJobScheduler.class)
public class MediaTest {
    static final int START = 1003, STOP = 1004, UPLOAD = 1005, BACKUP = 1006, WATCH = 42;

    Fixture fixture = new Fixture();
    BradalinApp app = fixture.app;
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    File dir;

    @Before
    public void setUp() throws IOException {
        RecordingJobScheduler.work.clear();
        TestMediaStore.media.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(TestMediaStore.class).create(info);
        dir = Files.createTempDirectory("dcim").toFile();
    }

    String photo(String kind, String name, long taken) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[100]);
        }
        TestMediaStore.media.add(new Object[]{kind, f.getPath(), taken});
        return f.getPath();
    }

    /** Runs a job that is scheduled, as the system would, and waits until it is finished. */
    JobService runJob(int id) throws Exception {
        return runJob(id, true);
    }

    JobService runJob(int id, boolean finishes) throws Exception {
        waitFor(() -> jobs.getPendingJob(id) != null);
        JobInfo job = jobs.getPendingJob(id);
        jobs.cancel(id);
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        if (finishes) {
            waitFor(() -> shadowOf(service).getIsJobFinished() || id == UPLOAD && app.getEarliestMediaUploadTimestamp() < 0);
        } else {
            Thread.sleep(300);
            waitFor(() -> true);
        }
        return service;
    }

    /** The first run's intro, its OK with upload on (Wi-Fi only as given). */
    BrowserActivity introWithUploadOn(boolean wifiOnly) {
        BrowserActivity activity = start();
        waitFor(() -> dialog(activity, MediaUploadIntroDialogFragment.TAG) != null
                && dialog(activity, MediaUploadIntroDialogFragment.TAG).getDialog().isShowing());
        AlertDialog intro = (AlertDialog) dialog(activity, MediaUploadIntroDialogFragment.TAG).getDialog();
        ((Switch) intro.findViewById(R.id.media_upload_enable)).setChecked(true);
        ((Switch) intro.findViewById(R.id.media_upload_wifi)).setChecked(wifiOnly);
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> jobs.getPendingJob(START) != null);
        return activity;
    }

    @Test
    public void newPhotosAreFoundQueuedAndUploadedAndLeaveTheQueue() throws Exception {
        introWithUploadOn(false);
        runJob(START);
        long now = System.currentTimeMillis();
        photo("images", "a.jpg", now + 1000);
        photo("images", "b.jpg", now + 2000);
        photo("images", "old.jpg", now - 100000);

        runJob(WATCH);
        runJob(UPLOAD);
        UploadServiceRunner.run();

        assertTrue(fixture.service.exists(fixture.cloud, "/Camera Uploads/a.jpg"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Camera Uploads/b.jpg"));
        assertFalse(fixture.service.exists(fixture.cloud, "/Camera Uploads/old.jpg"));
        waitFor(() -> app.getEarliestMediaUploadTimestamp() < 0);
    }

    @Test
    public void wifiOnlyOnAMeteredNetworkUploadsNothingAndKeepsTheQueue() throws Exception {
        introWithUploadOn(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.addMediaUpload(photo("images", "a.jpg", 1), MediaWatchService.CONSTRAINT_MEDIA_UPLOAD);
        app.startMediaUploaderTask();

        runJob(UPLOAD);

        assertTrue(RecordingJobScheduler.work.isEmpty());
        assertTrue(app.getEarliestMediaUploadTimestamp() >= 0);
    }

    @Test
    public void anEntryThatFailedTooOftenIsDropped() throws Exception {
        app.prefs().setMediaUploadEnabled(true);
        app.prefs().setMediaUploadWifiOnly(false);
        app.addMediaUpload(photo("images", "a.jpg", 1), MediaWatchService.CONSTRAINT_MEDIA_UPLOAD);
        app.db.getWritableDatabase().execSQL("UPDATE uploads SET attempts = 10");
        app.startMediaUploaderTask();

        runJob(UPLOAD);

        assertEquals(-1, app.getEarliestMediaUploadTimestamp());
        assertTrue(RecordingJobScheduler.work.isEmpty());
    }

    void toggle(SettingsActivity settings, String key) {
        SwitchPreference preference = (SwitchPreference) settings.findPreference(key);
        preference.setChecked(!preference.isChecked());
        waitFor(() -> true);
    }

    SettingsActivity openSettings() {
        app.prefs().setFirstTimer(false);
        BrowserActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void backupQueuesOldImagesThenVideosAndEndsDoneAndOff() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.prefs().setMediaUploadEnabled(true);
        String image = photo("images", "2019.jpg", 1000);
        String video = photo("video", "2020.mp4", 2000);

        toggle(openSettings(), Preferences.MEDIA_BACKUP_ENABLED);
        runJob(BACKUP);

        assertEquals(image, app.getNextMediaUpload().srcPath);
        assertEquals(video, app.getNextMediaUpload().srcPath);
        assertEquals("done", app.prefs().getMediaBackupStage());
        assertFalse(app.prefs().isMediaBackupEnabled());
        assertNotNull(jobs.getPendingJob(UPLOAD));
    }

    @Test
    public void backupWithoutThePermissionsQueuesNothing() throws Exception {
        app.prefs().setMediaUploadEnabled(true);
        photo("images", "2019.jpg", 1000);

        toggle(openSettings(), Preferences.MEDIA_BACKUP_ENABLED);
        JobService backup = runJob(BACKUP, false);

        assertNull(app.getNextMediaUpload());
        assertTrue(app.prefs().isMediaBackupEnabled());
        assertFalse(shadowOf(backup).getIsJobFinished());
    }

    @Test
    public void introStartsTheWatchAndSettingsStopIt() throws Exception {
        introWithUploadOn(false);
        runJob(START);
        assertNotNull(jobs.getPendingJob(WATCH));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new android.content.Intent(app, SettingsActivity.class)
                        .putExtra(SettingsActivity.class.getName() + ".EXTRA_MOUNTS", new net.bradalin.api.rest.v2.data.Mounts()))
                .setup().get();
        toggle(settings, Preferences.MEDIA_UPLOAD_ENABLED);
        runJob(STOP);

        assertNull(jobs.getPendingJob(WATCH));
    }

    @Test
    public void watermarkOnlyMovesForward() {
        app.prefs().setMediaAutouploadLast(5000);
        long mark = app.prefs().getMediaAutouploadLast();
        app.prefs().setMediaAutouploadLast(mark - 1);
        assertEquals(mark, app.prefs().getMediaAutouploadLast());
        app.prefs().setMediaAutouploadLast(mark + 1);
        assertEquals(mark + 1, app.prefs().getMediaAutouploadLast());
    }

    @Test
    public void uploadJobWaitsForWifiOrElseHasADeadline() {
        app.prefs().setMediaUploadWifiOnly(true);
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
        app.addMediaUpload("/a", null);

        assertEquals("/a", app.getNextMediaUpload().srcPath);
        app.attemptUploadEntry(1);
        assertEquals("/b", app.getNextMediaUpload().srcPath);
        assertNull(app.getNextMediaUpload());
        assertEquals("/b", app.getNextMediaUpload().srcPath);
    }
}
