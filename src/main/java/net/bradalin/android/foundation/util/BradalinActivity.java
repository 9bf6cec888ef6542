/*
 * Base activity for the app's screens. It gives typed access to the application object, holds a
 * shared TaskManager, and passes back presses to one optional handler. It also has helpers for
 * clearing the back stack and showing dialogs. The base context is wrapped through LocaleUtils
 * before the activity attaches to it. The app field is set in onCreate, so app() returns null
 * until then.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import net.bradalin.android.foundation.app.ABradalinApp;

public abstract class BradalinActivity<A extends ABradalinApp> extends
        FragmentActivity implements IBradalinActivity {

    private static final String TAG = BradalinActivity.class.getName();

    protected A app;

    protected BackHandler backHandler;

    protected TaskManager tasks = new TaskManager();

    @Override
    public TaskManager tasks() {
        return tasks;
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(LocaleUtils.onAttach(base));
    }

    @Override
    public void onBackPressed() {

        // A handler that returns true consumes the press. If it returns false, or no handler is
        // set, the default back behaviour runs.
        if (backHandler != null) {
            if (backHandler.onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so fragments restored during it can already use app().
        // Throws ClassCastException if the application is not an ABradalinApp.
        this.app = (A) getApplicationContext();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public A app() {
        return app;
    }

    public void clearBackstack() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack only queues a pop, so the count stays fixed during the loop and one pop
            // is queued per entry. The IllegalStateException thrown once state has been saved is
            // swallowed, leaving the stack as it was.
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    public void showDialog(DialogFragment dialog, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            dialog.show(fm, tag);
        }
    }

    /**
     * Only one handler is held at a time: setBackHandler replaces the previous one, and passing
     * null restores default back handling.
     */
    public interface BackHandler {
        boolean onBackPressed();
    }
}
