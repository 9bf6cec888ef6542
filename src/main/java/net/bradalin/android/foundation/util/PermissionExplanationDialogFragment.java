/*
 * Dialog that shows a permission explanation, given as a string resource id, with a single confirm
 * button. create() stores the id in the arguments, onCreate reads it back, and onCreateDialog
 * builds the AlertDialog from it. Pressing confirm posts a Bundle with
 * PERMISSION_EXPLANATION_CONFIRMED set to true to the parent fragment manager under the
 * PERMISSION_EXPLANATION_RESULT request key. A listener registered there for that key receives the
 * Bundle, and the dialog then closes.
 */
package net.bradalin.android.foundation.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;

public class PermissionExplanationDialogFragment
        extends
        BradalinDialogFragment<ABradalinApp> {

    public static final String TAG = PermissionExplanationDialogFragment.class
            .getName();

    public static final String ARG_EXPLANATION_ID;
    public static final String PERMISSION_EXPLANATION_CONFIRMED;
    public static final String PERMISSION_EXPLANATION_RESULT;

    static {
        // Each key is prefixed with the fully qualified class name so it cannot clash with
        // argument or result keys of other classes.
        ARG_EXPLANATION_ID = PermissionExplanationDialogFragment.class
                .getName() + ".ARG_EXPLANATION_ID";
        PERMISSION_EXPLANATION_CONFIRMED = PermissionExplanationDialogFragment.class
                .getName() + ".PERMISSION_EXPLANATION_CONFIRMED";
        PERMISSION_EXPLANATION_RESULT = PermissionExplanationDialogFragment.class
                .getName() + ".PERMISSION_EXPLANATION_RESULT";
    }

    int explanationId;

    public static PermissionExplanationDialogFragment create(
            int explanationId) {
        Bundle args = new Bundle();
        args.putInt(ARG_EXPLANATION_ID, explanationId);

        PermissionExplanationDialogFragment dialog = new PermissionExplanationDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Arguments must come from create(): with no Bundle this call throws, and a Bundle without
        // the key yields 0.
        explanationId = args.getInt(ARG_EXPLANATION_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    private Dialog dialog() {
        final AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.permission_explain_title)
                .setMessage(explanationId)
                .setNeutralButton(R.string.permission_explain_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The result is sent only while the fragment is added, because
                                // getParentFragmentManager throws IllegalStateException otherwise.
                                // The dialog is dismissed either way.
                                if (isAdded()) {
                                    Bundle result = new Bundle();
                                    result.putBoolean(
                                            PERMISSION_EXPLANATION_CONFIRMED,
                                            true);
                                    getParentFragmentManager()
                                            .setFragmentResult(
                                                    PERMISSION_EXPLANATION_RESULT,
                                                    result);
                                }
                                dialog.dismiss();
                            }
                        });

        return alert.create();
    }
}
