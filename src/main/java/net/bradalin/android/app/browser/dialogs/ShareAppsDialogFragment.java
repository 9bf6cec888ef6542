/*
 * Lists the ways a file can be shared and hands the user's choice back to a callbacks object.
 * Building the dialog creates ShareAppsAdapter, which asks the package manager for activities that
 * accept a plain-text ACTION_SEND, then prunes and sorts them. It turns them into rows, preceded
 * by internal-folder and clipboard rows that depend on the file's permission flags. Each row
 * carries a ShareHandler, and a click runs it to call onShareInternal, onShareLink or
 * onShareReceiver, depending on the row and on the receive flag chosen by the factory.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class ShareAppsDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = "net.bradalin.android.app.browser.dialogs.ShareAppsDialogFragment";

    /**
     * The file being shared; its permMount, permReceive and permLink flags decide which rows the
     * adapter offers.
     */
    FFile target;
    /**
     * True only when built by createForReceiver. It routes clipboard and app choices to
     * onShareReceiver instead of onShareLink and hides the internal-folder row.
     */
    boolean receive;

    ShareDialogCallbacks callbacks;

    PackageManager pm;
    ShareAppsAdapter adapter;

    /**
     * One strategy per row kind; the intent argument is the explicit app intent for app rows and
     * null for the built-in rows.
     */
    private interface ShareHandler {
        void share(DialogInterface dialog, Intent intent);
    }

    public static final String ARG_TARGET = TAG + ".ARG_TARGET";
    public static final String ARG_RECEIVE = TAG + ".ARG_RECEIVE";

    public static ShareAppsDialogFragment createForLink(Fragment target, FFile file) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, file);
        args.putBoolean(ARG_RECEIVE, false);

        ShareAppsDialogFragment f = new ShareAppsDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(target, 0);

        return f;
    }

    public static ShareAppsDialogFragment createForReceiver(Fragment target, FFile file) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, file);
        args.putBoolean(ARG_RECEIVE, true);

        ShareAppsDialogFragment f = new ShareAppsDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(target, 0);

        return f;
    }

    /**
     * Variant for an activity host: no target fragment is set, so onAttachDo falls back to the
     * context, which must implement ShareDialogCallbacks for choices to be reported.
     */
    public static ShareAppsDialogFragment createForLink(Activity target, FFile file) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, file);
        args.putBoolean(ARG_RECEIVE, false);

        ShareAppsDialogFragment f = new ShareAppsDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        target = (FFile) args.getSerializable(ARG_TARGET);
        receive = args.getBoolean(ARG_RECEIVE, false);
        // Kept for the adapter, which queries activities and loads labels and icons through it;
        // onCreate runs before onCreateDialog, so pm is set when the adapter is built.
        pm = getActivity().getPackageManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    @Override
    protected void onAttachDo(Context context) {
        // The target fragment takes precedence; the host context is used only when no target
        // fragment implements the interface.
        if (getTargetFragment() instanceof ShareDialogCallbacks) {
            callbacks = (ShareDialogCallbacks) getTargetFragment();
        } else if (context instanceof ShareDialogCallbacks) {
            callbacks = (ShareDialogCallbacks) context;
        }
    }

    /**
     * Called on back press or outside touch; this dialog has no cancel button.
     */
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onShareCancel();
        }
        dialog.dismiss();
    }

    private Dialog dialog() {
        // Template used to discover candidate apps; each app row later copies it and adds its own
        // component.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        adapter = new ShareAppsAdapter(getActivity(), intent);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share_title).setAdapter(adapter, itemClickListener);

        return builder.create();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Looks the clicked row up in the adapter, builds an explicit intent only for app rows, runs
     * the row's handler and then closes the dialog.
     */
    private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ShareAppsAdapter.Item item = (ShareAppsAdapter.Item) adapter.getItem(which);
            Intent intent = null;
            if (item.dri != null) {
                intent = item.dri.intent();
            }
            item.handler.share(dialog, intent);
            dialog.dismiss();
        }
    };

    /**
     * Forwards the app's explicit intent; the receive flag picks which callback gets it.
     */
    private ShareHandler externalAppShare = new ShareHandler() {
        public void share(DialogInterface dialog, Intent intent) {
            if (receive) {
                callbacks.onShareReceiver(target, intent);
            } else {
                callbacks.onShareLink(target, intent);
            }
        }
    };

    private ShareHandler internalFolderShare = new ShareHandler() {
        public void share(DialogInterface dialog, Intent intent) {
            callbacks.onShareInternal(target);
        }
    };

    /**
     * Passes a null intent, which is how the callbacks tell the clipboard choice apart from an
     * external app.
     */
    private ShareHandler clipboardShare = new ShareHandler() {
        public void share(DialogInterface dialog, Intent intent) {
            if (receive) {
                callbacks.onShareReceiver(target, null);
            } else {
                callbacks.onShareLink(target, null);
            }
        }
    };

    protected class ShareAppsAdapter extends BaseAdapter {
        /**
         * Activities whose class name starts with this prefix are left out of the app rows.
         */
        private static final String IGNORE_PREFIX = "net.bradalin";

        private final Intent mIntent;
        private final LayoutInflater mInflater;

        private List<Item> mList;

        public ShareAppsAdapter(Context ctx, Intent intent) {
            // A copy with no component, used as the base by DisplayResolveInfo.intent when a row
            // has no original intent of its own.
            mIntent = new Intent(intent);
            mIntent.setComponent(null);
            mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // If the query returns null or an empty list, mList stays null and getCount reports 0,
            // so even the internal-folder and clipboard rows do not appear.
            if (list != null) {
                int N = list.size();
                if (N > 0) {
                    // Only display the first matches that are either of equal
                    // priority or have asked to be default options.
                    ResolveInfo r0 = list.get(0);
                    // At the first entry whose priority or isDefault differs from the first entry,
                    // the inner loop deletes it and everything after it, which also ends the outer
                    // loop. For example, priorities 0, 0, -1, 0 leave N = 2.
                    for (int i = 1; i < N; i++) {
                        ResolveInfo ri = list.get(i);
                        if (r0.priority != ri.priority || r0.isDefault != ri.isDefault) {
                            while (i < N) {
                                list.remove(i);
                                N--;
                            }
                        }
                    }
                    // Sorting by display name places activities with the same label next to each
                    // other, which the grouping loop below relies on.
                    if (N > 1) {
                        ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(pm);
                        Collections.sort(list, rComparator);
                    }
                    mList = new ArrayList<Item>();

                    Activity activity = getActivity();

                    // Internal-folder sharing is offered only for links, and only when the file
                    // can be mounted.
                    if (!receive && target.permMount) {
                        mList.add(new Item(activity.getResources().getDrawable(R.drawable.ic_share_internal), activity
                                .getResources().getString(R.string.share_internal), internalFolderShare));
                    }

                    // Without the matching permission (permReceive when receiving, permLink for
                    // links) the list stops here, holding at most the internal-folder row.
                    if (receive && !target.permReceive || !receive && !target.permLink) {
                        return;
                    }

                    mList.add(new Item(activity.getResources().getDrawable(R.drawable.ic_share_clipboard), activity
                            .getResources().getString(R.string.share_clipboard), clipboardShare));

                    // Need to group elements which has the same label
                    ResolveInfo last_ri = list.get(0);
                    CharSequence last_label = last_ri.loadLabel(pm);
                    int start = 0;
                    for (int i = 1; i < N; i++) {
                        if (last_label == null) {
                            last_label = last_ri.activityInfo.packageName;
                        }
                        ResolveInfo ri = list.get(i);
                        CharSequence label = ri.loadLabel(pm);
                        if (label == null) {
                            label = ri.activityInfo.packageName;
                        }
                        if (label.equals(last_label)) {
                            continue;
                        }

                        processGroup(list, start, (i - 1), last_ri, last_label);
                        last_ri = ri;
                        last_label = label;
                        start = i;
                    }
                    // Process last group
                    processGroup(list, start, (N - 1), last_ri, last_label);
                }
            }
        }

        /**
         * Adds one row per activity in list[start..end], all of which share roLabel. A lone
         * activity is shown under that label. In a larger group, each row also records its
         * application label as extra info, or its package name if any application label in the
         * group is null or repeated. For example, two "Send" activities from apps "A" and "B" get
         * "A" and "B"; if both apps were labelled "A", package names are used instead.
         */
        private void processGroup(List<ResolveInfo> list, int start, int end, ResolveInfo ro, CharSequence roLabel) {
            // Process labels from start to end
            int num = end - start + 1;
            if (num == 1) {
                // No duplicate labels. Use label for entry at start
                if (!ro.activityInfo.name.startsWith(IGNORE_PREFIX)) {
                    mList.add(new Item(new DisplayResolveInfo(ro, roLabel, null, null), externalAppShare));
                }
            } else {
                boolean hasDuplicateLabels = false;
                CharSequence firstAppLabel = ro.activityInfo.applicationInfo.loadLabel(pm);

                if (firstAppLabel == null) {
                    hasDuplicateLabels = true;
                }

                if (!hasDuplicateLabels) {
                    Set<CharSequence> titles = new HashSet<CharSequence>();
                    titles.add(firstAppLabel);
                    for (int i = start + 1; i <= end; i++) {
                        CharSequence title = list.get(i).activityInfo.applicationInfo.loadLabel(pm);
                        if (title == null || titles.contains(title)) {
                            hasDuplicateLabels = true;
                            break;
                        } else {
                            titles.add(title);
                        }
                    }
                    titles.clear();
                }

                for (int i = start; i <= end; i++) {
                    ResolveInfo ri = list.get(i);

                    // The prefix check runs per activity after the duplicate check, so a skipped
                    // activity still counts when choosing between application labels and package
                    // names.
                    if (!ri.activityInfo.name.startsWith(IGNORE_PREFIX)) {

                        if (hasDuplicateLabels) {
                            mList.add(new Item(new DisplayResolveInfo(ri, roLabel, ri.activityInfo.packageName, null),
                                    externalAppShare));
                        } else {
                            mList.add(new Item(new DisplayResolveInfo(ri, roLabel, ri.activityInfo.applicationInfo
                                    .loadLabel(pm), null), externalAppShare));
                        }
                    }
                }
            }
        }

        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        public Object getItem(int position) {
            // Assumes mList is non-null; getCount returns 0 when it is null, so the list never
            // asks for a position.
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.frag_share_apps_item, parent, false);
            } else {
                view = convertView;
            }

            bindView(view, mList.get(position));
            return view;
        }

        private void bindView(View view, Item item) {
            TextView text = (TextView) view.findViewById(R.id.app_name);
            ImageView icon = (ImageView) view.findViewById(R.id.app_icon);

            if (item.dri != null) {
                text.setText(item.dri.displayLabel);
                // App icons are loaded on first display and cached on the DisplayResolveInfo, so
                // rebinding a row does not reload them.
                if (item.dri.displayIcon == null) {
                    item.dri.displayIcon = item.dri.ri.loadIcon(pm);
                }
                icon.setImageDrawable(item.dri.displayIcon);
            } else {
                text.setText(item.label);
                icon.setImageDrawable(item.icon);
            }
        }

        /**
         * Either an app row (dri set) or a built-in row (icon and label set); bindView and the
         * click listener branch on whether dri is null.
         */
        public class Item {
            DisplayResolveInfo dri;

            Drawable icon;
            CharSequence label;

            ShareHandler handler;

            public Item(DisplayResolveInfo dri, ShareHandler handler) {
                this.dri = dri;
                this.handler = handler;
            }

            public Item(Drawable icon, String label, ShareHandler handler) {
                this.icon = icon;
                this.label = label;
                this.handler = handler;
            }
        }

        /**
         * Pairs a resolved activity with its shown label and a lazily loaded icon; every instance
         * here is built with a null original intent, so intent() starts from mIntent.
         */
        public class DisplayResolveInfo {
            ResolveInfo ri;
            CharSequence displayLabel;
            Drawable displayIcon;
            CharSequence extendedInfo;
            Intent origIntent;

            DisplayResolveInfo(ResolveInfo pri, CharSequence pLabel, CharSequence pInfo, Intent pOrigIntent) {
                ri = pri;
                displayLabel = pLabel;
                extendedInfo = pInfo;
                origIntent = pOrigIntent;
            }

            /**
             * Returns a copy of the base intent aimed explicitly at this activity, keeping the
             * template's action and type and adding the forward-result and previous-is-top flags.
             */
            public Intent intent() {
                if (ri == null) {
                    return null;
                }

                Intent intent = new Intent(origIntent != null ? origIntent : mIntent);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                        | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                ActivityInfo ai = ri.activityInfo;
                intent.setComponent(new ComponentName(
                        ai.applicationInfo.packageName, ai.name));

                return intent;
            }
        }
    }

    /**
     * Implemented by the target fragment or host context; a null intent in onShareLink or
     * onShareReceiver means the clipboard row was chosen. onShareFailed is not called from this
     * class.
     */
    public interface ShareDialogCallbacks {
        void onShareCancel();

        void onShareLink(FFile file, Intent intent);

        void onShareInternal(FFile file);

        void onShareReceiver(FFile file, Intent intent);

        void onShareFailed(Exception throwable);
    }
}
