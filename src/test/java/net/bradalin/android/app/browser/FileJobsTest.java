/*
 * Tests copy, move, keeping files offline, sync and recovering deleted files. Copy and move open a
 * second BrowserActivity as a folder picker, using the intent the browser started for a result.
 * The picker is taken to /Documents/Archive, and its result is fed back to the first activity. The
 * offline tests select files, turn on offline keeping, and then do the system's part of a sync:
 * they bind the declared sync service, call startSync through its binder and read the local copies
 * under the files directory. The deleted-file test recovers files from the Deleted files list, one
 * by a row action and the rest by the menu.
 */
package net.bradalin.android.app.browser;

import static net.bradalin.android.app.Fixture.clickRow;
import static net.bradalin.android.app.Fixture.dialog;
import static net.bradalin.android.app.Fixture.rows;
import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Process;

import java.io.File;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.browser.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.saf.OfflineSyncService;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class FileJobsTest extends BrowserTestBase {

    /**
     * Each long click adds a row to the selection, and the first one also starts selection mode.
     */
    void select(String... names) {
        for (String name : names) {
            row(name).findViewById(R.id.content).performLongClick();
        }
    }

    /** Picks /Documents/Archive in the browser started to pick a folder, and hands the result back. */
    void pickArchive() {
        // The request the browser started for a result; the same intent is passed back with the
        // result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        BrowserActivity picker = Robolectric.buildActivity(BrowserActivity.class, request).setup().get();
        waitFor(() -> screen(picker).contains("My cloud"));
        // The picker's main list has no Offline files entry.
        assertFalse(screen(picker).contains("Offline files"));
        clickRow(picker, "My cloud");
        waitFor(() -> screen(picker).contains("Documents"));
        clickRow(picker, "Documents");
        waitFor(() -> screen(picker).contains("Archive"));
        // Files are not listed in the picker, only folders.
        assertFalse(screen(picker).contains("report.pdf"));
        clickRow(picker, "Archive");
        waitFor(() -> ((FileBrowserFragment) picker.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .current().here.path.equals("/Documents/Archive"));
        // Choosing finishes the picker, and its result points at the current folder.
        shadowOf(picker).clickMenuItem(R.id.menu_choose);

        assertTrue(picker.isFinishing());
        // Hands the picker's result code and intent to the first activity, as the system would
        // when the picker ends.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static List<String> screen(Activity a) {
        return rows(a.findViewById(android.R.id.content));
    }

    @Test
    public void copyToAPickedFolderAndAClashRenamedKeepsBoth() {
        open("Documents", "/Documents");
        select("report.pdf", "notes.txt");
        shadowOf(activity).clickMenuItem(R.id.menu_copy);
        pickArchive();
        waitFor(() -> fixture.service.exists(fixture.cloud, "/Documents/Archive/report.pdf"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/Archive/notes.txt"));
        // It was a copy, so the original stays where it was.
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/report.pdf"));

        // Copying report.pdf again clashes with the first copy; choosing rename keeps both and
        // names the new one with " (1)" before the extension.
        select("report.pdf");
        shadowOf(activity).clickMenuItem(R.id.menu_copy);
        pickArchive();
        waitFor(() -> dialog(activity, ConflictDialogFragment.TAG) != null);
        dialog(activity, ConflictDialogFragment.TAG).getDialog().findViewById(R.id.conflict_rename).performClick();

        waitFor(() -> fixture.service.exists(fixture.cloud, "/Documents/Archive/report (1).pdf"));
    }

    @Test
    public void aFolderMovedIntoItselfFailsAndKeepsItsFiles() {
        // Archive is given a file so the test can check that the failed move left its contents
        // alone.
        fixture.service.addFile(fixture.cloud, "/Documents/Archive/old.txt", new byte[3]);
        open("Documents", "/Documents");
        select("Archive");
        shadowOf(activity).clickMenuItem(R.id.menu_move);
        // Archive is both the item being moved and the destination.
        pickArchive();

        waitFor(() -> "The files could not be moved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/Archive/old.txt"));
    }

    @Test
    public void moveWithAClashSkippedMovesTheOthers() {
        // Only notes.txt clashes; skipping it leaves notes.txt in Documents while report.pdf still
        // moves.
        fixture.service.addFile(fixture.cloud, "/Documents/Archive/notes.txt", new byte[1]);
        open("Documents", "/Documents");
        select("report.pdf", "notes.txt");
        shadowOf(activity).clickMenuItem(R.id.menu_move);
        pickArchive();
        waitFor(() -> dialog(activity, ConflictDialogFragment.TAG) != null);
        dialog(activity, ConflictDialogFragment.TAG).getDialog().findViewById(R.id.conflict_skip).performClick();

        waitFor(() -> fixture.service.exists(fixture.cloud, "/Documents/Archive/report.pdf"));
        assertFalse(fixture.service.exists(fixture.cloud, "/Documents/report.pdf"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/notes.txt"));
    }

    /** The system's part of the requested sync: it binds the declared sync service and starts the sync through its binder. */
    void runRequestedSync() throws Exception {
        String authority = fixture.app.getString(R.string.net_bradalin_app_config_saf_authority);
        // Robolectric records sync requests for each account and authority; at least one must
        // exist, and its extras are handed on to the sync.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(fixture.app.getAccount(), authority);
        assertTrue(status.syncRequests > 0);
        // Resolves the service declared for the SyncAdapter action in the app's package and checks
        // that it is OfflineSyncService.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(fixture.app.getPackageName());
        ServiceInfo declared = fixture.app.getPackageManager().resolveService(bind, 0).serviceInfo;
        assertEquals(OfflineSyncService.class.getName(), declared.name);
        IBinder binder = Robolectric.buildService(OfflineSyncService.class, bind).create().get().onBind(bind);
        CompletableFuture<SyncResult> finished = new CompletableFuture<>();
        // The calling uid is set to the system's, so the binder call below looks as if it came
        // from the system process.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The result arrives through onFinished, which completes the future; heartbeats are
        // ignored.
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.complete(result);
            }
        }, authority, fixture.app.getAccount(), status.syncExtras);
        // Waits at most 20 seconds, and a timeout throws; on a sync error the failure message is
        // the result's text.
        SyncResult result = finished.get(20, TimeUnit.SECONDS);
        assertFalse(result.toString(), result.hasError());
    }

    static byte[] local(String path) throws Exception {
        return java.nio.file.Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), path).toPath());
    }

    void markOffline(String... names) {
        open("Documents", "/Documents");
        select(names);
        shadowOf(activity).clickMenuItem(R.id.menu_offline);
        // Waiting for the offline-used flag makes sure the menu request was handled before any
        // sync runs.
        waitFor(() -> fixture.app.prefs().getOfflineUsed());
    }

    @Test
    public void keptOfflineFilesGetLocalCopiesAndDeletingOneDropsItsCopy() throws Exception {
        // One non-zero byte means the local copy must match the real content, not just 300 zero
        // bytes.
        byte[] report = new byte[300];
        report[7] = 42;
        fixture.service.addFile(fixture.cloud, "/Documents/report.pdf", report);
        fixture.service.addFile(fixture.cloud, "/Documents/Archive/old.txt", "old".getBytes());
        fixture.service.addFile(fixture.cloud, "/Documents/Archive/older.txt", "older".getBytes());
        // Archive is marked as a folder, and the test expects both of its files to get local
        // copies.
        markOffline("report.pdf", "Archive");
        String authority = fixture.app.getString(R.string.net_bradalin_app_config_saf_authority);
        // Keeping files offline is expected to turn on automatic sync for the app's account and
        // this authority.
        assertTrue(ContentResolver.getSyncAutomatically(fixture.app.getAccount(), authority));
        runRequestedSync();
        // Local copies follow the cloud path under offline/<cloud> in the app's files directory.
        String dir = "offline/" + fixture.cloud + "/Documents/";
        assertArrayEquals(report, local(dir + "report.pdf"));
        assertArrayEquals("old".getBytes(), local(dir + "Archive/old.txt"));
        assertArrayEquals("older".getBytes(), local(dir + "Archive/older.txt"));

        backToMainList();
        clickRow(activity, "Offline files");
        waitForNames(Arrays.asList("old.txt", "older.txt", "report.pdf"));
        // Deleting a file from the Offline files list also removes its local copy.
        slideOpen("report.pdf").findViewById(R.id.action_delete).performClick();

        waitForNames(Arrays.asList("old.txt", "older.txt"));
        assertFalse(new File(fixture.app.getFilesDir(), dir + "report.pdf").exists());
    }

    @Test
    public void syncDownloadsChangedFilesKeepsUnchangedAndDropsDeleted() throws Exception {
        markOffline("report.pdf", "notes.txt", "big.bin");
        runRequestedSync();
        String dir = "offline/" + fixture.cloud + "/Documents/";
        // The local copy gets new content but keeps its old modification time, so a sync that
        // compares times sees it as unchanged; the kept content shows it was not downloaded again.
        File notes = new File(fixture.app.getFilesDir(), dir + "notes.txt");
        long mtime = notes.lastModified();
        java.nio.file.Files.write(notes.toPath(), "kept copy!".getBytes());
        notes.setLastModified(mtime);
        // report.pdf gets new content in the service and big.bin is deleted, so the second sync
        // must download one file and drop the other.
        fixture.service.addFile(fixture.cloud, "/Documents/report.pdf", "changed".getBytes());
        fixture.service.delete(fixture.cloud, "/Documents/big.bin");

        runRequestedSync();
        assertArrayEquals("changed".getBytes(), local(dir + "report.pdf"));
        assertArrayEquals("kept copy!".getBytes(), local(dir + "notes.txt"));
        assertFalse(new File(fixture.app.getFilesDir(), dir + "big.bin").exists());
        backToMainList();
        clickRow(activity, "Offline files");
        waitForNames(Arrays.asList("notes.txt", "report.pdf"));
    }

    @Test
    public void deletedFilesAreListedAndRecoveredOneOrSeveral() throws Exception {
        // All three files are deleted so they are listed under Deleted files.
        fixture.service.delete(fixture.cloud, "/Documents/notes.txt");
        fixture.service.delete(fixture.cloud, "/Documents/big.bin");
        fixture.service.delete(fixture.cloud, "/Documents/report.pdf");

        clickRow(activity, "Deleted files");
        waitForNames(Arrays.asList("big.bin", "notes.txt", "report.pdf"));
        // One file is recovered with the row's action after the row is slid open.
        slideOpen("notes.txt").findViewById(R.id.action_recover).performClick();
        waitForNames(Arrays.asList("big.bin", "report.pdf"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/notes.txt"));

        // The other two are recovered together from the menu, which leaves the list empty.
        select("big.bin", "report.pdf");
        shadowOf(activity).clickMenuItem(R.id.menu_recover);
        waitForNames(Arrays.asList());
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/big.bin"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/report.pdf"));
    }
}
