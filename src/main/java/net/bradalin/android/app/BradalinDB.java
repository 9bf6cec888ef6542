package net.bradalin.android.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: the queue of media uploads. */
public class BradalinDB extends SQLiteOpenHelper {
    /** How long after a try the next one is due, for each try so far. */
    static final long RETRY_DELAY = 60 * 1000;

    public BradalinDB(Context context) {
        // Version 1 with an empty onUpgrade: a changed schema needs a higher version and an
        // upgrade step here.
        super(context, "bradalin.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // src_path is unique, so a file is queued once; AUTOINCREMENT never reuses an id, so id
        // order is queue order and nextAfter's cursor never skips a newer row.
        db.execSQL("CREATE TABLE uploads (id INTEGER PRIMARY KEY AUTOINCREMENT, src_path TEXT NOT NULL UNIQUE,"
                + " upload_constraint TEXT, attempts INTEGER NOT NULL DEFAULT 0, next_try INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** A queued upload of a local file. */
    public static class UploadEntry {
        public long id;
        public String srcPath;
        public String constraint;
        public int attempts;
    }

    /** Queues a file, due now; a file already queued stays as it is. */
    void add(String srcPath, String constraint) {
        ContentValues values = new ContentValues();
        values.put("src_path", srcPath);
        values.put("upload_constraint", constraint);
        values.put("next_try", System.currentTimeMillis());
        // An existing row for the path keeps its attempts and due time.
        getWritableDatabase().insertWithOnConflict("uploads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    void remove(String srcPath) {
        getWritableDatabase().delete("uploads", "src_path = ?", new String[]{srcPath});
    }

    /** The first due entry, in queue order, after the entry with this id. */
    UploadEntry nextAfter(long id) {
        // At most one row: the lowest id among those due by now.
        try (Cursor c = getReadableDatabase().query("uploads", new String[]{"id", "src_path", "upload_constraint", "attempts"},
                "id > ? AND next_try <= ?", new String[]{String.valueOf(id), String.valueOf(System.currentTimeMillis())},
                null, null, "id", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            UploadEntry entry = new UploadEntry();
            entry.id = c.getLong(0);
            entry.srcPath = c.getString(1);
            entry.constraint = c.getString(2);
            entry.attempts = c.getInt(3);
            return entry;
        }
    }

    /** Counts a try; the next one is due later, the more so the more tries there were. */
    void attempt(long id) {
        // The right side sees attempts before the increment, so the delay is the new count times a
        // minute: the third try sets next_try to now plus 3 minutes.
        getWritableDatabase().execSQL("UPDATE uploads SET attempts = attempts + 1, next_try = ? + (attempts + 1) * ? WHERE id = ?",
                new Object[]{System.currentTimeMillis(), RETRY_DELAY, id});
    }

    /** When the next entry is due, or -1 when the queue is empty. */
    long earliest() {
        // MIN over an empty table gives one NULL row, hence the null check.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT MIN(next_try) FROM uploads", null)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        }
    }
}
