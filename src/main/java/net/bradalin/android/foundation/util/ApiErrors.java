package net.bradalin.android.foundation.util;

import net.bradalin.api.http.errors.HttpException;

/** The cause of a failed service call, from the exception or one that it wraps. */
public class ApiErrors {
    public static final int SIGN_IN_NEEDED = 1;
    public static final int NOT_FOUND = 4;

    public static int cause(Throwable e) {
        // The causes are walked from the outermost inward, and the first one that matches decides.
        for (; e != null; e = e.getCause()) {
            if (e instanceof HttpException.Unauthorized) {
                return SIGN_IN_NEEDED;
            }
            if (e instanceof HttpException.NotFound) {
                return NOT_FOUND;
            }
        }
        // 0 when nothing matches, e is null included.
        return 0;
    }
}
