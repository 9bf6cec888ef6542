package net.bradalin.android.app.saf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider at the saf authority that the offline files' sync adapter is declared for: the
 * system runs a sync only when the authority has one. It serves nothing.
 */
public class OfflineSyncProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // true: the provider loads, which the sync adapter needs.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Serves nothing: every query and change answers null or 0.
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
