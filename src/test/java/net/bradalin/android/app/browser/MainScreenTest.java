/*
 * Robolectric tests of the browser's main screen as started by the Fixture. They cover the
 * bookmark, device, Connect more and shortcut rows, the screen left when no root loads, the
 * subscription warning, and the first-run notification and media-upload dialogs. They also check
 * the default upload destination and the settings reached from the menu. Each test sets
 * preferences or service data before starting the activity, because these choose what the first
 * load shows.
 */
package net.bradalin.android.app.browser;

import static net.bradalin.android.app.Fixture.clickRow;
import static net.bradalin.android.app.Fixture.dialog;
import static net.bradalin.android.app.Fixture.rows;
import static net.bradalin.android.app.Fixture.start;
import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.SwitchPreference;
import android.widget.Switch;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import net.bradalin.android.app.Fixture;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.browser.dialogs.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class MainScreenTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Fixture.
     */
    Fixture fixture = new Fixture();

    /**
     * Returns the visible row texts under the activity's content view, in screen order.
     */
    static List<String> screen(BrowserActivity activity) {
        return rows(activity.findViewById(android.R.id.content));
    }

    @Test
    public void startShowsBookmarksDevicesConnectorsAndShortcuts() {
        // The expected rows include "Alpha tablet" but not "Work share", so the import mount does
        // not appear among the devices on this screen.
        fixture.service.addMount(fixture.user, "Alpha tablet", "device", "hosted", false);
        fixture.service.addMount(fixture.user, "Work share", "import", "hosted", false);
        // Clearing the first-timer flag keeps Connect more collapsed and skips the first-run
        // dialogs, which the other tests exercise.
        fixture.app.prefs().setFirstTimer(false);

        BrowserActivity activity = start();

        // Bookmarks start open and show "Documents". The devices follow in name order, and Connect
        // more is collapsed, since no connector such as Dropbox is listed.
        assertEquals(Arrays.asList("Bookmarks", "Documents", "Alpha tablet", "My cloud", "Phone", "Connect more",
                "Shared", "Offline files", "Deleted files", "Recent files", "Links", "Jobs"), screen(activity));

        // Collapsing Bookmarks both hides its rows and stores the closed state in the preferences.
        clickRow(activity, "Bookmarks");
        assertFalse(screen(activity).contains("Documents"));
        assertFalse(fixture.app.prefs().isBookmarksOpen());
    }

    @Test
    public void firstRunOpensConnectMore() {
        fixture.app.prefs().setMediaUploadEnabled(true);

        // With the first-timer flag left at its default, Connect more starts expanded. Dropbox is
        // listed but OneDrive is not.
        List<String> rows = screen(start());

        assertTrue(rows.contains("Dropbox"));
        assertFalse(rows.contains("OneDrive"));
    }

    @Test
    public void anOpenedConnectMoreStaysOpenWhenTheActivityIsRecreated() {
        fixture.app.prefs().setFirstTimer(false);
        // A controller is used instead of start() so the same activity can be recreated later.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        waitFor(() -> screen(controller.get()).contains("Connect more"));
        clickRow(controller.get(), "Connect more");
        assertTrue(screen(controller.get()).contains("Dropbox"));

        // recreate() destroys and rebuilds the activity as a configuration change would, so the
        // expanded state must survive that round trip.
        controller.recreate();

        // "Phone" appearing means the mounts have loaded again before the expanded state is
        // checked.
        waitFor(() -> screen(controller.get()).contains("Phone"));
        assertTrue(screen(controller.get()).contains("Dropbox"));
    }

    @Test
    public void onlyOfflineWhileNoRootIsLoaded() {
        fixture.app.prefs().setFirstTimer(false);
        // With an expired token no root loads, so only "Offline files" is listed and the settings
        // menu item starts nothing.
        fixture.app.prefs().setAccessToken("expired");

        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        waitFor(() -> true);

        assertEquals(Arrays.asList("Offline files"), screen(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void subscriptionEndingInTwoDaysWarns() {
        fixture.app.prefs().setFirstTimer(false);
        // This is two days plus one hour in milliseconds (2 × 86 400 000 + 3 600 000). The extra
        // hour keeps the end more than two whole days away while the test runs.
        fixture.service.setSubscriptionEnd(System.currentTimeMillis() + 2 * 86400000L + 3600000L);

        BrowserActivity activity = start();
        waitFor(() -> screen(activity).contains("Your subscription ends in 2 days"));
    }

    @Test
    public void subscriptionEndingInFiveDaysDoesNotWarn() throws Exception {
        fixture.app.prefs().setFirstTimer(false);
        // Five days and an hour is far enough off that no warning row may appear.
        fixture.service.setSubscriptionEnd(System.currentTimeMillis() + 5 * 86400000L + 3600000L);

        BrowserActivity activity = start();
        // The sleep gives the subscription check time to run, so a missing warning means "no
        // warning" and not "not loaded yet".
        Thread.sleep(200);
        waitFor(() -> true);

        assertTrue(screen(activity).stream().noneMatch(s -> s.startsWith("Your subscription")));
    }

    @Test
    public void firstLoadStoresTheDefaultUploadDestination() {
        fixture.app.prefs().setFirstTimer(false);
        // Before the first load no upload mount is stored.
        assertNull(fixture.app.prefs().getMediaUploadDestination().mountId);

        start();

        Preferences.MediaUploadDestination dest = fixture.app.prefs().getMediaUploadDestination();
        // The first load fills in the cloud mount with "/Camera Uploads" as the default
        // destination.
        assertEquals(fixture.cloud, dest.mountId);
        assertEquals("/Camera Uploads", dest.path);
    }

    @Test
    public void firstRunExplainsNotificationsThenShowsTheIntro() {
        // With notifications off, the first run must explain the notification permission before
        // showing the media-upload intro.
        shadowOf(fixture.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

        BrowserActivity activity = start();
        waitFor(() -> dialog(activity, PermissionExplanationDialogFragment.TAG) != null);
        ((AlertDialog) dialog(activity, PermissionExplanationDialogFragment.TAG).getDialog())
                .getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Robolectric records the request without any system UI, so the test delivers the answer
        // itself. A denial must still lead on to the intro.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> dialog(activity, MediaUploadIntroDialogFragment.TAG) != null);

        AlertDialog intro = (AlertDialog) dialog(activity, MediaUploadIntroDialogFragment.TAG).getDialog();
        waitFor(() -> intro.isShowing());
        ((Switch) intro.findViewById(R.id.media_upload_enable)).setChecked(true);
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> fixture.app.prefs().isMediaUploadEnabled());
        assertFalse(fixture.app.prefs().isFirstTimer());

        // A second start with the same stored preferences must show neither dialog.
        BrowserActivity second = start();
        waitFor(() -> true);
        assertNull(dialog(second, PermissionExplanationDialogFragment.TAG));
        assertNull(dialog(second, MediaUploadIntroDialogFragment.TAG));
    }

    @Test
    public void settingsOpenFromTheMenuWithTheStoredValues() {
        fixture.app.prefs().setFirstTimer(false);
        // Upload is on, Wi-Fi-only is off and backup is left unset, so each switch below has a
        // known expected state.
        fixture.app.prefs().setMediaUploadEnabled(true);
        fixture.app.prefs().setMediaUploadWifiOnly(false);

        BrowserActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The menu click only records the intent, so the settings activity is built from it by
        // hand.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertTrue(((SwitchPreference) settings.findPreference(Preferences.MEDIA_UPLOAD_ENABLED)).isChecked());
        assertFalse(((SwitchPreference) settings.findPreference(Preferences.MEDIA_BACKUP_ENABLED)).isChecked());
        assertFalse(((SwitchPreference) settings.findPreference(Preferences.MEDIA_UPLOAD_WIFI_ONLY)).isChecked());
        // The destination row joins the mount name and the path, giving "My cloud/Camera Uploads".
        assertTrue(rows(settings.getListView()).contains("My cloud/Camera Uploads"));
    }
}
