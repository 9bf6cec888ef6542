/*
 * Builds a shorter mount list from the metadata root: a bookmarks group holding only bookmarks
 * whose mount exists, the device mounts in sorted order, then the shared entry, with no
 * connectors, fixed local entries or side effects. Without a root it returns an empty list.
 */
package net.bradalin.android.app.browser.mounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;

public class MountListFragment extends BaseMountListFragment {
    private final static String TAG = MountListFragment.class.getCanonicalName();

    @Override
    protected List<MountListItem> list(MetadataCache.Root root) {
        List<MountListItem> l = new ArrayList<>();

        if (root == null) {
            return l;
        }

        List<MountListItem> bookmarks = new ArrayList<>();

        for (Bookmarks.Bookmark b : root.bookmarks.bookmarks) {
            Mounts.Mount mount = root.findMount(b.mountId);

            if (mount != null) {
                bookmarks.add(new BookmarkItem(b, mount));
            }
        }

        // The group is added only when at least one bookmark resolved, opened as the stored
        // preference says.
        if (!bookmarks.isEmpty()) {
            BookmarksItem bookmarksItem = new BookmarksItem(bookmarks, l);

            l.add(bookmarksItem);

            bookmarksItem.setExpanded(app().prefs().isBookmarksOpen());
        }

        List<DeviceItem> deviceItems = new ArrayList<>();

        for (Mounts.Mount m : root.mounts.mounts) {
            if (m.type.equals("device")) {
                deviceItems.add(new DeviceItem(m));
            }
        }

        Collections.sort(deviceItems, new DeviceItemComparator());

        l.addAll(deviceItems);

        l.add(new SharedItem());

        return l;
    }
}
