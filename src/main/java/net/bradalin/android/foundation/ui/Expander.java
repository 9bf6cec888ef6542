package net.bradalin.android.foundation.ui;

import android.view.View;

/** Opens a view by fading it in over the duration, and closes it. */
public class Expander {
    public static void expand(View view, int duration) {
        // The alpha goes to 0 before the view is shown, so the fade starts from transparent.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(duration);
    }

    public static void collapse(View view, int duration) {
        // Cancelling stops a fade-in that is still running from going on after the view is gone.
        view.animate().cancel();
        view.setVisibility(View.GONE);
    }
}
