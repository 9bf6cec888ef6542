package net.bradalin.android.foundation.util;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * A dialog fragment that knows the application, typed as A.
 */
public abstract class BradalinDialogFragment<A extends ABradalinApp> extends DialogFragment {

    protected A app;

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast checks only against the erased type, so an application that isn't A fails
        // later, where app is used as A.
        app = (A) context.getApplicationContext();

        onAttachDo(context);
    }

    /** Called on every attach, after app() is set. */
    protected void onAttachDo(Context context) {
    }

    /** Tells the host (the parent fragment, else the activity) that action was taken, if it listens. */
    protected void invokeActionHandler(int action) {
        // The parent fragment is taken only if it listens; otherwise the activity is.
        Object host = getParentFragment() instanceof ActionHandler ? getParentFragment() : getActivity();

        // A host that doesn't listen gets nothing, and the action is dropped.
        if (host instanceof ActionHandler) {
            ((ActionHandler) host).onDialogAction(this, action);
        }
    }

    public interface ActionHandler {
        void onDialogAction(BradalinDialogFragment<?> dialog, int action);
    }

    public A app() {
        return app;
    }
}
