/*
 * Sets up the folder that browser tests share: three files of 300, 10 and 1000 bytes and an
 * Archive folder under /Documents on the fixture's cloud. It then clears the first-timer flag and
 * starts the app on the main list. The helpers find the file browser fragment in the content
 * frame, open rows and wait for a path, read the listed names, find a row's view and simulate
 * swipes; each helper waits on the UI through Fixture.waitFor.
 */
package net.bradalin.android.app.browser;

import static net.bradalin.android.app.Fixture.clickRow;
import static net.bradalin.android.app.Fixture.find;
import static net.bradalin.android.app.Fixture.rows;
import static net.bradalin.android.app.Fixture.start;
import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;

import net.bradalin.android.app.Fixture;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.app.R;

/** A user's folder with files, the app started on the main list, and ways to go about the browser. */
public abstract class BrowserTestBase {
    protected Fixture fixture = new Fixture();
    protected BrowserActivity activity;

    @Before
    public void setUp() {
        // The three sizes differ so that a sort by size has a single answer: big.bin 1000,
        // report.pdf 300, notes.txt 10.
        fixture.service.addFile(fixture.cloud, "/Documents/report.pdf", new byte[300]);
        fixture.service.addFile(fixture.cloud, "/Documents/notes.txt", new byte[10]);
        fixture.service.addFile(fixture.cloud, "/Documents/big.bin", new byte[1000]);
        fixture.service.addFolder(fixture.cloud, "/Documents/Archive");
        // Set before start() so the activity reads it when it launches.
        fixture.app.prefs().setFirstTimer(false);
        activity = start();
    }

    protected FileBrowserFragment browser() {
        return (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens a row of the main list and waits for the folder. */
    protected FileBrowserFragment open(String row, String path) {
        clickRow(activity, row);
        // here is null until the folder has loaded, so it is checked before its path is compared.
        waitFor(() -> browser().current().here != null && browser().current().here.path.equals(path));
        return browser();
    }

    protected List<String> names() {
        return browser().current().files.stream().map(f -> f.name).collect(Collectors.toList());
    }

    protected View row(String name) {
        // The view holding the name sits two levels below the row, so going up two parents gives
        // the whole row, where tests look up the action buttons and the content view.
        return (View) find(browser().listView, name).getParent().getParent();
    }

    /** A finger's horizontal swipe over the list, at height y. */
    protected void drag(View list, float x0, float y, float x1) {
        // All events share one down time; five moves follow 10 ms apart in equal steps, for
        // example 600 to 100 passes 500, 400, 300, 200 and 100, and the up comes at t+60.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
        // A condition that always holds gives the wait helper one pass, so queued work from the
        // swipe can run before callers check positions.
        waitFor(() -> true);
    }

    /** Swipes a row open to the left and gives it, its actions showing. */
    protected View slideOpen(String name) {
        View row = row(name);
        // Drags 500 px to the left across the row's vertical centre; a negative translation of the
        // content view shows that the row slid open.
        drag(browser().listView, 600, row.getY() + row.getHeight() / 2f, 100);
        assertTrue(row.findViewById(R.id.content).getTranslationX() < 0);
        return row;
    }

    /** Back, up the folders, to the main list. */
    protected void backToMainList() {
        // Each back press pops one folder; when the back stack is empty, the loop ends and the
        // code waits for the main list's Phone row.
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
