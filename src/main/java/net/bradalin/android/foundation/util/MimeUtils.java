package net.bradalin.android.foundation.util;

import android.webkit.MimeTypeMap;

public class MimeUtils {
    /** The MIME type for a file name's extension; application/octet-stream when unknown. */
    public static String getMimeType(String name) {
        // The extension is lower-cased before the lookup, so "PHOTO.JPG" is typed like
        // "photo.jpg". A name without an extension gives "", which finds nothing.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(PathUtils.getExtension(name).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }
}
