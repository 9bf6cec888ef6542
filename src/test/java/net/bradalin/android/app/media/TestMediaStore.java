package net.bradalin.android.app.media;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.bradalin.android.app.QueryOnlyProvider;

/**
 * The media store for the tests: photos and videos on external storage, each a file path with the
 * time it was taken; it answers the "datetaken > N" selections, in the order they were added unless
 * asked for "datetaken" order.
 */
public class TestMediaStore extends QueryOnlyProvider {
    /** "images" or "video", the path and when it was taken. */
    public static final List<Object[]> media = new ArrayList<>();
    /** How many rows a cursor gives before the store is gone, as when its process dies. */
    public static int readable;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection) {
            @Override
            public boolean onMove(int oldPosition, int newPosition) {
                // Rows at or past readable throw; readable 0 fails the first move.
                if (newPosition >= readable) {
                    throw new IllegalStateException("The media store is gone");
                }
                return super.onMove(oldPosition, newPosition);
            }
        };
        List<Object[]> rows = new ArrayList<>();
        // The number after the last ">" bounds datetaken, e.g. "datetaken > 1000" gives 1000; no
        // selection admits every row; a selection without a number throws.
        long after = selection == null ? Long.MIN_VALUE : Long.parseLong(selection.replaceAll(".*>\\s*", ""));
        for (Object[] m : media) {
            // Only ".../external/<kind>" URIs match, kind being "images" or "video", and only rows
            // taken strictly after the bound.
            if (uri.getPathSegments().get(0).equals("external") && uri.getPathSegments().get(1).equals(m[0]) && (long) m[2] > after) {
                // Columns: id (index in media), file name (last path part), time taken, path
                // twice; the projection must have these five, in this order.
                rows.add(new Object[]{media.indexOf(m), m[1].toString().replaceAll(".*/", ""), m[2], m[1], m[1]});
            }
        }
        if ("datetaken".equals(sort)) {
            // Ascending by time taken; any other sort keeps the order the media were added.
            rows.sort(Comparator.comparingLong(r -> (long) r[2]));
        }
        rows.forEach(cursor::addRow);
        return cursor;
    }
}
