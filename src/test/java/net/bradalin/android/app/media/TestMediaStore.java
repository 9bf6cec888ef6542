package net.bradalin.android.app.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The media store for the tests: photos and videos on external storage, each a file path with the
 * time it was taken; it answers the "datetaken > N" selections.
 */
public class TestMediaStore extends ContentProvider {
    /** "images" or "video", the path and when it was taken. */
    public static final List<Object[]> media = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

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

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
