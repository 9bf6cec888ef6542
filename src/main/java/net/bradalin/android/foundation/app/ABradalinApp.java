package net.bradalin.android.foundation.app;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import net.bradalin.api.BradalinApi;

/**
 * The application of an app built on the foundation: its service client, toasts and snacks.
 */
public abstract class ABradalinApp extends Application {

    public abstract BradalinApi api();

    /** Whether an upload under this constraint may go now; one with none always may. */
    public abstract boolean isConstrainedUploadAllowed(String constraint);

    /** Tells the user, with a notification, that they need to sign in again. */
    public abstract void authFailNotify();

    /** Asks sign-in again, in the background, for the activity's user. */
    public abstract void authRequestAsync(Activity activity);

    /** What a failed upload's notification opens: the folder it was to go to. */
    public abstract Intent uploadFailIntent(String mount, String path);

    /** What an uploaded file's notification opens: the folder that holds it. */
    public abstract Intent uploadOkIntent(String mount, String path);

    /** The actions that the app has for an uploaded file. */
    public abstract NotificationCompat.Action[] uploadOkActions(String mount, String path);

    /** The app's account, for the sync of offline files. */
    public Account getAccount() {
        // The account's name is the app's label and its type is the package name.
        return new Account(getApplicationInfo().loadLabel(getPackageManager()).toString(), getPackageName());
    }

    public void toast(Context ctx, int resId) {
        toast(ctx, getResources().getString(resId));
    }

    public void toast(Context ctx, String text) {
        // With no context the application is used, so a toast can still be shown.
        Toast.makeText(ctx != null ? ctx : this, text, Toast.LENGTH_LONG).show();
    }

    public void snack(Activity activity, String text, int duration) {
        snack(activity, text, duration, null);
    }

    /**
     * Shows text in a bar at the bottom of the activity's content, with the action's button if one
     * is given. duration as a snackbar's: -2 stays, -1 is short, 0 is long, and any other value is
     * milliseconds.
     */
    public void snack(Activity activity, String text, int duration, final SnackAction action) {
        // With no activity there is nowhere to show the bar, so nothing is shown.
        if (activity == null) {
            return;
        }

        final ViewGroup content = activity.findViewById(android.R.id.content);
        final LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(0xff323232);
        bar.setPadding(32, 16, 16, 16);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(0xffffffff);
        // Width 0 with weight 1: the message takes the room that the button leaves.
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (action != null) {
            Button button = new Button(activity);
            button.setText(action.name());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bar is removed before the action runs, so the action sees it gone.
                    content.removeView(bar);
                    action.onClick(v);
                }
            });
            bar.addView(button);
        }

        // These are frame layout params with bottom gravity, so the bar is laid over the bottom of
        // the content.
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // -2 is only removed by its button, so a bar that stays and has no action remains while
        // the activity does.
        if (duration != -2) {
            // The removal is posted to the main looper, so it runs on the main thread. For
            // example, -1 waits 1500 ms, 0 waits 2750 ms and 4000 waits 4000 ms.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    content.removeView(bar);
                }
            }, duration == -1 ? 1500 : duration == 0 ? 2750 : duration);
        }
    }

    /**
     * name is the button's text; onClick runs after the bar is removed.
     */
    public interface SnackAction {
        String name();

        void onClick(View v);
    }
}
