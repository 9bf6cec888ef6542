package net.bradalin.android.app.media;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.QueryOnlyProvider;

/**
 * The media store for the tests: photos and videos on external storage, each a file path with the
 * time it was taken; it answers the "datetaken > N" selections.
 */
public class TestMediaStore extends QueryOnlyProvider {
    /** "images" or "video", the path and when it was taken. */
    public static final List<Object[]> media = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        long after = selection == null ? Long.MIN_VALUE : Long.parseLong(selection.replaceAll(".*>\\s*", ""));
        for (Object[] m : media) {
            if (uri.getPathSegments().get(0).equals("external") && uri.getPathSegments().get(1).equals(m[0]) && (long) m[2] > after) {
                cursor.addRow(new Object[]{media.indexOf(m), m[1].toString().replaceAll(".*/", ""), m[2], m[1], m[1]});
            }
        }
        return cursor;
    }
}
