package net.bradalin.android.foundation.services;

import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.BrowserTestBase;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp", shadows = RecordingJobScheduler.class)
public class UploadTest extends BrowserTestBase {
    NotificationManager notifications;

    @Before
    public void documents() throws IOException {
        RecordingJobScheduler.work.clear();
        TestDocuments.root = Files.createTempDirectory("docs").toFile();
        write("photo.jpg", 20000);
        write("Trip/a.jpg", 10);
        write("Trip/day2/b.jpg", 20);
        ProviderInfo info = new ProviderInfo();
        info.authority = TestDocuments.AUTHORITY;
        Robolectric.buildContentProvider(TestDocuments.class).create(info);
        notifications = fixture.app.getSystemService(NotificationManager.class);
    }

    static void write(String path, int size) throws IOException {
        File f = new File(TestDocuments.root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    void runUploads() {
        UploadServiceRunner.run();
    }

    /** Picks a document or a tree in the picker that the menu item starts. */
    void pick(int menuItem, Uri uri) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    Notification result() {
        return shadowOf(notifications).getNotification(181);
    }

    @Test
    public void pickedDocumentIsUploadedUnderAFreeNameAndTheNotificationOpensItsFolder() throws Exception {
        fixture.service.addFile(fixture.cloud, "/Documents/photo.jpg", new byte[1]);
        open("Documents", "/Documents");

        pick(R.id.menu_upload, Uri.parse("content://test.docs/document/photo.jpg"));
        runUploads();

        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/photo (1).jpg"));
        waitFor(() -> names().contains("photo (1).jpg"));
        assertEquals("photo (1).jpg was uploaded", shadowOf(result()).getContentText().toString());
        assertNull(shadowOf(notifications).getNotification(2000));
        Intent open = shadowOf(result().contentIntent).getSavedIntent();
        assertEquals(fixture.cloud, open.getStringExtra(BrowserActivity.EXTRA_MOUNT));
        assertEquals("/Documents", open.getStringExtra(BrowserActivity.EXTRA_PATH));
    }

    @Test
    public void pickedFolderTreeIsUploadedWithItsFolders() {
        open("Documents", "/Documents");

        pick(R.id.menu_upload_folder, Uri.parse("content://test.docs/tree/Trip"));
        runUploads();

        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/Trip/a.jpg"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/Trip/day2/b.jpg"));
    }

    @Test
    public void cancelActionStopsTheTransferIntoTheFailureNotification() throws Exception {
        open("Documents", "/Documents");
        Uri uri = Uri.parse("content://test.docs/document/photo.jpg");
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        boolean[] closed = {false};
        InputStream cancelling = new java.io.ByteArrayInputStream(new byte[20000]) {
            @Override
            public void close() {
                closed[0] = true;
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                if (pos > 0 && shadowOf(notifications).getNotification(2000) != null) {
                    Notification progress = shadowOf(notifications).getNotification(2000);
                    Intent cancel = shadowOf(progress.actions[0].actionIntent).getSavedIntent();
                    Robolectric.buildService(CancellationService.class, cancel).create().get().onHandleIntent(cancel);
                    stopJob(service);
                }
                return super.read(b, off, len);
            }
        };
        shadowOf(fixture.app.getContentResolver()).registerInputStream(uri, cancelling);
        pick(R.id.menu_upload, uri);

        service.onHandleWork(RecordingJobScheduler.work.remove(0));

        assertFalse(fixture.service.exists(fixture.cloud, "/Documents/photo.jpg"));
        assertEquals("Upload failed", shadowOf(result()).getContentTitle().toString());
        assertNull(shadowOf(notifications).getNotification(2000));
        assertTrue(closed[0]);
    }

    /** What the platform does to the running work when its job is cancelled. */
    static void stopJob(UploadService service) {
        try {
            java.lang.reflect.Method stop = androidx.core.app.JobIntentService.class.getDeclaredMethod("doStopCurrentWork");
            stop.setAccessible(true);
            stop.invoke(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failedSignInPostsTheSignInNotificationWhoseTapSignsInAgain() {
        open("Documents", "/Documents");
        fixture.app.prefs().setAccessToken("expired");

        pick(R.id.menu_upload, Uri.parse("content://test.docs/document/photo.jpg"));
        runUploads();

        assertEquals("Upload failed", shadowOf(result()).getContentTitle().toString());
        Notification signIn = shadowOf(notifications).getNotification(182);
        Intent tap = shadowOf(signIn.contentIntent).getSavedIntent();
        Robolectric.buildActivity(BrowserActivity.class, tap).setup();
        waitFor(() -> !"expired".equals(fixture.app.prefs().getAccessToken()));
        assertNotEquals(null, fixture.app.prefs().getAccessToken());
    }
}
