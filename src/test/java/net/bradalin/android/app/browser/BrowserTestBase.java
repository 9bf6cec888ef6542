package net.bradalin.android.app.browser;

import static net.bradalin.android.app.Fixture.clickRow;
import static net.bradalin.android.app.Fixture.find;
import static net.bradalin.android.app.Fixture.rows;
import static net.bradalin.android.app.Fixture.start;
import static net.bradalin.android.app.Fixture.waitFor;

import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;

import net.bradalin.android.app.Fixture;
import net.bradalin.android.app.browser.files.FileBrowserFragment;

/** A user's folder with files, the app started on the main list, and ways to go about the browser. */
public abstract class BrowserTestBase {
    protected Fixture fixture = new Fixture();
    protected BrowserActivity activity;

    @Before
    public void setUp() {
        fixture.service.addFile(fixture.cloud, "/Documents/report.pdf", new byte[300]);
        fixture.service.addFile(fixture.cloud, "/Documents/notes.txt", new byte[10]);
        fixture.service.addFile(fixture.cloud, "/Documents/big.bin", new byte[1000]);
        fixture.service.addFolder(fixture.cloud, "/Documents/Archive");
        fixture.app.prefs().setFirstTimer(false);
        activity = start();
    }

    protected FileBrowserFragment browser() {
        return (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens a row of the main list and waits for the folder. */
    protected FileBrowserFragment open(String row, String path) {
        clickRow(activity, row);
        waitFor(() -> browser().current().here != null && browser().current().here.path.equals(path));
        return browser();
    }

    protected List<String> names() {
        return browser().current().files.stream().map(f -> f.name).collect(Collectors.toList());
    }

    protected View row(String name) {
        return (View) find(browser().listView, name).getParent().getParent();
    }

    /** Back, up the folders, to the main list. */
    protected void backToMainList() {
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.onBackPressed();
            waitFor(() -> true);
        }
        waitFor(() -> rows(activity.findViewById(android.R.id.content)).contains("Phone"));
    }

    protected void waitForNames(List<String> names) {
        waitFor(() -> names().equals(names));
    }
}
