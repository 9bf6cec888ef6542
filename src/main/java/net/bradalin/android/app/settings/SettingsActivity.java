/*
 * Shows the media settings and fills in the destination line. The destination is the saved one or,
 * when none is saved, the default worked out from the mounts and config passed in the intent.
 * While resumed the screen listens to preference changes and turns the upload watch and the backup
 * on or off through MediaWatchService, which also receives the permission results.
 */
package net.bradalin.android.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.io.Serializable;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.foundation.ui.TextViewPreference;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/** Media upload, backup and Wi-Fi-only switches, and where media uploads go. */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String EXTRA_CFG = SettingsActivity.class.getName() + ".EXTRA_CFG";
    private static final String EXTRA_MOUNTS = SettingsActivity.class.getName() + ".EXTRA_MOUNTS";

    /**
     * Both values travel as Serializable extras and are read back in onCreate; the cfg map must
     * itself be Serializable or the cast throws.
     */
    public static void start(Activity activity, Map<String, Object> cfg, Mounts mounts) {
        activity.startActivity(new Intent(activity, SettingsActivity.class)
                .putExtra(EXTRA_CFG, (Serializable) cfg)
                .putExtra(EXTRA_MOUNTS, mounts));
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findPreference, which finds nothing until the screen is loaded.
        addPreferencesFromResource(R.xml.settings);

        Mounts mounts = (Mounts) getIntent().getSerializableExtra(EXTRA_MOUNTS);
        Preferences.MediaUploadDestination dest = ((BradalinApp) getApplication()).prefs().getMediaUploadDestination();

        // A destination missing either part counts as unset; the default may be null too when the
        // user has no primary hosted mount.
        if (dest.mountId == null || dest.path == null) {
            dest = MediaStoreUtils.findDefaultAutoUploadLocation(mounts, (Map<String, Object>) getIntent().getSerializableExtra(EXTRA_CFG));
        }

        // The text is the mount's name followed by the path, so "Home" with "/Camera Uploads"
        // shows "Home/Camera Uploads"; it stays empty when dest is null or its mount is not
        // listed.
        String text = "";
        for (Mounts.Mount m : mounts.mounts) {
            if (dest != null && m.id.equals(dest.mountId)) {
                text = m.name + dest.path;
            }
        }
        ((TextViewPreference) findPreference(Preferences.MEDIA_UPLOAD_DESTINATION)).setText(text);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed and removed in onPause, so changes made while paused do
        // not reach this listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /** The switches act through MediaWatchService: the watch and the backup start and stop. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        BradalinApp app = (BradalinApp) getApplication();

        // Turning uploads off stops both the watch and the upload.
        if (Preferences.MEDIA_UPLOAD_ENABLED.equals(key)) {
            if (app.prefs().isMediaUploadEnabled()) {
                MediaWatchService.start(app);
            } else {
                MediaWatchService.stop(app);
                MediaWatchService.stopUpload(app);
            }
        } else if (Preferences.MEDIA_BACKUP_ENABLED.equals(key)) {
            if (app.prefs().isMediaBackupEnabled()) {
                // The stage is reset to "image" before the start, so each new backup begins from
                // that stage.
                app.prefs().setMediaBackupStage("image");
                MediaWatchService.startBackup(this);
            } else {
                MediaWatchService.stopBackup(app);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the results on with this activity so that MediaWatchService can act on the grant.
        MediaWatchService.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
