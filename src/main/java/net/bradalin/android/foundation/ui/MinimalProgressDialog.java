package net.bradalin.android.foundation.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** A dialog with nothing but a spinning progress bar. */
public class MinimalProgressDialog extends Dialog {
    public MinimalProgressDialog(Context context) {
        super(context);

        // A window feature must be requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // Back and touches outside don't dismiss it; whoever shows it must dismiss it.
        setCancelable(false);
    }
}
