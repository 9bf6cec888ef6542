/*
 * Builds the home list of storage places from the loaded metadata root: a bookmarks group, the
 * device mounts in sorted order, a group of enabled third-party connectors, then fixed entries for
 * shared, offline, deleted, recent, links and jobs. Each list build also fills in a missing media
 * upload destination and starts a subscription expiry check until one succeeds. On first run, with
 * media upload off, it asks for the notifications permission before showing the media upload
 * intro. Entry clicks go to the hosting activity through OnExtendedMountListItemClicked, and the
 * connector group's open state is kept in connectMoreExpanded across recreation.
 */
package net.bradalin.android.app.browser.mounts;

import android.Manifest;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.browser.dialogs.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class MainMountListFragment extends BaseMountListFragment {
    private final static String TAG = MainMountListFragment.class.getCanonicalName();
    /**
     * Bundle key under which onSaveInstanceState stores connectMoreExpanded and onCreate reads it
     * back.
     */
    private static final String STATE_CONNECT_MORE_EXPANDED = MainMountListFragment.class.getName() + ".STATE_CONNECT_MORE_EXPANDED";
    /**
     * A warning is shown only while fewer than this many whole days remain, that is for 0, 1 or 2
     * days.
     */
    private static final long EXPIRATION_THRESHOLD_DAYS = 3;

    /**
     * Registered in onCreate; its callback shows the media upload intro whether the permission was
     * granted or not.
     */
    ActivityResultLauncher<String> notificationsPermissionLauncher;
    /**
     * Set in onCreate by casting the hosting activity, so any activity holding this fragment must
     * implement the interface or onCreate throws.
     */
    OnExtendedMountListItemClicked onExtendedMountListItemClicked;
    protected boolean connectMoreExpanded;
    /**
     * Set only in onDone, so a failed check runs again the next time the list is built.
     */
    boolean expirationChecked;

    /**
     * Implemented by the hosting activity; the top-level entries pass the icon and title views
     * they last bound, which are null if the entry was never bound.
     */
    public interface OnExtendedMountListItemClicked {
        void offline(ImageView imageView, TextView textView);

        void deleted(ImageView imageView, TextView textView);

        void recent(ImageView imageView, TextView textView);

        void links(Mounts mounts, ImageView imageView, TextView textView);

        void jobs(Mounts mounts, ImageView imageView, TextView textView);

        void connect(final String name, final String origin);
    }

    /**
     * Rebuilds the whole list on each call. Its side effects (saving preferences, starting the
     * expiry task, showing dialogs) run each time it is called, guarded only by the flags checked
     * below.
     */
    @Override
    protected List<MountListItem> list(MetadataCache.Root root) {
        List<MountListItem> l = new ArrayList<>();

        // Without a root only the offline entry is listed.
        if (root == null) {
            l.add(new OfflineItem());

            return l;
        }

        List<MountListItem> bookmarks = new ArrayList<>();

        // A bookmark whose mount is not in the root is dropped without notice.
        for (Bookmarks.Bookmark b : root.bookmarks.bookmarks) {
            Mounts.Mount mount = root.findMount(b.mountId);

            if (mount != null) {
                bookmarks.add(new BookmarkItem(b, mount));
            }
        }

        // The group is added only when at least one bookmark resolved; its open state comes from
        // the stored preference.
        if (!bookmarks.isEmpty()) {
            BookmarksItem bookmarksItem = new BookmarksItem(bookmarks, l);

            l.add(bookmarksItem);

            bookmarksItem.setExpanded(app().prefs().isBookmarksOpen());
        }

        List<DeviceItem> deviceItems = new ArrayList<>();

        for (Mounts.Mount mount : root.mounts.mounts) {
            if (mount.type.equals("device")) {
                deviceItems.add(new DeviceItem(mount));
            }
        }

        // The devices are sorted on their own before being appended, so they stay together right
        // after the bookmarks group.
        Collections.sort(deviceItems, new DeviceItemComparator());

        l.addAll(deviceItems);

        List<MountListItem> connectorItems = new ArrayList<>();

        // The config key and the origin passed to connect differ in spelling, for example
        // "googleDrive" is checked here but "googledrive" is the origin, so both must change
        // together.
        if (is3rdPartyPlaceEnabled(root.cfg, "dropbox")) {
            connectorItems.add(new ConnectorItem(R.string.list_connect_dropbox, R.drawable.ic_list_dropbox, getResources().getString(R.string.list_connect_dropbox), "dropbox"));
        }

        if (is3rdPartyPlaceEnabled(root.cfg, "googleDrive")) {
            connectorItems.add(new ConnectorItem(R.string.list_connect_google_drive, R.drawable.ic_list_google_drive, getResources().getString(R.string.list_connect_google_drive), "googledrive"));
        }

        if (is3rdPartyPlaceEnabled(root.cfg, "cloudDrive")) {
            connectorItems.add(new ConnectorItem(R.string.list_connect_amazon, R.drawable.ic_list_amazon, getResources().getString(R.string.list_connect_amazon), "clouddrive"));
        }

        if (is3rdPartyPlaceEnabled(root.cfg, "oneDrive")) {
            connectorItems.add(new ConnectorItem(R.string.list_connect_onedrive, R.drawable.ic_list_onedrive, getResources().getString(R.string.list_connect_onedrive), "onedrive"));
        }

        // The connector group is omitted entirely when no connector is enabled.
        if (connectorItems.size() > 0) {
            ConnectMoreItem connectMoreItem = new ConnectMoreItem(connectorItems, l);

            l.add(connectMoreItem);

            // On first run the group is opened. The flag is recorded too, so the opened state
            // survives a rotation, where it opens the group again.
            if (app().prefs().isFirstTimer()) {
                connectMoreExpanded = true;
            }

            connectMoreItem.setExpanded(connectMoreExpanded);
        }

        l.add(new SharedItem());
        l.add(new OfflineItem());
        l.add(new DeletedItem());
        l.add(new RecentItem());
        l.add(new LinksItem());
        l.add(new JobsItem());

        Preferences.MediaUploadDestination dest = app.prefs().getMediaUploadDestination();

        // A default auto-upload destination is looked up when either the mount id or the path is
        // missing, and is stored only if one is found.
        if (root.cfg != null && root.mounts != null && (dest.mountId == null || dest.path == null)) {
            Preferences.MediaUploadDestination newDest = MediaStoreUtils.findDefaultAutoUploadLocation(root.mounts, root.cfg);

            if (newDest != null) {
                app.prefs().setMediaUploadDestination(newDest);
            }
        }

        if (!expirationChecked) {
            // The lookup runs in the background and reports to the observer bound to this
            // fragment.
            new DataTask<Long>() {
                @Override
                protected Long work() throws Exception {
                    Map<String, Object> subscription = app().api().subscription().current();

                    if (subscription == null) {
                        return -1L;
                    }

                    Object timestamp = subscription.get("validUntil");

                    if (timestamp instanceof Long) {
                        // Milliseconds left are turned into whole days by integer division, which
                        // truncates toward zero: 2.5 days left gives 2, and a subscription that
                        // expired 12 hours ago gives 0, not -1.
                        return ((Long) timestamp - new Date().getTime()) / 1000 / 60 / 60 / 24;
                    } else {
                        // A missing or non-Long value yields -1, which onDone ignores.
                        return -1L;
                    }
                }
            }.observe(this, new StateObserver<Long>() {
                @Override
                public void onRunning() {

                }

                @Override
                public void onDone(Long daysLeft) {
                    // With threshold 3, daysLeft 0, 1 and 2 show the plural warning; -1 and 3 or
                    // more show nothing.
                    if (daysLeft >= 0 && daysLeft < EXPIRATION_THRESHOLD_DAYS) {
                        app().snack(getActivity(), getResources().getQuantityString(R.plurals.warning_expiration_days, daysLeft.intValue(), daysLeft), 0);
                    }

                    expirationChecked = true;
                }

                @Override
                public void onError(Exception error) {

                }
            }).execute();
        }

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The first-timer flag is cleared here so this block runs once; the connector group code
        // above reads the flag earlier in the same call, so it still opens the group on that first
        // build.
        if (app.prefs().isFirstTimer() && !app.prefs().isMediaUploadEnabled()) {
            app().prefs().setFirstTimer(false);

            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases go
            // straight to the intro.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!notificationManager.areNotificationsEnabled()) {
                    askForNotificationsPermission();
                } else {
                    showMediaUploadIntroDialog();
                }
            } else {
                showMediaUploadIntroDialog();
            }
        }

        return l;
    }

    /**
     * Shows an explanation first; only a confirmed result launches the system request. If the user
     * declines the explanation, neither the request nor the intro dialog follows.
     */
    private void askForNotificationsPermission() {
        // Does nothing when the fragment is detached or the root is not yet loaded.
        if (isAdded() && root != null) {
            PermissionExplanationDialogFragment dialog = PermissionExplanationDialogFragment.create(R.string.permission_explanation_notifications);

            // The dialog is the lifecycle owner of the listener, so the listener goes away with
            // the dialog.
            getParentFragmentManager().setFragmentResultListener(PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_RESULT, dialog, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    if (result.getBoolean(PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_CONFIRMED)) {
                        notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            });

            showDialog(dialog, PermissionExplanationDialogFragment.TAG);
        }
    }

    private void showMediaUploadIntroDialog() {
        if (isAdded() && root != null) {
            MediaUploadIntroDialogFragment mediaUploadIntroDialogFragment = MediaUploadIntroDialogFragment.create(root.mounts, root.cfg);

            // commitAllowingStateLoss lets the dialog be added even when it arrives after the
            // activity saved its state, such as from the permission callback.
            getParentFragmentManager().beginTransaction().add(mediaUploadIntroDialogFragment, MediaUploadIntroDialogFragment.TAG).commitAllowingStateLoss();
        }
    }

    /**
     * Null config or no "external" section means enabled; an "external" section without this place
     * means disabled; otherwise the place's "enabled" value is returned. Cast or unboxing failures
     * land in the catch.
     */
    private boolean is3rdPartyPlaceEnabled(Map<String, Object> cfg, String place) {
        try {
            if (cfg != null) {
                HashMap<String, Object> external = (HashMap<String, Object>) cfg.get("external");
                if (external == null) {
                    return true;
                }

                HashMap<String, Object> connector = (HashMap<String, Object>) external.get(place);
                if (connector == null) {
                    return false;
                }

                return (Boolean) connector.get("enabled");
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception while parsing app config.", e);
            // After logging, the place counts as enabled only when ApiErrors classifies the
            // failure as NOT_FOUND.
            return ApiErrors.cause(e) == ApiErrors.NOT_FOUND;
        }

        return true;
    }

    /** The main list is titled with the app's name, also when a folder was open before. */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.app_name);
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setSubtitle(null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the connector group's open state so list() can restore it after recreation.
        outState.putBoolean(STATE_CONNECT_MORE_EXPANDED, connectMoreExpanded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // With no saved flag the group starts closed unless list() sees a first-time user.
            connectMoreExpanded = savedInstanceState.getBoolean(STATE_CONNECT_MORE_EXPANDED, false);
        }

        onExtendedMountListItemClicked = (OnExtendedMountListItemClicked) getActivity();

        // Registration happens in onCreate because activity result launchers must be registered
        // before the fragment is started.
        notificationsPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                showMediaUploadIntroDialog();
            }
        });

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first replaces any items already in the menu with this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.mount_browser_menu, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        // Ties the search field to the searchable configuration of the hosting activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_settings) {
            // Settings show the mounts and the config, so nothing opens until the root is loaded.
            if (root != null) {
                SettingsActivity.start(getActivity(), root.cfg, root.mounts);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Group header for the connectors; it copies its open state into the fragment field so it is
     * saved and reused when the list is rebuilt.
     */
    protected class ConnectMoreItem extends ExpandableItem {
        public ConnectMoreItem(List<MountListItem> items, List<MountListItem> parent) {
            super(R.string.list_connect_more, R.drawable.ic_list_wifi, items, parent);
        }

        @Override
        public void onClick() {
            super.onClick();

            // Read after super.onClick so the field holds the state that this click produced.
            connectMoreExpanded = expanded;
        }
    }

    /**
     * Child entry for one connector; name is the shown title and origin is the id handed to the
     * activity's connect callback.
     */
    protected class ConnectorItem extends ResourceMountListItem {
        String name;
        String origin;

        public ConnectorItem(int titleResId, int icResId, String name, String origin) {
            super(titleResId, icResId, R.layout.item_mount_list_child);

            this.origin = origin;
            this.name = name;
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.connect(name, origin);
        }

        @Override
        public int getType() {
            // View type 2 sets these child rows apart from the top-level entries, which return 0.
            return 2;
        }
    }

    /**
     * The top-level entries below each keep the icon and title views from their latest bind so
     * onClick can hand them to the activity.
     */
    protected class RecentItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public RecentItem() {
            super(R.string.list_recent_files, R.drawable.ic_list_schedule, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.recent(iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View itemView = holder.itemView;
            iv = itemView.findViewById(R.id.icon);
            tv = itemView.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class OfflineItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public OfflineItem() {
            super(R.string.list_offline_files, R.drawable.ic_list_offline_files, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.offline(iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View itemView = holder.itemView;
            iv = itemView.findViewById(R.id.icon);
            tv = itemView.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class LinksItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public LinksItem() {
            super(R.string.list_links, R.drawable.ic_list_links, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            // root.mounts is read at click time from the fragment's current root, not captured
            // when the item was built.
            onExtendedMountListItemClicked.links(root.mounts, iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View itemView = holder.itemView;
            iv = itemView.findViewById(R.id.icon);
            tv = itemView.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class JobsItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public JobsItem() {
            super(R.string.list_jobs, R.drawable.ic_list_jobs, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            // Like links, the jobs entry passes the mounts of the fragment's current root at click
            // time.
            onExtendedMountListItemClicked.jobs(root.mounts, iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View itemView = holder.itemView;
            iv = itemView.findViewById(R.id.icon);
            tv = itemView.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class DeletedItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public DeletedItem() {
            super(R.string.list_deleted_files, R.drawable.ic_list_delete, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.deleted(iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View itemView = holder.itemView;
            iv = itemView.findViewById(R.id.icon);
            tv = itemView.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }
}
