package net.bradalin.android.app.media;

import java.util.Map;

import net.bradalin.android.app.Preferences;
import net.bradalin.api.rest.v2.data.Mounts;

public class MediaStoreUtils {
    /** The folder for media uploads when the app config names none. */
    static final String DEFAULT_UPLOAD_PATH = "/Camera Uploads";

    /**
     * The default media-upload destination: the app config's upload path ("mediaUploadPath") on
     * the primary hosted mount; null when the user has no such mount.
     */
    public static Preferences.MediaUploadDestination findDefaultAutoUploadLocation(Mounts mounts, Map<String, Object> cfg) {
        // The first mount that is both primary and hosted wins.
        for (Mounts.Mount m : mounts.mounts) {
            if (m.primary && "hosted".equals(m.origin)) {
                Preferences.MediaUploadDestination dest = new Preferences.MediaUploadDestination();
                Object path = cfg.get("mediaUploadPath");
                dest.mountId = m.id;
                // A missing or non-String config value falls back to the default folder.
                dest.path = path instanceof String ? (String) path : DEFAULT_UPLOAD_PATH;
                return dest;
            }
        }
        return null;
    }
}
