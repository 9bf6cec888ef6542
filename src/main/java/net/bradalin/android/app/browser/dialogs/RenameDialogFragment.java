/*
 * Shows a rename dialog for one file, where the editable field holds only the base name and the
 * original extension is added back on OK before the new name goes to the target fragment. The file
 * and starting name arrive as arguments set by create and are read in onCreate.
 * onSaveInstanceState writes them to saved state, and onCreateDialog reads them back. Results go
 * only through RenameDialogCallbacks, which onAttachDo takes from the target fragment; if the
 * target does not implement it, OK and cancel just close the dialog.
 */
package net.bradalin.android.app.browser.dialogs;

import android.annotation.SuppressLint;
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
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class RenameDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = "net.bradalin.android.app.browser.dialogs.RenameDialogFragment";

    /**
     * Null when the target fragment does not implement the callbacks, so every use checks for null
     * first.
     */
    RenameDialogCallbacks callbacks;

    String name;
    FFile file;

    private static final String ARG_NAME = TAG + ".ARG_NAME";
    private static final String ARG_FILE = TAG + ".ARG_FILE";

    /**
     * Packs the file and name into arguments and sets the target fragment that onAttachDo later
     * checks for callbacks; request code 0 is not read anywhere in this class.
     */
    public static RenameDialogFragment create(FFile file, String name, Fragment target) {
        Bundle args = new Bundle();

        args.putString(ARG_NAME, name);
        args.putSerializable(ARG_FILE, file);

        RenameDialogFragment f = new RenameDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(target, 0);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty default keeps name non-null when the argument was never put.
        name = getArguments().getString(ARG_NAME, "");
        file = (FFile) getArguments().getSerializable(ARG_FILE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the saved name takes precedence over the argument value, while the file is
        // read from the arguments again.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString(ARG_NAME, name);
            if (getArguments().containsKey(ARG_FILE)) {
                file = (FFile) getArguments().getSerializable(ARG_FILE);
            }
        }

        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_NAME, name);
        outState.putSerializable(ARG_FILE, file);
    }

    @Override
    public void onAttachDo(Context context) {
        if (getTargetFragment() instanceof RenameDialogCallbacks) {
            callbacks = (RenameDialogCallbacks) getTargetFragment();
        }
    }

    /**
     * Runs both on back press or outside touch and from the negative button's dialog.cancel(), so
     * both ways of cancelling notify the target the same way.
     */
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onRenameDialogCancel();
        }
        dialog.dismiss();
    }

    @SuppressLint("InflateParams")
    private Dialog dialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.frag_files_rename, null);
        final EditText text = (EditText) v.findViewById(R.id.rename_new_name);

        // The field shows only the base name, so the user cannot edit or drop the extension; the
        // OK handler adds it back.
        String baseName = PathUtils.getBaseName(file.name);
        text.setText(baseName);

        // select the name without the extension
        text.setSelection(0, baseName.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rename_file_title)
            .setView(v)
            .setPositiveButton(R.string.rename_file_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String newName;

                            // Rebuilds the full name from the edited base and the original name's
                            // extension. For example, if getExtension yields "pdf" and the user
                            // typed "summary", the callback receives "summary.pdf"; an empty
                            // extension adds no dot.
                            newName = text.getText().toString();
                            String ext = PathUtils.getExtension(file.name);
                            if (ext.length() > 0) {
                                newName += "." + ext;
                            }

                            if (callbacks != null) {
                                callbacks.onRenameDialogOk(file, newName);
                            }
                            dialog.dismiss();
                        }
                    })
            .setNegativeButton(R.string.rename_file_cancel,
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

        final AlertDialog dialog = builder.create();
        // Keeps the soft keyboard up as soon as the dialog opens, since the field starts with the
        // name selected for typing over.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Enables OK only while the field is non-empty; the check runs on each edit, so before the
        // first edit the button keeps the state the dialog gave it.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}

            private void validate() {
                if (isValid()) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }

            }

            private boolean isValid() {
                return text.getText().toString().length() > 0;
            }
        });

        return dialog;
    }

    /**
     * Implemented by the target fragment. onRenameDialogOk gets the original file object and the
     * rebuilt name with its extension.
     */
    public interface RenameDialogCallbacks {
        /**
         * User clicked Ok
         * 
         * @param file
         * @param newName
         */
        void onRenameDialogOk(FFile file, String newName);

        /**
         * User canceled the rename
         */
        void onRenameDialogCancel();
    }
}
