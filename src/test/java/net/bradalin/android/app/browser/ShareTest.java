/*
 * Robolectric tests of sharing from a row in /Documents. The share chooser can copy a link
 * address, send it to another app as text, or open the share-with-people dialog. The people tests
 * add users and groups, change and remove permissions, and check what the server's share holds.
 * They also check whether dismissing the dialog keeps or deletes the share, how a participant
 * leaves a share someone else made, and how participant pictures appear. Helpers wait for the
 * people dialog, read its participant rows and fetch the share ("export" mount) through the API.
 */
package net.bradalin.android.app.browser;

import static net.bradalin.android.app.Fixture.clickRow;
import static net.bradalin.android.app.Fixture.dialog;
import static net.bradalin.android.app.Fixture.find;
import static net.bradalin.android.app.Fixture.rows;
import static net.bradalin.android.app.Fixture.waitFor;
import static net.bradalin.android.app.Fixture.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.browser.dialogs.ShareAppsDialogFragment;
import net.bradalin.android.app.browser.dialogs.ShareInternalDialogFragment;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class ShareTest extends BrowserTestBase {
    /**
     * A mail app that share() registers, so the chooser lists an entry named after its activity
     * class.
     */
    static final ComponentName MAILER = new ComponentName("org.example.mail", "org.example.mail.Compose");

    String bob;

    /** Opens the share dialog from a row of /Documents and picks one of its entries. */
    void share(String row, String entry) throws Exception {
        // Bob exists but is not a member of the group "Team", whose only member is the signed-in
        // user.
        bob = fixture.service.addUser("bob@example.com", "Bob");
        fixture.service.addGroup("Team", fixture.user);
        // The activity is registered and given a default-category ACTION_SEND filter for
        // text/plain, so a plain-text send resolves to it and it appears in the chooser.
        shadowOf(fixture.app.getPackageManager()).addActivityIfNotPresent(MAILER);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(fixture.app.getPackageManager()).addIntentFilterForActivity(MAILER, send);

        open("Documents", "/Documents");
        row(row).findViewById(R.id.action_share).performClick();
        waitFor(() -> dialog(activity, ShareAppsDialogFragment.TAG) != null);
        AlertDialog apps = (AlertDialog) dialog(activity, ShareAppsDialogFragment.TAG).getDialog();
        waitFor(apps::isShowing);
        ListView list = apps.getListView();
        // Each adapter item is built into a view and searched for the entry text. Every matching
        // item is clicked, and if none matches nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (find(item, entry) != null) {
                list.performItemClick(item, i, i);
            }
        }
        waitFor(() -> true);
    }

    @Test
    public void clipboardGetsTheLinkAddress() throws Exception {
        share("report.pdf", "Copy the link");

        waitFor(() -> fixture.app.getSystemService(ClipboardManager.class).hasPrimaryClip());
        String address = fixture.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Link addresses sit under the server's "/l/" path.
        assertTrue(address.startsWith(fixture.app.getServer() + "/l/"));
    }

    @Test
    public void anAppGetsTheLinkAddressAsText() throws Exception {
        share("report.pdf", "org.example.mail.Compose");

        // peek leaves the intent in place, so the following getNextStartedActivity still returns
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MAILER, sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(fixture.app.getServer() + "/l/"));
    }

    /**
     * Waits until the people dialog has been added and is showing, then returns it. Every helper
     * below goes through this.
     */
    ShareInternalDialogFragment people() {
        waitFor(() -> dialog(activity, ShareInternalDialogFragment.TAG) != null
                && dialog(activity, ShareInternalDialogFragment.TAG).getDialog().isShowing());
        return (ShareInternalDialogFragment) dialog(activity, ShareInternalDialogFragment.TAG);
    }

    List<String> participants() {
        // The texts come in row order, with a name followed by its permission description. That is
        // why the tests read the description at indexOf(name) + 1.
        return rows(people().getDialog().findViewById(R.id.participants));
    }

    /**
     * Takes an email address or a group name, typed as text, and presses Add.
     */
    void add(String value) {
        ((AutoCompleteTextView) people().getDialog().findViewById(R.id.user)).setText(value);
        people().getDialog().findViewById(R.id.add).performClick();
    }

    View participant(String name) {
        // Climbs three parents from the name's text view to the participant row that holds the
        // icon, permissions, write checkbox and delete button. This depends on how the row layout
        // is nested.
        return (View) find(people().getDialog().findViewById(R.id.participants), name).getParent().getParent().getParent();
    }

    /**
     * Returns the first mount of type "export" the signed-in user can see, or null when there is
     * none, which tests read as "the share was deleted".
     */
    Mounts.Mount theShare() throws Exception {
        for (Mounts.Mount m : new BradalinApi(fixture.app.getServer(), fixture.app.getAccessToken()).mounts().get().mounts) {
            if ("export".equals(m.type)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void peopleAddedGetReadAndCommentWriteIsKeptRemovedGoAndAnUnusedShareGoesOnDismiss() throws Exception {
        share("Archive", "Share with people");
        // The signed-in user, Ann, is listed as soon as the dialog opens.
        waitFor(() -> participants().contains("Ann"));

        add("bob@example.com");
        waitFor(() -> participants().contains("Bob"));
        // A newly added person gets read access, shown as "Can view".
        assertTrue(participants().contains("Can view"));
        participant("Bob").findViewById(R.id.permissions).performClick();
        participant("Bob").findViewById(R.id.perm_write).performClick();
        waitFor(() -> participants().contains("Can edit"));
        // The owner is first in the share's users, so Bob is at index 1. The server must now have
        // write set for him.
        Mounts.MountUser b = theShare().users.get(1);
        assertEquals(bob, b.id);
        assertTrue(b.permissions.get(Permissions.P.WRITE.toString()));

        participant("Bob").findViewById(R.id.delete).performClick();
        waitFor(() -> !participants().contains("Bob"));

        ((AlertDialog) people().getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> {
            try {
                return theShare() == null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aGroupIsAddedByItsExactNameAndKeepsTheShareOnDismiss() throws Exception {
        share("Archive", "Share with people");
        waitFor(() -> participants().contains("Ann"));

        // "Team" is typed as plain text and must match the group by its exact name.
        add("Team");

        waitFor(() -> participants().contains("Team"));
        assertEquals("Team", theShare().groups.get(0).name);

        ((AlertDialog) people().getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
        // Background tasks are drained before checking that the share survived and that no
        // mount-removed broadcast was sent.
        waitForTasks();
        assertNotNull(theShare());
        assertTrue(shadowOf(fixture.app).getBroadcastIntents().stream()
                .noneMatch(i -> ChangeMonitor.ACTION_MOUNT_REMOVED.equals(i.getAction())));
    }

    @Test
    public void aFailedPermissionChangePutsTheCheckboxBack() throws Exception {
        share("Archive", "Share with people");
        waitFor(() -> participants().contains("Ann"));
        add("bob@example.com");
        waitFor(() -> participants().contains("Bob"));
        // Bob is removed on the server behind the dialog's back, so the permission change below
        // must fail.
        new BradalinApi(fixture.app.getServer(), fixture.app.getAccessToken()).mounts().mount(theShare().id).users().user(bob).delete();

        participant("Bob").findViewById(R.id.permissions).performClick();
        CheckBox write = participant("Bob").findViewById(R.id.perm_write);
        write.performClick();
        // The checkbox changes at once, before the server answers. After the failure it goes back
        // and a toast explains why.
        assertTrue(write.isChecked());

        waitFor(() -> !write.isChecked());
        assertEquals("The permissions could not be changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAreDescribedByTheMostTheyAllowAndOnlyOthersThanTheOwnerCanBeEdited() throws Exception {
        share("Archive", "Share with people");
        waitFor(() -> participants().contains("Ann"));
        // Bob is added through the API with read, write and link creation, so the dialog must
        // describe permissions it did not set itself.
        Permissions links = new Permissions();
        links.put(Permissions.P.READ.toString(), true);
        links.put(Permissions.P.WRITE.toString(), true);
        links.put(Permissions.P.CREATE_LINK.toString(), true);
        new BradalinApi(fixture.app.getServer(), fixture.app.getAccessToken()).mounts().mount(theShare().id).users().add(bob, null, links);

        add("Team");
        waitFor(() -> participants().contains("Team") && participants().contains("Bob"));

        List<String> texts = participants();
        // A participant is described by the most they may do: Ann and Bob can edit and share
        // links, while Team, added through the dialog, only gets "Can view".
        assertEquals("Can edit and share links", texts.get(texts.indexOf("Ann") + 1));
        assertEquals("Can edit and share links", texts.get(texts.indexOf("Bob") + 1));
        assertEquals("Can view", texts.get(texts.indexOf("Team") + 1));
        // The owner's row has no delete button, while others can be removed and have their
        // permissions edited.
        assertFalse(participant("Ann").findViewById(R.id.delete).isShown());
        assertTrue(participant("Bob").findViewById(R.id.delete).isShown());
        assertTrue(participant("Bob").findViewById(R.id.permissions).isShown());
    }

    @Test
    public void annLeavesAShareThatBobMadeFromHerSharedList() throws Exception {
        // Here Bob owns the mount and shares /Plans with Ann by email and with a Team that holds
        // both of them, so Ann is a guest, not the owner.
        bob = fixture.service.addUser("bob@example.com", "Bob");
        String bobCloud = fixture.service.addMount(bob, "Bob's cloud", "device", "hosted", true);
        fixture.service.addFile(bobCloud, "/Plans/plan.txt", new byte[5]);
        String team = fixture.service.addGroup("Team", fixture.user, bob);
        BradalinApi asBob = new BradalinApi(fixture.app.getServer(), fixture.service.tokenFor(bob));
        String plans = asBob.mounts().create(bobCloud, "/Plans").id;
        Permissions read = new Permissions();
        read.put(Permissions.P.READ.toString(), true);
        asBob.mounts().mount(plans).users().add(null, "ann@example.com", read);
        asBob.mounts().mount(plans).group(team).add(read);

        clickRow(activity, "Shared");
        waitForNames(Arrays.asList("Plans"));
        clickRow(activity, "Plans");
        waitForNames(Arrays.asList("plan.txt"));
        activity.onBackPressed();
        waitForNames(Arrays.asList("Plans"));
        // The row's slid-open actions lack delete, because Ann did not make this share.
        View plansRow = slideOpen("Plans");
        assertFalse(plansRow.findViewById(R.id.action_delete).isShown());
        plansRow.findViewById(R.id.action_share).performClick();
        waitFor(() -> participants().contains("Ann"));
        // Permission lines are filtered out, leaving the owner Bob first, then Ann, then the
        // group.
        assertEquals(Arrays.asList("Bob", "Ann", "Team"), participants().stream()
                .filter(t -> !t.startsWith("Can ")).collect(Collectors.toList()));
        assertFalse(participant("Bob").findViewById(R.id.delete).isShown());

        // Ann deleting herself leaves the share, which empties her Shared list and leaves Bob as
        // the only user on the server.
        participant("Ann").findViewById(R.id.delete).performClick();
        waitForNames(Arrays.asList());
        assertEquals(Arrays.asList(bob), asBob.mounts().mount(plans).get().users.stream().map(u -> u.id).collect(Collectors.toList()));
    }

    @Test
    public void aParticipantWithAPictureShowsItAndOneWithoutThePlaceholder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 96×96 picture is set after share(), which is where bob is created, and must show 32
        // pixels wide.
        ImageIO.write(new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB), "png", png);
        share("Archive", "Share with people");
        fixture.service.setPicture(bob, png.toByteArray());
        add("bob@example.com");
        waitFor(() -> participants().contains("Bob"));

        waitFor(() -> ((ImageView) participant("Bob").findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        assertEquals(32, ((BitmapDrawable) ((ImageView) participant("Bob").findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
        // Ann has no picture, so her icon comes from the placeholder resource.
        assertEquals(R.drawable.ic_list_user_account,
                shadowOf(((ImageView) participant("Ann").findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }
}
