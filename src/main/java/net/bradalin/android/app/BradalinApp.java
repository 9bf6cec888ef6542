package net.bradalin.android.app;

import android.util.Log;

import java.util.Set;

import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.SignIn;
import net.bradalin.app.R;

public class BradalinApp extends ABradalinApp {
    private static final String TAG = BradalinApp.class.getName();

    Preferences prefs;
    final TaskManager tasks = new TaskManager();
    final MetadataCache metadata = new MetadataCache();
    Set<FFile> selectedFiles;

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = new Preferences(this);
    }

    public Preferences prefs() {
        return prefs;
    }

    /** The user's mounts, bookmarks and app config, as last loaded. */
    public MetadataCache metadata() {
        return metadata;
    }

    /** Files kept for an operation that is to be done again, such as a copy after a clash. */
    public void setSelectedFiles(Set<FFile> files) {
        selectedFiles = files;
    }

    public Set<FFile> getSelectedFiles() {
        return selectedFiles;
    }

    public TaskManager getTasks() {
        return tasks;
    }

    /** The service's address: a setting, with the app's default. */
    public String getServer() {
        return prefs.getServer(getString(R.string.server_default));
    }

    /** The user's token, asked of sign-in when the app has none yet. */
    public String getAccessToken() {
        String token = prefs.getAccessToken();

        if (token == null) {
            try {
                token = SignIn.token(getServer());
                prefs.setAccessToken(token);
            } catch (Exception e) {
                Log.w(TAG, "Sign-in failed.", e);
            }
        }

        return token;
    }

    @Override
    public BradalinApi api() {
        return new BradalinApi(getServer(), getAccessToken());
    }
}
