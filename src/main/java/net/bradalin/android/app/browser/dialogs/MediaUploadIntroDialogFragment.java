/*
 * Introduces media upload with three switches and saves the user's choices to the app preferences
 * when OK is pressed. dialog() loads the switches from the preferences and links them, so turning
 * upload off disables and unchecks backup and disables Wi-Fi-only. apply writes the Wi-Fi-only
 * setting and turns upload or backup on when checked, and the host activity is told the intro is
 * done when either of them is checked. The callbacks come from the host activity, not a target
 * fragment.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.io.Serializable;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class MediaUploadIntroDialogFragment extends BradalinDialogFragment<BradalinApp> {

    public static final String TAG = MediaUploadIntroDialogFragment.class.getName();

    private static final String ARG_MOUNTS = TAG + ".ARG_MOUNTS";
    private static final String ARG_APPCONFIG = TAG + ".ARG_APPCONFIG";

    public static MediaUploadIntroDialogFragment create(Mounts mounts, Map<String, Object> appConfig) {
        MediaUploadIntroDialogFragment f = new MediaUploadIntroDialogFragment();

        Bundle b = new Bundle();
        b.putSerializable(ARG_MOUNTS, mounts);
        // The cast requires the map passed in to be Serializable, since Bundle stores it that way.
        b.putSerializable(ARG_APPCONFIG, (Serializable)appConfig);
        f.setArguments(b);

        return f;
    }

    Mounts mounts;
    Map<String, Object> appConfig;
    Switch upload;
    Switch backup;
    Switch wifi;
    MediaUploadIntroDialogCallbacks callbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appConfig = (Map<String, Object>)getArguments().getSerializable(ARG_APPCONFIG);
        mounts = (Mounts)getArguments().getSerializable(ARG_MOUNTS);
    }

    @Override
    protected void onAttachDo(Context activity) {
        if (activity instanceof MediaUploadIntroDialogCallbacks) {
            // Set only when the host activity implements the interface; otherwise OK still saves
            // the preferences but reports nothing.
            callbacks = (MediaUploadIntroDialogCallbacks)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    /**
     * Cancelling only closes the dialog: no preference is written and no callback is made.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    private void apply() {
        // Wi-Fi-only is always written, while upload and backup below are only ever switched on,
        // never off, by this dialog.
        app().prefs().setMediaUploadWifiOnly(wifi.isChecked());

        if (upload.isChecked()) {
            app().prefs().setMediaUploadEnabled(true);
        }

        if (backup.isChecked()) {
            // Backup is enabled with its stage set to "image".
            app().prefs().setMediaBackupStage("image");
            app().prefs().setMediaBackupEnabled(true);
        }
    }

    private Dialog dialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.frag_media_upload_intro, null);

        upload = (Switch)view.findViewById(R.id.media_upload_enable);
        // The listener refers to backup and wifi before they are looked up, but it first fires
        // from setChecked further down, after both are assigned.
        upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backup.setEnabled(isChecked);
                wifi.setEnabled(isChecked);

                if (!isChecked) {
                    backup.setChecked(false);
                }
            }
        });

        backup = (Switch)view.findViewById(R.id.media_upload_backup);
        wifi = (Switch)view.findViewById(R.id.media_upload_wifi);

        // setChecked fires the listener only when the state changes, so an unchecked upload leaves
        // the listener unrun and the enabled states are set explicitly below.
        upload.setChecked(app().prefs().isMediaUploadEnabled());
        backup.setChecked(app().prefs().isMediaBackupEnabled());
        wifi.setChecked(app().prefs().isMediaUploadWifiOnly());

        backup.setEnabled(upload.isChecked());
        wifi.setEnabled(upload.isChecked());

        Dialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.media_upload_intro_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                apply();

                // Callback example: upload unchecked and backup unchecked saves Wi-Fi-only and
                // reports nothing; upload checked reports onMediaUploadIntroDone after apply has
                // run.
                if ((backup.isChecked() || upload.isChecked())&& callbacks != null) {
                    callbacks.onMediaUploadIntroDone();
                }

                dialog.dismiss();
            }
        }).setView(view).create();

        return dialog;
    }

    public static interface MediaUploadIntroDialogCallbacks {
        public void onMediaUploadIntroDone();
    }
}
