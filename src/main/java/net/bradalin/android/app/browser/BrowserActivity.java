/*
 * Hosts the app's fragments in android.R.id.content. On a fresh start it adds the plain mount list
 * when started to pick a folder, or the main mount list otherwise. If the intent names a mount, it
 * then pushes a file browser over that list. Every entry of the main list opens through browse,
 * which swaps in a FileBrowserFragment and records the step on the back stack. Sign-in requests,
 * search intents, the end of the media upload intro and permission results are passed on to the
 * app and to MediaWatchService.
 */
package net.bradalin.android.app.browser;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.account.CloudConnectActivity;
import net.bradalin.android.app.browser.dialogs.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.browser.mounts.MainMountListFragment;
import net.bradalin.android.app.browser.mounts.MountListFragment;
import net.bradalin.android.app.files.ServiceListsProvider;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;

/** The launcher activity: the main mount list, and what its entries open. */
public class BrowserActivity extends BradalinActivity<BradalinApp> implements
        MainMountListFragment.OnExtendedMountListItemClicked,
        BaseMountListFragment.OnMountListItemClicked,
        MediaUploadIntroDialogFragment.MediaUploadIntroDialogCallbacks {
    /** Started to pick a folder: the plain mount list, then folders only. */
    public static final String EXTRA_PICK_FOLDER = BrowserActivity.class.getName() + ".EXTRA_PICK_FOLDER";
    /** Opens the browser at this mount and path, over the main list. */
    public static final String EXTRA_MOUNT = BrowserActivity.class.getName() + ".EXTRA_MOUNT";
    /**
     * The path inside EXTRA_MOUNT; read only when EXTRA_MOUNT is present.
     */
    public static final String EXTRA_PATH = BrowserActivity.class.getName() + ".EXTRA_PATH";
    /** From the sign-in notification: asks sign-in again. */
    public static final String EXTRA_SIGN_IN = BrowserActivity.class.getName() + ".EXTRA_SIGN_IN";

    /**
     * Built for the app's upload notifications. FLAG_ACTIVITY_NEW_TASK lets the intent be started
     * from a context that is not an activity, such as the application.
     */
    public static Intent browseIntent(Context context, String mount, String path) {
        return new Intent(context, BrowserActivity.class).putExtra(EXTRA_MOUNT, mount).putExtra(EXTRA_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start: after a restore, the fragment manager brings back the fragments
        // and the back stack itself, and adding them again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, getIntent().getBooleanExtra(EXTRA_PICK_FOLDER, false)
                            ? new MountListFragment() : new MainMountListFragment()).commit();
            // Committed after the list, so backing out of this browser shows the list under it.
            if (getIntent().hasExtra(EXTRA_MOUNT)) {
                browse(FileBrowserFragment.create(getIntent().getStringExtra(EXTRA_MOUNT), getIntent().getStringExtra(EXTRA_PATH)));
            }
        }
        // Outside the fresh-start check, so every create whose intent carries the flag starts a
        // sign-in request.
        if (getIntent().getBooleanExtra(EXTRA_SIGN_IN, false)) {
            app().authRequestAsync(this);
        }
        // Covers a search that starts the activity; a search arriving while the activity already
        // exists comes through onNewIntent instead.
        onSearch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new intent is handled directly; getIntent still returns the intent that started the
        // activity.
        onSearch(intent);
    }

    /** A search from the main list's search view: its results. */
    void onSearch(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            browse(FileBrowserFragment.createServiceList(ServiceListsProvider.SEARCH, intent.getStringExtra(SearchManager.QUERY), null));
        }
    }

    @Override
    public void bookmark(Bookmarks.Bookmark bookmark, Mounts.Mount mount) {
        // Opens the bookmark's path inside the mount the entry belongs to.
        browse(FileBrowserFragment.create(mount.id, bookmark.path));
    }

    @Override
    public void mount(Mounts.Mount mount) {
        // A mount opens at its root, where the browser's back stops going up.
        browse(FileBrowserFragment.create(mount.id, "/"));
    }

    /** Opens a list over the main list; back comes back to it. */
    public void browse(Fragment fragment) {
        // replace takes the list out of view, while addToBackStack keeps the transaction, so back
        // pops it and shows the list again; each call adds one back-stack entry.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void shared() {
        browse(FileBrowserFragment.createServiceList(ServiceListsProvider.SHARED, null, null));
    }

    @Override
    public void offline(ImageView imageView, TextView textView) {
        // The entry's views are not used; only the kind of list matters.
        browse(FileBrowserFragment.createList(FileBrowserFragment.KIND_OFFLINE));
    }

    @Override
    public void deleted(ImageView imageView, TextView textView) {
        browse(FileBrowserFragment.createList(FileBrowserFragment.KIND_DELETED));
    }

    @Override
    public void recent(ImageView imageView, TextView textView) {
        browse(FileBrowserFragment.createServiceList(ServiceListsProvider.RECENT, null, null));
    }

    @Override
    public void links(Mounts mounts, ImageView imageView, TextView textView) {
        browse(FileBrowserFragment.createServiceList(ServiceListsProvider.LINKS, null, null));
    }

    @Override
    public void jobs(Mounts mounts, ImageView imageView, TextView textView) {
        // Jobs is the only list here that is given the mounts; the other service lists pass null.
        browse(FileBrowserFragment.createServiceList(ServiceListsProvider.JOBS, null, mounts));
    }

    @Override
    public void connect(String name, String origin) {
        // The service names its places for other clouds by their origin.
        CloudConnectActivity.start(this, name, origin);
    }

    @Override
    public void onMediaUploadIntroDone() {
        // Same start as in the app's onCreate: the watcher and the scan job run only while upload
        // is on. Backup is started separately, and only when its own switch is on.
        if (app().prefs().isMediaUploadEnabled()) {
            MediaWatchService.start(app());
            MediaWatchService.startMediaScanJob(app());
        }
        if (app().prefs().isMediaBackupEnabled()) {
            MediaWatchService.startBackup(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every permission result goes to MediaWatchService with its request code and grants.
        MediaWatchService.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
