/*
 * Shows the user's places in a RecyclerView whose rows each bind themselves and handle their own
 * click. Subclasses turn the metadata root into rows through list(root), and reload swaps in that
 * list and redraws everything. onViewCreated reloads once with a null root, then observes the
 * metadata root for the view's lifetime and asks the cache to load, so each new root causes
 * another reload. Expandable groups splice their children into the shown list. Bookmark, device
 * and shared clicks go to the hosting activity, which must implement OnMountListItemClicked.
 */
package net.bradalin.android.app.browser.mounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * A list of the user's places, built by list(root) from the metadata root; list(null) is shown
 * until the root arrives. Clicks on bookmarks, devices and the shared entry go to the activity.
 */
public abstract class BaseMountListFragment extends BradalinFragment<BradalinApp> {

    /**
     * Null until the observer first delivers a root.
     */
    protected MetadataCache.Root root;
    protected List<MountListItem> items = new ArrayList<>();
    protected RecyclerView listView;

    /**
     * The hosting activity must implement this, because clicks() casts getActivity() to it.
     */
    public interface OnMountListItemClicked {
        void bookmark(Bookmarks.Bookmark bookmark, Mounts.Mount mount);

        void mount(Mounts.Mount mount);

        void shared();
    }

    /**
     * Called with null before any root arrives, then with each delivered root; the result becomes
     * the adapter's data.
     */
    protected abstract List<MountListItem> list(MetadataCache.Root root);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listView.setAdapter(new Adapter());

        return listView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the list from a null root at once, so the view has rows before the metadata
        // arrives.
        reload();

        // Observing with the view's lifecycle owner ties these updates to the view, not to the
        // fragment.
        app().metadata().root().observe(getViewLifecycleOwner(), new Observer<MetadataCache.Root>() {
            @Override
            public void onChanged(MetadataCache.Root r) {
                root = r;
                reload();
            }
        });
        // Requested after the observer is attached, so any root the cache then publishes reaches
        // onChanged.
        app().metadata().load(app());
    }

    /**
     * Rebuilds every row from the current root and redraws the whole list, with no finer change
     * notice.
     */
    protected void reload() {
        items = list(root);
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Throws ClassCastException if the host activity does not implement the interface.
     */
    OnMountListItemClicked clicks() {
        return (OnMountListItemClicked) getActivity();
    }

    public static class MountListViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind, so a recycled holder clicks the row it currently shows.
         */
        MountListItem item;

        public MountListViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick();
                }
            });
        }
    }

    class Adapter extends RecyclerView.Adapter<MountListViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // The row's type is the view type that picks the layout below.
            return items.get(position).getType();
        }

        @NonNull
        @Override
        public MountListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 2, a group's child, gets the child layout; types 0 and 1 share the top-level
            // layout.
            int layout = viewType == 2 ? R.layout.item_mount_list_child : R.layout.item_mount_list_toplevel;

            return new MountListViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MountListViewHolder holder, int position) {
            holder.item = items.get(position);
            holder.item.bind(holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /** A row: type 0 a top-level entry, 1 a group, 2 a group's child. */
    protected abstract class MountListItem {
        /**
         * Returns the view type: 0 top-level, 1 group, 2 child.
         */
        public abstract int getType();

        public abstract void bind(MountListViewHolder holder);

        public abstract void onClick();
    }

    protected abstract class TitledMountListItem extends MountListItem {
        final int icResId;

        TitledMountListItem(int icResId) {
            this.icResId = icResId;
        }

        abstract String title();

        @Override
        public void bind(MountListViewHolder holder) {
            ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageResource(icResId);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(title());
        }
    }

    protected abstract class ResourceMountListItem extends TitledMountListItem {
        final int titleResId;
        final int layoutResId;

        public ResourceMountListItem(int titleResId, int icResId, int layoutResId) {
            super(icResId);
            this.titleResId = titleResId;
            this.layoutResId = layoutResId;
        }

        @Override
        String title() {
            // Resolved through the fragment's getString on each bind.
            return getString(titleResId);
        }
    }

    /** A group whose children stand right after it in the parent list while it is expanded. */
    protected class ExpandableItem extends ResourceMountListItem {
        protected boolean expanded;
        final List<MountListItem> items;
        /**
         * The list holding this group; its children are spliced in right after the group.
         */
        final List<MountListItem> parent;

        public ExpandableItem(int titleResId, int icResId, List<MountListItem> items, List<MountListItem> parent) {
            super(titleResId, icResId, R.layout.item_mount_list_toplevel);
            this.items = items;
            this.parent = parent;
        }

        public void setExpanded(boolean expanded) {
            // Skipping an unchanged state keeps the children from being added twice or other rows
            // from being cut.
            if (expanded != this.expanded) {
                this.expanded = expanded;
                // Children go right after the group: a group at index 3 with 2 children puts them
                // at 4 and 5, and collapsing clears indices 4 up to 6, exclusive.
                int at = parent.indexOf(this) + 1;
                if (expanded) {
                    parent.addAll(at, items);
                } else {
                    // Relies on the children still sitting right after the group, so removing
                    // items.size() entries undoes the earlier addAll.
                    parent.subList(at, at + items.size()).clear();
                }
            }
        }

        @Override
        public void onClick() {
            // The splice reaches the screen only if parent is the list the adapter reads; the full
            // refresh then redraws every row.
            setExpanded(!expanded);
            listView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public int getType() {
            return 1;
        }
    }

    /** The bookmarks group; its open state is kept in the preferences. */
    protected class BookmarksItem extends ExpandableItem {
        public BookmarksItem(List<MountListItem> items, List<MountListItem> parent) {
            super(R.string.list_bookmarks, R.drawable.ic_list_bookmarks, items, parent);
        }

        @Override
        public void onClick() {
            // Toggled first, so the saved preference holds the state now shown.
            super.onClick();

            app().prefs().setBookmarksOpen(expanded);
        }
    }

    protected class BookmarkItem extends TitledMountListItem {
        final Bookmarks.Bookmark bookmark;
        final Mounts.Mount mount;

        public BookmarkItem(Bookmarks.Bookmark bookmark, Mounts.Mount mount) {
            super(R.drawable.ic_list_folder);
            this.bookmark = bookmark;
            this.mount = mount;
        }

        @Override
        String title() {
            return bookmark.name;
        }

        @Override
        public void onClick() {
            clicks().bookmark(bookmark, mount);
        }

        @Override
        public int getType() {
            // Bookmarks are group children and use the child layout.
            return 2;
        }
    }

    protected class DeviceItem extends TitledMountListItem {
        final Mounts.Mount mount;

        public DeviceItem(Mounts.Mount mount) {
            super(R.drawable.ic_list_device);
            this.mount = mount;
        }

        @Override
        String title() {
            return mount.name;
        }

        @Override
        public void onClick() {
            clicks().mount(mount);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /** Devices by name, ignoring case. */
    protected static class DeviceItemComparator implements Comparator<DeviceItem> {
        @Override
        public int compare(DeviceItem a, DeviceItem b) {
            // Ignores case, so names "b" and "A" sort as A before b.
            return a.mount.name.compareToIgnoreCase(b.mount.name);
        }
    }

    protected class SharedItem extends ResourceMountListItem {
        public SharedItem() {
            super(R.string.list_shared, R.drawable.ic_list_shared, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            clicks().shared();
        }

        @Override
        public int getType() {
            // Shared is a top-level row, like a device.
            return 0;
        }
    }
}
