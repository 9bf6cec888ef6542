/*
 * Asks the user how to settle a name clash at a copy or move destination and reports the choice to
 * the target fragment. create stores the operation code and destination in the arguments; the
 * three buttons read them back and pass them unchanged to the matching callback. The callbacks are
 * set only when the target fragment implements ConflictDialogCallbacks; otherwise the buttons just
 * close the dialog.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class ConflictDialogFragment extends BradalinDialogFragment<BradalinApp> {

    public static final String TAG = ConflictDialogFragment.class.getName();

    public static final String ARG_OP = TAG + ".ARG_OP";
    public static final String ARG_DST = TAG + ".ARG_DST";

    /**
     * Operation codes passed in via create and handed back through the callbacks as they were
     * given.
     */
    public static final int OP_COPY = 0;
    public static final int OP_MOVE = 1;

    public static ConflictDialogFragment create(Fragment target, int op, FFile dst) {
        Bundle b = new Bundle();
        b.putInt(ARG_OP, op);
        b.putSerializable(ARG_DST, dst);

        ConflictDialogFragment frag = new ConflictDialogFragment();
        frag.setArguments(b);
        frag.setTargetFragment(target, 0);

        return frag;
    }

    /**
     * Stays null when the target fragment does not implement the interface, so every call on it
     * below is guarded.
     */
    ConflictDialogCallbacks callbacks;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    @Override
    public void onAttachDo(Context activity) {
        if (getTargetFragment() instanceof ConflictDialogCallbacks) {
            callbacks = (ConflictDialogCallbacks) getTargetFragment();
        }
    }

    /**
     * Reached from the Cancel button and from back or outside-touch cancellation, so both report
     * onConflictDialogCancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onConflictDialogCancel();
        }

        dialog.dismiss();
    }

    private Dialog dialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.frag_conflicts, null);

        final Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.conflict_dialog_title).setView(view).create();

        final Button cancelButton = (Button)view.findViewById(R.id.conflict_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike dismiss, runs onCancel, which is what reports the cancel
                // callback.
                dialog.cancel();
            }
        });

        final Button skipButton = (Button)view.findViewById(R.id.conflict_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    // dst is read from the arguments Bundle, so it is the destination given to
                    // create, also after the fragment is re-created.
                    callbacks.onConflictDialogSkip(getArguments().getInt(ARG_OP), (FFile)getArguments().getSerializable(ARG_DST));
                }

                // dismiss does not run onCancel, so choosing Skip or Rename never also reports a
                // cancel.
                dialog.dismiss();
            }
        });

        final Button renameButton = (Button)view.findViewById(R.id.conflict_rename);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onConflictDialogRename(getArguments().getInt(ARG_OP), (FFile)getArguments().getSerializable(ARG_DST));
                }

                dialog.dismiss();
            }
        });

        return dialog;
    }

    public static interface ConflictDialogCallbacks {
        public void onConflictDialogSkip(int op, FFile dst);

        public void onConflictDialogRename(int op, FFile dst);

        public void onConflictDialogCancel();
    }

}
