/*
 * Lets the user pick a sort attribute (name, size or time) and a direction, then reports the
 * choice to the target fragment. The choice lives in the attr and dir fields, which are seeded
 * from arguments in onCreate, replaced by saved state in onCreateDialog, and changed by taps on
 * the list. SortAdapter reads the same fields to draw an arrow on the selected row, so each tap
 * ends with notifyDataSetChanged. Only OK sends attr and dir through SortDialogCallbacks;
 * cancelling discards them.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class SortDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = "net.bradalin.android.app.browser.dialogs.SortDialogFragment";

    SortDialogCallbacks callbacks;

    String attr;
    /**
     * 1 is drawn as an upward arrow and any other value as a downward one; taps only ever set 1 or
     * -1.
     */
    int dir;

    SortAdapter adapter;

    public static final String ARG_ATTR = TAG + ".ARG_ATTR";
    public static final String ARG_DIR = TAG + ".ARG_DIR";

    /**
     * Parallel to choiceNames: list position i has the value choiceValues[i] and is labelled with
     * choiceNames[i].
     */
    String[] choiceValues = {
            "name", "size", "time"
    };

    int[] choiceNames = {
            R.string.sort_name, R.string.sort_size, R.string.sort_time
    };

    public static SortDialogFragment create(String attribute, int dir, Fragment target) {
        Bundle args = new Bundle();

        args.putString(ARG_ATTR, attribute);
        args.putInt(ARG_DIR, dir);

        SortDialogFragment f = new SortDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(target, 0);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The defaults, name and 1, apply when the creator left the arguments out.
        attr = getArguments().getString(ARG_ATTR, "name");
        dir = getArguments().getInt(ARG_DIR, 1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state holds taps made before recreation, so it replaces the values read from the
        // arguments in onCreate.
        if (savedInstanceState != null) {
            attr = savedInstanceState.getString(ARG_ATTR, attr);
            dir = savedInstanceState.getInt(ARG_DIR, dir);
        }

        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_ATTR, attr);
        outState.putInt(ARG_DIR, dir);
    }

    @Override
    public void onAttachDo(Context context) {
        if (getTargetFragment() instanceof SortDialogCallbacks) {
            callbacks = (SortDialogCallbacks) getTargetFragment();
        }
    }

    /**
     * Also reached from the negative button, whose dialog.cancel() triggers it.
     */
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onSortDialogCancel();
        }
        dialog.dismiss();
    }

    private Dialog dialog() {
        adapter = new SortAdapter();

        View v = getActivity().getLayoutInflater().inflate(R.layout.frag_sort_list, null);
        ListView list = (ListView) v;

        list.setAdapter(adapter);
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the current attribute flips the direction, while tapping another
                // attribute selects it with its default direction: -1 for time, 1 otherwise. For
                // example, from name/1, tapping name gives name/-1, tapping time then gives
                // time/-1, and tapping size gives size/1.
                if (attr.equals(choiceValues[position])) {
                    // toggle direction
                    if (dir > 0) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                } else {
                    attr = choiceValues[position];
                    // default dirs
                    if (choiceValues[position].equals("time")) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                }

                // Redraws the rows so the arrow moves to the new attribute or flips.
                adapter.notifyDataSetChanged();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort_title)
            .setPositiveButton(R.string.sort_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callbacks != null) {
                                callbacks.onSortDialogOk(attr, dir);
                            }
                            dialog.dismiss();
                        }
                    })
            .setNegativeButton(R.string.sort_cancel,
                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setView(list);

        return builder.create();
    }


    /**
     * Rows come straight from the choice arrays and the shared attr and dir fields; there is no
     * separate data set.
     */
    protected class SortAdapter extends BaseAdapter {
        public SortAdapter() {}

        @Override
        public int getCount() {
            return choiceValues.length;
        }


        @Override
        public Object getItem(int position) {
            return choiceValues[position];
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                v = inflater.inflate(R.layout.item_sort, parent, false);
            } else {
                v = convertView;
            }

            bindView(v, position);

            return v;
        }

        private void bindView(View v, int position) {
            TextView attrText = (TextView) v.findViewById(R.id.sort_attribute);
            ImageView dirImage = (ImageView) v.findViewById(R.id.sort_dir);

            attrText.setText(getActivity().getResources().getString(choiceNames[position]));
            // Only the selected attribute shows an arrow; INVISIBLE rather than GONE keeps the
            // space reserved, so every row has the same layout.
            if (attr.equals(choiceValues[position])) {
                if (dir == 1) {
                    dirImage.setImageResource(R.drawable.ic_action_arrow_upward);
                } else {
                    dirImage.setImageResource(R.drawable.ic_action_arrow_downward);
                }
                dirImage.setVisibility(View.VISIBLE);
            } else {
                dirImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * onSortDialogOk receives one of choiceValues and a direction, which is 1 or -1 after any tap,
     * or the incoming dir if nothing was tapped.
     */
    public interface SortDialogCallbacks {
        /**
         * User clicked Ok
         * 
         * @param attr
         * @param dir
         */
        void onSortDialogOk(String attr, int dir);

        /**
         * User canceled sorting
         */
        void onSortDialogCancel();
    }
}
