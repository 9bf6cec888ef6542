package net.bradalin.android.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.browser.BrowserActivity;

/**
 * The app's start under Robolectric, its host: the stand-in service with a little data, then the
 * launcher activity; prints what the main screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class StartApp {
    @Test
    public void start() {
        Fixture fixture = new Fixture();
        // 2 * 86400000 ms is two days and 3600000 ms one hour, so the subscription ends 49 hours
        // from now and stays more than two full days away while the run goes on.
        fixture.service.setSubscriptionEnd(System.currentTimeMillis() + 2 * 86400000L + 3600000L);
        fixture.app.prefs().setFirstTimer(false);

        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The main list fills in after start, so the rows are printed only once its "Phone" row is
        // there.
        Fixture.waitFor(() -> Fixture.rows(activity.getWindow().getDecorView()).contains("Phone"));

        System.out.println("Main screen:");
        for (String row : Fixture.rows(activity.getWindow().getDecorView())) {
            System.out.println("  " + row);
        }
    }
}
