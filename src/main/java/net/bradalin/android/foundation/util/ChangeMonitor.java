/*
 * Sends broadcasts inside the app about mounts: either a change to a path in a mount, with an
 * optional extra naming what caused it, or the removal of a mount. Actions and extra keys start
 * with the class name, so they differ from any other app's keys.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;
import android.content.Intent;

/** Tells the app's own receivers that a file of a mount changed. */
public class ChangeMonitor {
    public static final String ACTION_CHANGE = ChangeMonitor.class.getName() + ".ACTION_CHANGE";
    public static final String EXTRA_MOUNT = ChangeMonitor.class.getName() + ".EXTRA_MOUNT";
    public static final String EXTRA_PATH = ChangeMonitor.class.getName() + ".EXTRA_PATH";

    /** What changed it, such as the local file that an upload came from. */
    public static final String EXTRA_EXTRA = ChangeMonitor.class.getName() + ".EXTRA_EXTRA";

    public static final String ACTION_MOUNT_REMOVED = ChangeMonitor.class.getName() + ".ACTION_MOUNT_REMOVED";

    public static void broadcastMountRemoved(Context ctx, String mount) {
        // setPackage limits delivery to receivers in this app's own package; broadcastChange does
        // the same.
        ctx.sendBroadcast(new Intent(ACTION_MOUNT_REMOVED).setPackage(ctx.getPackageName()).putExtra(EXTRA_MOUNT, mount));
    }

    public static void broadcastChange(Context ctx, String mount, String path) {
        // Without a source, EXTRA_EXTRA is put as null, so receivers reading it get null.
        broadcastChange(ctx, mount, path, null);
    }

    public static void broadcastChange(Context ctx, String mount, String path, String extra) {
        ctx.sendBroadcast(new Intent(ACTION_CHANGE).setPackage(ctx.getPackageName())
                .putExtra(EXTRA_MOUNT, mount).putExtra(EXTRA_PATH, path).putExtra(EXTRA_EXTRA, extra));
    }
}
