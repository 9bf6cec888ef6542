package net.bradalin.android.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.IBradalinActivity;

/**
 * Users' pictures for image views, read from the service in the background. The placeholder shows
 * until the picture is there, and stays when the user has none or it can't be read.
 */
public class ProfilePicture {
    private static final String TAG = ProfilePicture.class.getName();
    /**
     * The one shared instance; it holds no state, so every caller can use it.
     */
    private static final ProfilePicture instance = new ProfilePicture();

    public static ProfilePicture getInstance() {
        return instance;
    }

    /**
     * Shows the placeholder at once and starts loading userId's picture at size by size pixels.
     * size must be above zero, since the task divides by it.
     */
    public void setImageViewBitmap(IBradalinActivity activity, ImageView view, String userId, int size, int placeholderResId) {
        view.setImageResource(placeholderResId);
        // A reused view shows the user that it was set for last.
        view.setTag(userId);
        // The task is added to the activity's tasks before it runs, so the activity keeps it while
        // it works.
        activity.tasks().add(new PictureTask(view, userId, size, activity)).execute();
    }

    private static class PictureTask extends BradalinContextTask<ImageView, Void, Bitmap> {
        final String userId;
        final int size;

        PictureTask(ImageView view, String userId, int size, IBradalinActivity activity) {
            super(view, activity.tasks());
            this.userId = userId;
            this.size = size;
        }

        /** The picture decoded at the size asked: sampled down near it, then scaled to it. */
        @Override
        protected Bitmap doWork(Void... params) throws Exception {
            byte[] bytes = ((BradalinApp) contextEx().getContext().getApplicationContext()).api().picture(userId);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inJustDecodeBounds = false;
            // Sampling by the shorter side keeps the decoded picture at least about size wide. For
            // example, 1000 by 800 at size 200 gives 800 / 200 = 4. A picture smaller than size
            // gives 0, and an unreadable one gives a negative bound, so max keeps the factor at 1.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
            Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Null when the bytes don't decode. Otherwise the picture is scaled to a square, so a
            // picture with other proportions is stretched.
            return picture == null ? null : Bitmap.createScaledBitmap(picture, size, size, true);
        }

        @Override
        protected void onSuccess(Bitmap picture) {
            // The view may have been reused for another user since; only the user it was last set
            // for is shown.
            if (userId.equals(contextEx().getTag())) {
                contextEx().setImageBitmap(picture);
            }
        }

        @Override
        protected void onError(Exception e) {
            // A failure is only logged.
            Log.d(TAG, "No picture of " + userId, e);
        }
    }
}
