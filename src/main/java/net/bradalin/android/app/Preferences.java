/*
 * Wraps the default shared preferences in typed getters and setters, one key constant per setting.
 * Every setter writes with apply, so the new value is in memory at once and reaches disk later.
 * Most getters return a fixed default when the key is absent. The media upload watermark differs:
 * its first read stores the current time, and its setter only moves it forward. Sort descriptions
 * are kept per location, under the FILE_COMPARATOR prefix joined with the location's id.
 */
package net.bradalin.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, in the default shared preferences, where the settings screen stores its
 * switches under the same keys.
 */
public class Preferences {
    public static final String SERVER = "server";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_ID = "user_id";
    public static final String FIRST_TIMER = "first_timer";
    public static final String BOOKMARKS_OPEN = "bookmarks_open";
    public static final String MEDIA_UPLOAD_ENABLED = "media_upload_enabled";
    public static final String MEDIA_BACKUP_ENABLED = "media_backup_enabled";
    public static final String MEDIA_UPLOAD_WIFI_ONLY = "media_upload_wifi_only";
    public static final String MEDIA_BACKUP_STAGE = "media_backup_stage";
    public static final String MEDIA_UPLOAD_MOUNT = "media_upload_mount";
    public static final String MEDIA_UPLOAD_PATH = "media_upload_path";
    public static final String MEDIA_UPLOAD_DESTINATION = "media_upload_destination";
    public static final String OFFLINE_USED = "offline_used";
    public static final String MEDIA_AUTOUPLOAD_LAST = "media_autoupload_last";
    public static final String MEDIA_BACKUP_LAST = "media_backup_last";
    /**
     * A prefix, not a whole key: the two sort-description methods append a location id after the
     * dot, so each location keeps its own entry.
     */
    public static final String FILE_COMPARATOR = "file_comparator.";

    final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getServer(String defaultServer) {
        return prefs.getString(SERVER, defaultServer);
    }

    public String getAccessToken() {
        // Null when none is stored, which BradalinApp takes as the cue to run sign-in.
        return prefs.getString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(String token) {
        prefs.edit().putString(ACCESS_TOKEN, token).apply();
    }

    public String getUserId() {
        return prefs.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        prefs.edit().putString(USER_ID, userId).apply();
    }

    public boolean isFirstTimer() {
        // Defaults to true, so a fresh install reads as a first timer until setFirstTimer(false)
        // is stored.
        return prefs.getBoolean(FIRST_TIMER, true);
    }

    public void setFirstTimer(boolean firstTimer) {
        prefs.edit().putBoolean(FIRST_TIMER, firstTimer).apply();
    }

    public boolean isBookmarksOpen() {
        return prefs.getBoolean(BOOKMARKS_OPEN, true);
    }

    public void setBookmarksOpen(boolean open) {
        prefs.edit().putBoolean(BOOKMARKS_OPEN, open).apply();
    }

    public boolean isMediaUploadEnabled() {
        return prefs.getBoolean(MEDIA_UPLOAD_ENABLED, false);
    }

    public void setMediaUploadEnabled(boolean enabled) {
        prefs.edit().putBoolean(MEDIA_UPLOAD_ENABLED, enabled).apply();
    }

    public boolean isMediaBackupEnabled() {
        return prefs.getBoolean(MEDIA_BACKUP_ENABLED, false);
    }

    public void setMediaBackupEnabled(boolean enabled) {
        prefs.edit().putBoolean(MEDIA_BACKUP_ENABLED, enabled).apply();
    }

    public boolean isMediaUploadWifiOnly() {
        // Defaults to true: until the user turns it off, constrained media uploads wait while the
        // active network is metered.
        return prefs.getBoolean(MEDIA_UPLOAD_WIFI_ONLY, true);
    }

    public void setMediaUploadWifiOnly(boolean wifiOnly) {
        prefs.edit().putBoolean(MEDIA_UPLOAD_WIFI_ONLY, wifiOnly).apply();
    }

    public String getMediaBackupStage() {
        // "image" is the stage backup starts in when none is stored.
        return prefs.getString(MEDIA_BACKUP_STAGE, "image");
    }

    /**
     * The watermark of media upload: when the newest photo or video queued was taken. Until one
     * is queued, the time it was first asked for, so media from before upload was on is left to
     * backup.
     */
    public long getMediaAutouploadLast() {
        // Tested with contains rather than a read default, so the first read stores the current
        // time and every later read, across restarts too, returns that same time until a newer one
        // is set.
        if (!prefs.contains(MEDIA_AUTOUPLOAD_LAST)) {
            prefs.edit().putLong(MEDIA_AUTOUPLOAD_LAST, System.currentTimeMillis()).apply();
        }
        // The 0 default is never reached, because the apply above has already put the value in
        // memory.
        return prefs.getLong(MEDIA_AUTOUPLOAD_LAST, 0);
    }

    /** Moves the watermark forward; an older time leaves it. */
    public void setMediaAutouploadLast(long taken) {
        // Compares through the getter, so the first call also stores the current time before
        // comparing. For example, with the watermark at 1000, a taken time of 900 leaves it at
        // 1000, while 1200 stores 1200.
        if (taken > getMediaAutouploadLast()) {
            prefs.edit().putLong(MEDIA_AUTOUPLOAD_LAST, taken).apply();
        }
    }

    /** When the newest photo or video that backup queued in its stage was taken. */
    public long getMediaBackupLast() {
        // 0 when backup has queued nothing yet.
        return prefs.getLong(MEDIA_BACKUP_LAST, 0);
    }

    public void setMediaBackupLast(long taken) {
        // Unlike the upload watermark, any value is stored, an older one too.
        prefs.edit().putLong(MEDIA_BACKUP_LAST, taken).apply();
    }

    public String getMediaUploadMount() {
        return prefs.getString(MEDIA_UPLOAD_MOUNT, null);
    }

    public String getMediaUploadPath() {
        return prefs.getString(MEDIA_UPLOAD_PATH, null);
    }

    public void setMediaBackupStage(String stage) {
        prefs.edit().putString(MEDIA_BACKUP_STAGE, stage).apply();
    }

    public boolean getOfflineUsed() {
        return prefs.getBoolean(OFFLINE_USED, false);
    }

    public void setOfflineUsed(boolean used) {
        prefs.edit().putBoolean(OFFLINE_USED, used).apply();
    }

    /** How a location's files are sorted (Sorter.description()), or null for the default. */
    public String getFileComparatorDescription(String locationId) {
        return prefs.getString(FILE_COMPARATOR + locationId, null);
    }

    public void setFileComparatorDescription(String locationId, String description) {
        prefs.edit().putString(FILE_COMPARATOR + locationId, description).apply();
    }

    public MediaUploadDestination getMediaUploadDestination() {
        MediaUploadDestination dest = new MediaUploadDestination();
        // Reads the same two keys as getMediaUploadMount and getMediaUploadPath; either field is
        // null when unset.
        dest.mountId = prefs.getString(MEDIA_UPLOAD_MOUNT, null);
        dest.path = prefs.getString(MEDIA_UPLOAD_PATH, null);
        return dest;
    }

    public void setMediaUploadDestination(MediaUploadDestination dest) {
        // Both keys go in one edit, so mount and path change together.
        prefs.edit().putString(MEDIA_UPLOAD_MOUNT, dest.mountId).putString(MEDIA_UPLOAD_PATH, dest.path).apply();
    }

    /** Where media uploads go: a mount and a folder path in it. */
    public static class MediaUploadDestination {
        public String mountId;
        public String path;
    }
}
