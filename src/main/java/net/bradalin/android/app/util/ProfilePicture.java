package net.bradalin.android.app.util;

import android.widget.ImageView;

import net.bradalin.android.foundation.util.IBradalinActivity;

/**
 * Users' pictures for image views. The service (and its stand-in) keeps no pictures of users, so
 * every user shows the placeholder.
 */
public class ProfilePicture {
    private static final ProfilePicture instance = new ProfilePicture();

    public static ProfilePicture getInstance() {
        return instance;
    }

    public void setImageViewBitmap(IBradalinActivity activity, ImageView view, String userId, int size, int placeholderResId) {
        view.setImageResource(placeholderResId);
    }
}
