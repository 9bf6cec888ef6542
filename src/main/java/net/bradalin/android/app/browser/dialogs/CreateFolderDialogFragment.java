/*
 * Asks for a new folder name and reports it to the target fragment, or reports a cancel. create
 * stores a default name in the arguments; onCreate copies it into name, onCreateDialog may replace
 * it with a saved value, and dialog() puts it into the text field. The OK button is enabled or
 * disabled as the text changes, and OK hands the typed text to the callbacks, which are set only
 * when the target fragment implements CreateFolderDialogCallbacks.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class CreateFolderDialogFragment extends BradalinDialogFragment<BradalinApp> {

    public static final String TAG = CreateFolderDialogFragment.class.getName();

    /**
     * Used both as the argument key and as the saved-state key, so the saved value is read back
     * under the same key.
     */
    private static final String ARG_NAME = TAG + ".ARG_NAME";

    public static CreateFolderDialogFragment create(String defaultName, Fragment target) {
        Bundle b = new Bundle();
        b.putString(ARG_NAME, defaultName);

        CreateFolderDialogFragment frag = new CreateFolderDialogFragment();
        frag.setArguments(b);
        frag.setTargetFragment(target, 0);

        return frag;
    }

    CreateFolderDialogCallbacks callbacks;
    String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to an empty string when the arguments hold no name, e.g. a null default
        // passed to create.
        this.name = getArguments().getString(ARG_NAME, "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved value overrides the argument default; with no saved value under the key the
            // current name is kept.
            name = savedInstanceState.getString(ARG_NAME, name);
        }

        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Stores the name field, not the text field's current contents.
        state.putString(ARG_NAME, name);
    }

    @Override
    public void onAttachDo(Context activity) {
        if (getTargetFragment() instanceof CreateFolderDialogCallbacks) {
            callbacks = (CreateFolderDialogCallbacks) getTargetFragment();
        }
    }

    /**
     * Runs for the Cancel button (which calls cancel) and for back or outside-touch cancellation,
     * but not for OK, which dismisses.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onCreateFolderDialogCancel();
        }

        dialog.dismiss();
    }

    private Dialog dialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.frag_create_folder, null);
        final EditText text = (EditText)view.findViewById(R.id.folder_name);
        if (name != null) {
            text.setText(name);
        }

        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_folder_title)
                .setView(view)
                .setPositiveButton(R.string.create_folder_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read before dismissing, and this local shadows the name
                        // field, which OK leaves unchanged.
                        String name = text.getText().toString();

                        dialog.dismiss();

                        if (callbacks != null) {
                            callbacks.onCreateFolderDialogOk(name);
                        }
                    }
                })
                .setNegativeButton(R.string.create_folder_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();

        // Asks for the soft keyboard to be shown when the dialog window takes focus, so the user
        // can type the name at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        text.addTextChangedListener(new TextWatcher() {

            private boolean isValid() {
                // Any non-empty text is accepted: a single space has length 1 and enables OK,
                // while clearing the field to length 0 disables it.
                return text.getText().toString().length() > 0;
            }

            private void validate() {
                if (isValid()) {
                    ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Validation runs on each change, so the OK button's state only follows the text once
            // the user has edited it.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validate();
            }
        });

        return dialog;
    }

    public static interface CreateFolderDialogCallbacks {
        public void onCreateFolderDialogOk(String name);

        public void onCreateFolderDialogCancel();
    }

}
