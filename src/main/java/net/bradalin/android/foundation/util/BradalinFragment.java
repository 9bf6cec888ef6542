/*
 * Base fragment that gives subclasses typed access to the application object and guarded ways to
 * show dialogs. The app field is filled in onAttach from the context's application, so app() is
 * null before the first attach. RunWhenAttached wraps deferred work so that it runs only while the
 * fragment has an activity, and showDialog does nothing when the fragment is not added.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import net.bradalin.android.foundation.app.ABradalinApp;

public abstract class BradalinFragment<A extends ABradalinApp> extends Fragment {

    private static final String TAG = BradalinFragment.class.getName();

    protected A app;

    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        app = (A) context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    abstract public class RunWhenAttached implements Runnable {

        @Override
        public void run() {

            if (getActivity() != null) {
                work();
            }
        }

        public abstract void work();
    }

    protected void showDialog(DialogFragment dialog, String tag) {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        dialog.show(fm, tag);
    }

    protected void showActivityDialog(DialogFragment dialog, String tag) {
        FragmentActivity activity = getActivity();
        // Dialogs go through the activity's fragment manager only when the activity is a
        // BradalinActivity. Otherwise, including when the fragment is detached and getActivity()
        // is null, a warning is logged and the dialog is not shown.
        if (activity instanceof BradalinActivity) {
            ((BradalinActivity) activity).showDialog(dialog, tag);
        } else {
            Log.w(TAG,
                    "Activity " + activity + " not an instance of BradalinActivity.");
        }
    }

    public A app() {
        return app;
    }
}
