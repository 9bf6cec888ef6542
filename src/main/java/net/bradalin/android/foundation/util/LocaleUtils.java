package net.bradalin.android.foundation.util;

import android.content.Context;

/** The context an activity is attached to; the app keeps the system's locale. */
public class LocaleUtils {
    /**
     * Returns the same context, unchanged.
     */
    public static Context onAttach(Context context) {
        return context;
    }
}
