package net.bradalin.android.app.saf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/** The files kept offline: their mount, path and details, and where their local copy goes. */
public class DocumentCache extends SQLiteOpenHelper {
    private static DocumentCache instance;

    final Context context;

    DocumentCache(Context context) {
        super(context, "documents.db", null, 1);
        this.context = context;
    }

    /** The cache of the application that this context belongs to. */
    public static synchronized DocumentCache getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DocumentCache(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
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
        values.put("local_path", new File(context.getFilesDir(), "offline/" + mountId + path).getPath());
        getWritableDatabase().insertWithOnConflict("offline", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Drops the entry and its local copy. */
    public void removeOfflineFileByLocalPath(String localPath) {
        getWritableDatabase().delete("offline", "local_path = ?", new String[]{localPath});
        new File(localPath).delete();
    }
}
