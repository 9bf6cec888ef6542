package net.bradalin.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.app.browser.BrowserActivity;

import net.bradalin.api.StandInService;

/**
 * The stand-in service at the app's address: a user with two devices (the primary hosted one with
 * a folder that is bookmarked), the Dropbox connector enabled; and waiting for background work.
 */
public class Fixture {
    /**
     * Robolectric's application for these tests is the app.
     */
    public final BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
    /**
     * The service listens where the app's server points, so the app's calls reach it.
     */
    public final StandInService service = StandInService.start(app.getServer());
    public final String user = service.addUser("ann@example.com", "Ann");
    /**
     * The cloud mount is created with true and the phone with false.
     */
    public final String cloud = service.addMount(user, "My cloud", "device", "hosted", true);
    public final String phone = service.addMount(user, "Phone", "device", "hosted", false);

    public Fixture() {
        service.addFolder(cloud, "/Documents");
        service.addBookmark(user, cloud, "/Documents", "Documents");
        service.setConnectorEnabled("dropbox", true);
    }

    /** Starts the launcher activity and waits for the main list. */
    public static BrowserActivity start() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // "Phone" shows only once the list of mounts has loaded.
        waitFor(() -> rows(activity.findViewById(android.R.id.content)).contains("Phone"));
        return activity;
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the row that shows this text. */
    public static void clickRow(Activity activity, String title) {
        View text = find(activity.findViewById(android.R.id.content), title);
        ((View) text.getParent()).performClick();
        // Runs the main looper once, so the work the click posted is done.
        waitFor(() -> true);
    }

    public static View find(View v, String text) {
        // A text must match in full. The first match depth-first wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Each round runs the main thread's posted work, then sleeps so that background
            // threads can go on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // An assertion error fails the test rather than letting it hang.
        throw new AssertionError("timed out");
    }

    /** Waits until the app's background tasks started so far have run, and their results are in. */
    public static void waitForTasks() {
        boolean[] done = {false};
        // The serial executor runs in order, so this marker runs after everything queued on it
        // before.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
        // One more pass over the main looper delivers the results those tasks posted.
        waitFor(() -> true);
    }

    /** The texts that a view shows, in order. */
    public static List<String> rows(View root) {
        List<String> rows = new ArrayList<>();
        collect(root, rows);
        return rows;
    }

    private static void collect(View v, List<String> rows) {
        // Hidden views and all that they hold are left out.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Buttons are text views, so their labels count.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            rows.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), rows);
            }
        }
    }
}
