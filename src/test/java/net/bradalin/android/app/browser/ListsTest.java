/*
 * Robolectric tests that open the browser's special lists (search results, recent files, links,
 * jobs and shares) and check the row names they show. Each test first puts data in place through
 * fixture.service or the API, then opens the list. List contents arrive asynchronously, so every
 * check waits for the rows instead of reading them at once. Where a row leads to a folder, the
 * test clicks it and waits until the browser's current location is that folder.
 */
package net.bradalin.android.app.browser;

import static net.bradalin.android.app.Fixture.clickRow;
import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.bradalin.api.BradalinApi;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class ListsTest extends BrowserTestBase {

    /**
     * A client signed in with the app's own server and access token, so links and shares made here
     * belong to the same user the activity shows.
     */
    BradalinApi api() {
        return new BradalinApi(fixture.app.getServer(), fixture.app.getAccessToken());
    }

    @Test
    public void searchListsMatchingNamesOfAllMountsAndAFolderOpens() throws Exception {
        // A file on the phone mount and a folder both contain "report". Together with "report.pdf"
        // from the fixture's data, they give one result list drawn from more than one mount.
        fixture.service.addFile(fixture.phone, "/Old report.txt", new byte[1]);
        fixture.service.addFolder(fixture.phone, "/Reports");
        // The system sends ACTION_SEARCH to an activity only when its manifest points at a
        // searchable config, so that wiring is checked before the intent is faked.
        ActivityInfo info = fixture.app.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"));

        // What the system sends when the search view (searchable: this activity) submits a query.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "report"));

        waitForNames(Arrays.asList("Reports", "Old report.txt", "report.pdf"));
        clickRow(activity, "Reports");
        // Clicking a folder result opens that folder itself, not its parent.
        waitFor(() -> browser().current().here != null && browser().current().here.path.equals("/Reports"));
    }

    @Test
    public void recentListsTheNewestFileFirstAndOpensItsFolder() throws Exception {
        // Sleeping a few milliseconds makes new.jpg's time strictly later than the files already
        // in the fixture, so it must sort first.
        Thread.sleep(5);
        fixture.service.addFile(fixture.phone, "/new.jpg", new byte[1]);

        clickRow(activity, "Recent files");
        waitFor(() -> !names().isEmpty());
        assertEquals("new.jpg", names().get(0));

        clickRow(activity, "new.jpg");
        // Opening a recent file shows its folder. For "/new.jpg" that is the root of the phone
        // mount, whose name is "Phone".
        waitFor(() -> browser().current().here != null && browser().current().here.name.equals("Phone"));
    }

    @Test
    public void linksListTheLinkAddresses() throws Exception {
        // The address the server returns for the new link is the text the Links row must show.
        String url = api().mounts().mount(fixture.cloud).links().create("/Documents/report.pdf").url;

        clickRow(activity, "Links");

        // A link row reads the file name, a colon and a space, then the address.
        waitForNames(Arrays.asList("report.pdf: " + url));
    }

    @Test
    public void jobsListTheJobsWithTheirMountAndState() {
        open("Documents", "/Documents");
        // A long click starts selection with notes.txt and the plain click adds big.bin, so one
        // delete covers both files.
        row("notes.txt").findViewById(R.id.content).performLongClick();
        row("big.bin").findViewById(R.id.content).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // Waiting for big.bin to be gone lets the job reach its final state before the Jobs list
        // is read.
        waitFor(() -> !fixture.service.exists(fixture.cloud, "/Documents/big.bin"));
        backToMainList();

        clickRow(activity, "Jobs");

        waitFor(() -> names().size() == 1);
        // Either file name may label the job, "(2)" is the item count and "My cloud" the mount, so
        // the regex accepts both names.
        assertTrue(names().get(0).matches("remove (notes.txt|big.bin) \\(2\\) in My cloud: done"));
    }

    @Test
    public void sharedListsTheSharesAndOneOpens() throws Exception {
        // Sharing /Documents/Archive makes a share that the Shared list shows under the folder's
        // last name.
        api().mounts().create(fixture.cloud, "/Documents/Archive");

        clickRow(activity, "Shared");
        waitForNames(Arrays.asList("Archive"));

        clickRow(activity, "Archive");
        waitFor(() -> browser().current().here != null && browser().current().here.path.equals("/Documents/Archive"));
    }
}
