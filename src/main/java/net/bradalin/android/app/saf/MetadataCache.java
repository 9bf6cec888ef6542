/*
 * Fetches mounts, bookmarks and app config in one background run per load() and publishes them
 * together as one Root through a LiveData. When any of the three calls fails the error is only
 * logged and observers keep the previous value.
 */
package net.bradalin.android.app.saf;

import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;

/** The user's mounts, bookmarks and the app config, loaded from the service in the background. */
public class MetadataCache {
    private static final String TAG = MetadataCache.class.getName();
    final MutableLiveData<Root> root = new MutableLiveData<>();

    public LiveData<Root> root() {
        return root;
    }

    public void load(final BradalinApp app) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BradalinApi api = app.api();
                    Root r = new Root();
                    r.mounts = api.mounts().get();
                    r.bookmarks = api.self().bookmarks().get();
                    r.cfg = api.config();
                    // Posted only after all three calls succeed, so a published Root never lacks a
                    // part.
                    root.postValue(r);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load the metadata.", e);
                }
            }
        });
    }

    public static class Root {
        public Mounts mounts;
        public Bookmarks bookmarks;
        public Map<String, Object> cfg;

        /**
         * A linear search by id; it returns null when no mount matches and needs mounts to be set.
         */
        public Mounts.Mount findMount(String id) {
            for (Mounts.Mount m : mounts.mounts) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }
    }
}
