/*
 * Tests the file browser on the base class's /Documents folder: moving between folders and titles,
 * sorting, creating, renaming, deleting with undo, deleting a selection, bookmarking and swiping
 * rows. Each test acts through menu items, dialogs looked up by their fragment tag, and row views.
 * It then waits for the listed names, or checks the file's state in the fixture's service.
 */
package net.bradalin.android.app.browser;

import static net.bradalin.android.app.Fixture.clickRow;
import static net.bradalin.android.app.Fixture.dialog;
import static net.bradalin.android.app.Fixture.find;
import static net.bradalin.android.app.Fixture.rows;
import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.browser.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.app.browser.dialogs.RenameDialogFragment;
import net.bradalin.android.app.browser.dialogs.SortDialogFragment;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class FileBrowserTest extends BrowserTestBase {
    @Test
    public void devicesAndBookmarksOpenFoldersAndBackGoesUp() {
        // The root of My cloud lists only the Documents folder that setUp created.
        open("My cloud", "/");
        assertEquals(Arrays.asList("Documents"), names());
        assertEquals("My cloud", activity.getTitle().toString());

        clickRow(activity, "Documents");
        // The Archive folder comes first, then the files in name order.
        waitForNames(Arrays.asList("Archive", "big.bin", "notes.txt", "report.pdf"));
        assertEquals("Documents", activity.getTitle().toString());
        assertEquals("Bookmarked", activity.getActionBar().getSubtitle().toString());

        // The first back returns to the cloud root and the second to the main list, which has no
        // subtitle.
        activity.onBackPressed();
        waitForNames(Arrays.asList("Documents"));
        activity.onBackPressed();
        waitFor(() -> rows(activity.findViewById(android.R.id.content)).contains("Phone"));
        assertEquals("Bradalin", activity.getTitle().toString());
        assertNull(activity.getActionBar().getSubtitle());

        // Documents is also a row on the main list, and it opens straight into /Documents.
        open("Documents", "/Documents");
        assertEquals(4, names().size());
    }

    @Test
    public void sortingBySizeDescendingIsKeptForTheFolder() {
        open("Documents", "/Documents");
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        waitFor(() -> dialog(activity, SortDialogFragment.TAG) != null);
        AlertDialog sort = (AlertDialog) dialog(activity, SortDialogFragment.TAG).getDialog();
        // The Size label is found by its text, and the list of choices sits two parents above it.
        ListView choices = (ListView) find(sort.getWindow().getDecorView(), "Size").getParent().getParent();
        // Position 1 is clicked twice; the expected order below shows the second click gives
        // descending size: Archive, then big.bin 1000, report.pdf 300, notes.txt 10.
        choices.performItemClick(null, 1, 1);
        choices.performItemClick(null, 1, 1);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForNames(Arrays.asList("Archive", "big.bin", "report.pdf", "notes.txt"));

        // Leaving the folder and opening it again shows the chosen sort is still applied to this
        // folder.
        backToMainList();
        open("Documents", "/Documents");
        waitForNames(Arrays.asList("Archive", "big.bin", "report.pdf", "notes.txt"));
    }

    @Test
    public void newFolderAppearsAndAnEmptyNameCannotBeCreated() {
        open("Documents", "/Documents");
        shadowOf(activity).clickMenuItem(R.id.menu_create_folder);
        waitFor(() -> dialog(activity, CreateFolderDialogFragment.TAG) != null);
        AlertDialog create = (AlertDialog) dialog(activity, CreateFolderDialogFragment.TAG).getDialog();
        EditText name = create.findViewById(R.id.folder_name);

        // With an empty name the positive button is disabled, so nothing can be created.
        name.setText("");
        assertFalse(create.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Plans");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> names().contains("Plans"));
        // Checked in the service too, not only in the list.
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/Plans"));
    }

    @Test
    public void aNewFolderOnAReadOnlyMountFails() {
        // Made read-only before opening, so creating the folder runs against a mount that refuses
        // writes.
        fixture.service.setReadOnly(fixture.phone);
        open("Phone", "/");
        shadowOf(activity).clickMenuItem(R.id.menu_create_folder);
        waitFor(() -> dialog(activity, CreateFolderDialogFragment.TAG) != null);
        AlertDialog create = (AlertDialog) dialog(activity, CreateFolderDialogFragment.TAG).getDialog();
        ((EditText) create.findViewById(R.id.folder_name)).setText("Plans");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The failure is reported by a toast, and no folder appears on the phone.
        waitFor(() -> "The folder could not be created".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(fixture.service.exists(fixture.phone, "/Plans"));
    }

    @Test
    public void renameKeepsTheExtension() {
        open("Documents", "/Documents");
        // The rename action is found inside the row's view without sliding the row open first.
        row("report.pdf").findViewById(R.id.action_rename).performClick();
        waitFor(() -> dialog(activity, RenameDialogFragment.TAG) != null);
        AlertDialog rename = (AlertDialog) dialog(activity, RenameDialogFragment.TAG).getDialog();
        EditText name = rename.findViewById(R.id.rename_new_name);
        // The field shows the name without its extension; the expected result summary.pdf shows
        // the extension is added back.
        assertEquals("report", name.getText().toString());

        name.setText("summary");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> names().contains("summary.pdf"));
        assertFalse(names().contains("report.pdf"));
    }

    @Test
    public void deletedFileComesBackWithUndo() {
        open("Documents", "/Documents");
        row("notes.txt").findViewById(R.id.action_delete).performClick();
        // The file is gone from both the list and the service, while an Undo action is shown.
        waitFor(() -> !names().contains("notes.txt") && find(activity.findViewById(android.R.id.content), "Undo") != null);
        assertFalse(fixture.service.exists(fixture.cloud, "/Documents/notes.txt"));

        // Undo puts the file back in the service, not only in the list.
        find(activity.findViewById(android.R.id.content), "Undo").performClick();

        waitFor(() -> names().contains("notes.txt"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/notes.txt"));
    }

    @Test
    public void severalSelectedFilesAreDeletedByOneJob() {
        open("Documents", "/Documents");
        // A long click starts selection with notes.txt; a plain click then adds big.bin, while
        // report.pdf stays unselected.
        row("notes.txt").findViewById(R.id.content).performLongClick();
        row("big.bin").findViewById(R.id.content).performClick();
        assertTrue(browser().listSelection.isStarted());

        // One menu delete removes both selected files, and selection mode ends afterwards.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);

        waitFor(() -> !fixture.service.exists(fixture.cloud, "/Documents/notes.txt"));
        assertFalse(fixture.service.exists(fixture.cloud, "/Documents/big.bin"));
        assertTrue(fixture.service.exists(fixture.cloud, "/Documents/report.pdf"));
        assertFalse(browser().listSelection.isStarted());
    }

    @Test
    public void bookmarkingAFolderAddsItToTheMainListAndAgainRemovesIt() {
        open("Documents", "/Documents");
        clickRow(activity, "Archive");
        waitFor(() -> browser().current().here.path.equals("/Documents/Archive"));

        // Bookmarking sets a subtitle on the folder, and the folder then shows up as a row on the
        // main list.
        shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
        waitFor(() -> activity.getActionBar().getSubtitle() != null);
        backToMainList();
        assertTrue(rows(activity.findViewById(android.R.id.content)).contains("Archive"));

        // Opened again from its new main-list row; a second bookmark click clears the subtitle and
        // removes the row.
        open("Archive", "/Documents/Archive");
        shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
        waitFor(() -> activity.getActionBar().getSubtitle() == null);
        backToMainList();
        assertFalse(rows(activity.findViewById(android.R.id.content)).contains("Archive"));
    }

    @Test
    public void writableRowsSlideOpenUntilANewTouchAndReadOnlyRowsStayPut() {
        open("Documents", "/Documents");
        View report = slideOpen("report.pdf");
        View notes = row("notes.txt");

        // A 10 px drag on another row is a new touch, and it slides the open row back to zero.
        drag(browser().listView, 600, notes.getY() + notes.getHeight() / 2f, 590);
        assertEquals(0, report.findViewById(R.id.content).getTranslationX(), 0);

        // The file is added and the mount made read-only after Documents was listed; going back
        // and reopening Phone lists the new file.
        fixture.service.addFile(fixture.phone, "/photo.jpg", new byte[5]);
        fixture.service.setReadOnly(fixture.phone);
        backToMainList();
        open("Phone", "/");
        View photo = row("photo.jpg");
        // The same full 500 px swipe that opened a writable row leaves this read-only row in
        // place.
        drag(browser().listView, 600, photo.getY() + photo.getHeight() / 2f, 100);
        assertEquals(0, photo.findViewById(R.id.content).getTranslationX(), 0);
    }
}
