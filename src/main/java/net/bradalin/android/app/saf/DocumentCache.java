/*
 * Keeps the offline files in one SQLite table keyed by mount and path, with size, modified time,
 * mime type and a local path under the app's files folder. addOfflineEntry writes or replaces a
 * row, getOfflineFiles reads every row as an FFileOffline, and removeOfflineFileByLocalPath drops
 * a row together with its copy. getInstance shares one instance per application context.
 */
package net.bradalin.android.app.saf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.foundation.util.PathUtils;

/** The files kept offline: their mount, path and details, and where their local copy goes. */
public class DocumentCache extends SQLiteOpenHelper {
    private static DocumentCache instance;

    final Context context;

    DocumentCache(Context context) {
        // Schema version 1; onCreate builds the table the first time the database file is opened.
        super(context, "documents.db", null, 1);
        this.context = context;
    }

    /** The cache of the application that this context belongs to. */
    public static synchronized DocumentCache getInstance(Context context) {
        // A new instance is made when there is none or the application context differs, and it is
        // always built on the application context, never an activity's.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DocumentCache(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows one row per file of a mount, and the unique local_path keeps two
        // rows from sharing one copy.
        db.execSQL("CREATE TABLE offline (mount_id TEXT NOT NULL, path TEXT NOT NULL, size INTEGER, mtime INTEGER,"
                + " mime TEXT, local_path TEXT NOT NULL UNIQUE, PRIMARY KEY (mount_id, path))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addOfflineEntry(String mountId, String path, long size, long mtime, String mime) {
        ContentValues values = new ContentValues();
        values.put("mount_id", mountId);
        values.put("path", path);
        values.put("size", size);
        values.put("mtime", mtime);
        values.put("mime", mime);
        // Mount "m1" and path "/docs/a.txt" give "offline/m1/docs/a.txt" under the files folder;
        // the path's leading slash does the joining.
        values.put("local_path", new File(context.getFilesDir(), "offline/" + mountId + path).getPath());
        // Adding the same mount and path again replaces the row, which is how the sync refreshes
        // size and time.
        getWritableDatabase().insertWithOnConflict("offline", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<FFile> getOfflineFiles() {
        List<FFile> files = new ArrayList<>();
        // The column indexes below follow this projection's order, and the try closes the cursor.
        try (Cursor c = getReadableDatabase().query("offline", new String[]{"mount_id", "path", "size", "mtime", "mime", "local_path"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                OfflineFilesProvider.FFileOffline f = new OfflineFilesProvider.FFileOffline();
                f.mountId = c.getString(0);
                f.path = c.getString(1);
                f.name = PathUtils.last(f.path);
                f.size = c.getLong(2);
                f.mtime = c.getLong(3);
                f.mime = c.getString(4);
                f.localPath = c.getString(5);
                // An offline row slides open to its delete, which only drops the local copy.
                f.permWrite = true;
                files.add(f);
            }
        }
        return files;
    }

    /** Drops the entry and its local copy. */
    public void removeOfflineFileByLocalPath(String localPath) {
        getWritableDatabase().delete("offline", "local_path = ?", new String[]{localPath});
        // The row goes first, then the file; File.delete returns false without throwing when the
        // file does not exist.
        new File(localPath).delete();
    }
}
