/*
 * Manages who a mount is shared with, in a dialog. It lists the current participants with
 * permission controls, suggests users and groups from the signed-in user's connections, adds and
 * removes participants, and edits their permissions. create puts the mount id in the arguments,
 * and onCreate reads it back. The dialog's show listener looks up the views and starts
 * ShareInfoAsync and ConnectionListAsync. Those tasks fill the shared fields mount, self and
 * connectionList, which the row holders and addUserOrGroup read. Each add or remove task calls
 * refresh on success, which refetches the share. Every dismiss runs RemoveShareAsync, which
 * deletes the mount when only its owner remains.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.ui.Expander;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.api.rest.v2.data.ConnectionList;
import net.bradalin.api.rest.v2.data.Groups;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.User;
import net.bradalin.app.R;

public class ShareInternalDialogFragment extends BradalinDialogFragment<BradalinApp> implements TextWatcher {

    /**
     * Animation length passed to Expander when a participant's permission panel expands or
     * collapses.
     */
    private static final int SLIDE_DURATION = 256;

    /**
     * Size passed to ProfilePicture for user avatars, in both the participant list and the
     * suggestion dropdown.
     */
    private static final int ICON_SIZE = 32;

    public static final String TAG = ShareInternalDialogFragment.class.getName();

    /**
     * Bundle key under which create stores the mount id that onCreate reads back.
     */
    public static final String ARG_MOUNT = TAG + ".ARG_MOUNT";
    /**
     * View tag keys set on each permission checkbox: TAG_PERM holds the permission name and
     * TAG_ITEM the ParticipantHolder of its row. With them, the one shared onPermissionToggle
     * listener can tell which participant and which permission was clicked.
     */
    private static final int TAG_PERM = R.id.tag_permissions;
    private static final int TAG_ITEM = R.id.tag_participants;

    /**
     * mountId is set in onCreate. mount and self are filled by ShareInfoAsync.onSuccess, where
     * self is the mount user whose id matches the signed-in user. Both stay null until the first
     * fetch succeeds, and the holder code checks for that.
     */
    String mountId;
    Mounts.Mount mount;
    Mounts.MountUser self;
    /**
     * Connection list from the last fetch. It is null before the fetch ends or after it fails, and
     * then addUserOrGroup treats every value as a user.
     */
    private ConnectionList connectionList;
    /**
     * Permissions given to each newly added user or group; the constructor sets read and comment
     * to true.
     */
    private Permissions defaultPermissions;
    /**
     * Looked up in the dialog's show listener, so these are null until the dialog is first shown.
     */
    AutoCompleteTextView newParticipant;
    private ImageButton addParticipant;
    private ListView participantList;

    /**
     * Shared by the write, download-link and upload-link checkboxes. It copies the row's current
     * permissions, changes only the clicked one and sends the copy to UpdateParticipantAsync. The
     * row's own permissions change only when that task succeeds; on failure the row is redrawn
     * from the old values.
     */
    View.OnClickListener onPermissionToggle = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            boolean checked = ((CheckBox) v).isChecked();
            String perm = (String) v.getTag(TAG_PERM);
            ParticipantHolder item = (ParticipantHolder) v.getTag(TAG_ITEM);

            // Cloned so the row keeps the permissions the server last confirmed until the update
            // succeeds.
            Permissions newPermissions = (Permissions) item.permissions.clone();
            newPermissions.put(perm, checked);

            ((IBradalinActivity)getActivity()).tasks().add(new UpdateParticipantAsync(
                    ShareInternalDialogFragment.this, item)).execute(newPermissions);

        }
    };

    /**
     * Holder whose permission panel was last opened; togglePermissionsMenu collapses it when a
     * different row is toggled.
     */
    private ParticipantHolder openHolder = null;
    /**
     * Adds the typed text as a group name or a user value; see addUserOrGroup.
     */
    private View.OnClickListener onAddClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            addUserOrGroup(newParticipant.getEditableText().toString());
        }
    };

    /**
     * Android fragments need a public no-argument constructor. The default permissions are built
     * here so they exist before any add task reads them.
     */
    public ShareInternalDialogFragment() {

        super();

        try {

            defaultPermissions = new Permissions();
            defaultPermissions.put(Permissions.P.READ.toString(), true);
            defaultPermissions.put(Permissions.P.COMMENT.toString(), true);

        } catch (Exception e) {

            // shouldn't happen
        }
    }

    /**
     * Stores the mount id in the arguments Bundle so it survives when the system recreates the
     * fragment.
     */
    public static ShareInternalDialogFragment create(String mountId) {

        Bundle b = new Bundle();

        b.putString(ARG_MOUNT, mountId);

        ShareInternalDialogFragment f = new ShareInternalDialogFragment();

        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Requires the fragment to have been made through create; otherwise getArguments returns
        // null and this line throws.
        mountId = getArguments().getString(ARG_MOUNT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return dialog();
    }

    /**
     * Builds an AlertDialog with a title, a Done button and the share layout. The content views
     * are wired in the show listener. After that, share info and suggestions load in the
     * background, and validate sets the add button's first state.
     */
    private Dialog dialog() {

        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share_user_title)
                .setNeutralButton(R.string.share_user_done, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismissing also reaches onDismiss, which runs RemoveShareAsync.
                        dialog.dismiss();
                    }
                })
                .setView(getActivity().getLayoutInflater().inflate(R.layout.frag_share_export, null));

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface di) {

                newParticipant = (AutoCompleteTextView) dialog.findViewById(R.id.user);
                newParticipant.addTextChangedListener(ShareInternalDialogFragment.this);
                newParticipant.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        // Picking a suggestion replaces the typed text: a group by its name, a
                        // user by its email. These are the forms addUserOrGroup tells apart.
                        UserOrGroup uog = (UserOrGroup) newParticipant.getAdapter().getItem(position);
                        String value = uog.isGroup ? uog.name : uog.email;

                        newParticipant.setText(value);
                    }

                });

                addParticipant = (ImageButton) dialog.findViewById(R.id.add);
                addParticipant.setOnClickListener(onAddClick);

                participantList = (ListView) dialog.findViewById(R.id.participants);

                // Both loads run as background tasks, and their results arrive later in each
                // task's onSuccess or onError.
                setupShareInfo();
                setupSuggestions();

                // The text field is empty here, so the add button starts disabled.
                validate();
            }
        });

        return dialog;
    }

    /**
     * On every close, RemoveShareAsync asks the server whether the signed-in owner is the only
     * participant left, and if so deletes the mount.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        ((IBradalinActivity)getActivity()).tasks().add(new RemoveShareAsync(this)).execute();

        super.onDismiss(dialog);
    }

    private void setupSuggestions() {

        ((IBradalinActivity)getActivity()).tasks().add(new ConnectionListAsync(this)).execute();
    }

    /**
     * Fetches the mount and rebuilds the participant list; refresh reuses this after each add or
     * remove.
     */
    private void setupShareInfo() {

        ((IBradalinActivity)getActivity()).tasks().add(new ShareInfoAsync(this)).execute(mountId);
    }

    private void refresh() {

        setupShareInfo();
    }

    /**
     * Picks one label from the strongest permission granted, checked in this order: create-link or
     * create-receiver gives the extended text, then write, then read, else none. For example, read
     * and write true with no link permissions gives the write text. A key that is absent counts as
     * not granted.
     */
    private String getPermissionsDescription(Permissions permissions) {

        if ((permissions.containsKey(Permissions.P.CREATE_LINK.toString()) && permissions.get(Permissions.P.CREATE_LINK.toString())) ||
                (permissions.containsKey(Permissions.P.CREATE_RECEIVER.toString()) && permissions.get(Permissions.P.CREATE_RECEIVER.toString()))) {

            return getActivity().getResources().getString(R.string.perm_extended_text);
        }

        if (permissions.containsKey(Permissions.P.WRITE.toString()) && permissions.get(Permissions.P.WRITE.toString())) {

            return getActivity().getResources().getString(R.string.perm_write_text);
        }

        if (permissions.containsKey(Permissions.P.READ.toString()) && permissions.get(Permissions.P.READ.toString())) {

            return getActivity().getResources().getString(R.string.perm_read_text);
        }

        return getActivity().getResources().getString(R.string.perm_none_text);
    }

    /**
     * A value equal to the name of a group in the connection list adds that group by its id. Names
     * are compared exactly, and the first match wins. Any other value goes to AddUserAsync as a
     * user, and so does every value while the connection list is null.
     */
    private void addUserOrGroup(String value) {

        if (connectionList != null) {

            for (Groups.Group g : connectionList.groups) {

                if (g.name.equals(value)) {

                    ((IBradalinActivity)getActivity()).tasks().add(new AddGroupAsync(this))
                            .execute(g.id);

                    return;
                }
            }
        }

        ((IBradalinActivity)getActivity()).tasks().add(new AddUserAsync(this)).execute(value);
    }

    /**
     * Permission editing applies only to directory mounts, so nothing opens before the mount has
     * loaded or when the mount is not a directory. Switching to a different row first collapses
     * the one opened before. The clicked row then flips between expanded and collapsed, based on
     * its current visibility.
     */
    private void togglePermissionsMenu(ParticipantHolder holder) {

        if (mount == null || !mount.isDir) {

            return;
        }

        if (openHolder != holder) {

            if (openHolder != null) {

                Expander.collapse(openHolder.expansion, SLIDE_DURATION);
            }

            openHolder = holder;
        }

        if (holder.expansion.getVisibility() == LinearLayout.VISIBLE) {

            Expander.collapse(holder.expansion, SLIDE_DURATION);

        } else {

            Expander.expand(holder.expansion, SLIDE_DURATION);
        }
    }

    /**
     * Inflates one participant row and wires its buttons, storing the holder as the row view's
     * tag. The delete button passes holder.participant to RemoveParticipantAsync. The comment
     * checkbox is disabled and has no listener, so only write, download link and upload link can
     * be toggled.
     */
    private ParticipantHolder getParticipantHolder(ViewGroup parent) {

        final ParticipantHolder holder = new ParticipantHolder();

        holder.v = getActivity().getLayoutInflater().inflate(R.layout.item_share_participant, parent, false);
        holder.v.setTag(holder);

        holder.expansion = (LinearLayout) holder.v.findViewById(R.id.expansion);
        // Starts collapsed; togglePermissionsMenu expands it.
        holder.expansion.setVisibility(LinearLayout.GONE);
        holder.icon = (ImageView) holder.v.findViewById(R.id.icon);
        holder.name = (TextView) holder.v.findViewById(R.id.name);
        holder.extra = (TextView) holder.v.findViewById(R.id.extra);

        holder.perm = (ImageButton) holder.v.findViewById(R.id.permissions);
        holder.perm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                togglePermissionsMenu(holder);
            }
        });

        holder.delete = (ImageButton) holder.v.findViewById(R.id.delete);
        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((IBradalinActivity)ShareInternalDialogFragment.this.getActivity()).tasks().add(
                        new RemoveParticipantAsync(ShareInternalDialogFragment.this))
                            .execute(holder.participant);
            }
        });

        holder.c = (CheckBox) holder.expansion.findViewById(R.id.perm_comment);
        holder.c.setTag(TAG_PERM, Permissions.P.COMMENT.toString());
        holder.c.setTag(TAG_ITEM, holder);
        holder.c.setEnabled(false);

        holder.w = (CheckBox) holder.expansion.findViewById(R.id.perm_write);
        holder.w.setTag(TAG_PERM, Permissions.P.WRITE.toString());
        holder.w.setTag(TAG_ITEM, holder);
        holder.w.setOnClickListener(onPermissionToggle);

        holder.d = (CheckBox) holder.expansion.findViewById(R.id.perm_dl_link);
        holder.d.setTag(TAG_PERM, Permissions.P.CREATE_LINK.toString());
        holder.d.setTag(TAG_ITEM, holder);
        holder.d.setOnClickListener(onPermissionToggle);

        holder.u = (CheckBox) holder.expansion.findViewById(R.id.perm_ul_link);
        holder.u.setTag(TAG_PERM, Permissions.P.CREATE_RECEIVER.toString());
        holder.u.setTag(TAG_ITEM, holder);
        holder.u.setOnClickListener(onPermissionToggle);

        return holder;
    }

    /**
     * Enables the add button only while the text field is non-empty; it runs on show and after
     * every text change.
     */
    private void validate() {

        if (isValid()) {

            addParticipant.setEnabled(true);

        } else {

            addParticipant.setEnabled(false);
        }
    }

    private boolean isValid() {

        return newParticipant.getText().toString().length() > 0;
    }

    /**
     * Only afterTextChanged does work; the other two TextWatcher callbacks are required by the
     * interface.
     */
    @Override
    public void afterTextChanged(Editable s) {

        validate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * One row model for users and groups, whether they come from the connection list or from the
     * mount. Groups have no email. permissions is set only by the two mount constructors, so
     * entries built from connections leave it null.
     */
    private static class UserOrGroup {

        String id;
        String name;
        String email;
        Permissions permissions;
        boolean isGroup;

        public UserOrGroup(User item) {

            this.id = item.id;
            this.name = item.name;
            this.email = item.email;
            this.isGroup = false;
        }

        public UserOrGroup(Groups.Group item) {

            this.id = item.id;
            this.name = item.name;
            this.email = null;
            this.isGroup = true;
        }

        public UserOrGroup(Mounts.MountUser item) {

            this.id = item.id;
            this.name = item.name;
            this.email = item.email;
            this.permissions = item.permissions;
            this.isGroup = false;
        }

        public UserOrGroup(Mounts.MountGroup item) {

            this.id = item.id;
            this.name = item.name;
            this.email = null;
            this.permissions = item.permissions;
            this.isGroup = true;
        }
    }

    /**
     * Shows the mount's participants. getView ignores convertView and builds a new holder for each
     * call, bound to the item at that position.
     */
    private class ParticipantAdapter extends ArrayAdapter<UserOrGroup> {

        public ParticipantAdapter(List<UserOrGroup> items) {

            // Resource 0 is passed because getView is overridden and does not use the default item
            // layout.
            super(getActivity(), 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            UserOrGroup item = getItem(position);
            ParticipantHolder holder = getParticipantHolder(parent);
            
            holder.setupParticipant(item);
            holder.setupPermissions();

            return holder.v;
        }
    }

    /**
     * Feeds the AutoCompleteTextView. The adapter's shown list is emptied and refilled by each
     * filter pass, so the full set is kept in all, and every pass starts from it.
     */
    private class SuggestionAdapter extends ParticipantAdapter implements Filterable {

        private Filter filter = new Filter() {
            
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                
                FilterResults results = new FilterResults();
                List<UserOrGroup> suggestions = new ArrayList<UserOrGroup>();
                
                for (UserOrGroup s : all) {

                    if (s.isGroup) {

                        if (constraint != null && constraint.length() != 0 &&
                                !s.name.toLowerCase(Locale.ROOT).contains(constraint.toString().toLowerCase(Locale.ROOT))) {
    
                            continue;
                        }

                        suggestions.add(s);

                    } else {
    
                        if (constraint == null || constraint.length() == 0 ||
                                s.name.toLowerCase(Locale.ROOT).contains(constraint.toString().toLowerCase(Locale.ROOT)) || 
                                s.email.toLowerCase(Locale.ROOT).contains(constraint.toString().toLowerCase(Locale.ROOT))) {
    
                            suggestions.add(s);
                        }
                    }
                }
                
                results.count = suggestions.size();
                results.values = suggestions;
                
                return results;
            }
            
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                
                List<UserOrGroup> suggestions = (List<UserOrGroup>) results.values;
                
                SuggestionAdapter.this.clear();

                for (UserOrGroup s : suggestions) {
                    
                    SuggestionAdapter.this.add(s);
                }
                
                SuggestionAdapter.this.notifyDataSetChanged();
            }

        };
        /**
         * Separate copy of the constructor's list, so filtering never loses entries.
         */
        List<UserOrGroup> all;

        public SuggestionAdapter(List<UserOrGroup> items) {

            super(items);

            all = new ArrayList<UserOrGroup>();

            all.addAll(items);
        }

        private View getParticipantView(ViewGroup parent) {

            return getActivity().getLayoutInflater().inflate(R.layout.item_share_suggestion, parent, false);
        }

        /**
         * Unlike ParticipantAdapter, this recycles rows through convertView. Both branches set the
         * icon and the name, so a reused row shows nothing from its previous item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            UserOrGroup uog = getItem(position);

            View v = convertView != null ? convertView : getParticipantView(parent);

            if (uog.isGroup) {

                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_list_group_account);
                ((TextView) v.findViewById(R.id.name)).setText(uog.name);

            } else {

                // Loads the user's picture by id, with the user account icon as fallback.
                ProfilePicture.getInstance().setImageViewBitmap((IBradalinActivity) ShareInternalDialogFragment.this.getActivity(),
                        (ImageView)v.findViewById(R.id.icon), 
                        uog.id, ICON_SIZE, R.drawable.ic_list_user_account);
                ((TextView) v.findViewById(R.id.name)).setText(uog.name);
            }

            return v;
        }

        @Override
        public Filter getFilter() {

            return filter;
        }

    }

    /**
     * Views and state for one participant row. permissions is the set the row displays; only a
     * successful UpdateParticipantAsync replaces it.
     */
    private class ParticipantHolder {

        View v;
        ImageView icon;
        TextView name;
        TextView extra;
        ImageButton perm;
        ImageButton delete;
        UserOrGroup participant;
        LinearLayout expansion;
        CheckBox c;
        CheckBox w;
        CheckBox d;
        CheckBox u;
        Permissions permissions;
        
        /**
         * Binds a participant to the row. Delete shows when the signed-in user has MOUNT
         * permission and the participant is not an owner, or when the row is the signed-in user on
         * an "import" mount. The permissions button needs the same edit right plus a directory
         * mount. While mount or self is null, both buttons stay hidden.
         */
        public void setupParticipant(UserOrGroup item) {

            participant = item;

            if (item.isGroup) {

                icon.setImageResource(R.drawable.ic_list_group_account);
                
            } else {

                ProfilePicture.getInstance().setImageViewBitmap((IBradalinActivity) ShareInternalDialogFragment.this.getActivity(),
                        icon, 
                        item.id, ICON_SIZE, R.drawable.ic_list_user_account);
            }

            name.setText(item.name);

            permissions = item.permissions;

            boolean canEdit = mount != null && self != null && 
                    Boolean.TRUE.equals(self.permissions.get(Permissions.P.MOUNT.toString())) && 
                    !Boolean.TRUE.equals(item.permissions.get(Permissions.P.OWNER.toString()));

            if (canEdit || (self != null && mount != null && item.id.equals(self.id) && mount.type.equals("import"))) {

                delete.setVisibility(ImageButton.VISIBLE);

            } else {

                delete.setVisibility(ImageButton.GONE);
            }

            if (canEdit && mount.isDir) {

                perm.setVisibility(ImageButton.VISIBLE);

            } else {

                perm.setVisibility(ImageButton.GONE);
            }
        }

        /**
         * Draws the summary label and the four checkboxes from permissions. The upload-link box is
         * enabled only while write is granted.
         */
        public void setupPermissions() {

            extra.setText(getPermissionsDescription(permissions));

            c.setChecked(permissions.get(Permissions.P.COMMENT.toString()));
            w.setChecked(permissions.get(Permissions.P.WRITE.toString()));
            d.setChecked(permissions.get(Permissions.P.CREATE_LINK.toString()));
            u.setChecked(permissions.get(Permissions.P.CREATE_RECEIVER.toString()));

            u.setEnabled(permissions.get(Permissions.P.WRITE.toString()));
        }
    }

    /**
     * Sends a participant's complete new permission set: groups through group(id).add, users
     * through users().user(id).edit. It holds the row's holder, so the result updates that row
     * directly without refetching the list.
     */
    private static class UpdateParticipantAsync extends BradalinContextTask<ShareInternalDialogFragment, Permissions, Boolean> {

        private ParticipantHolder item;
        private Permissions newPermissions;

        public UpdateParticipantAsync(ShareInternalDialogFragment context, ParticipantHolder item) {

            super(context, (IBradalinActivity)context.getActivity());

            this.item = item;
        }

        @Override
        protected Boolean doWork(Permissions... params) throws Exception {

            ShareInternalDialogFragment context = contextEx();

            // Kept so onSuccess can store it as the row's permissions.
            newPermissions = params[0];

            if (item.participant.isGroup) {

                context.app().api().mounts().mount(context.mountId).group(item.participant.id)
                        .add(params[0]);

            } else {

                context.app().api().mounts().mount(context.mountId).users().user(item.participant.id)
                        .edit(params[0]);
            }

            return true;
        }

        @Override
        protected void onError(Exception e) {

            Log.w(TAG, "Updating permissions failed.", e);

            ShareInternalDialogFragment context = contextEx();

            // SIGN_IN_NEEDED starts re-authentication instead of showing an error toast.
            if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {

                context.app().authRequestAsync(context.getActivity());

            } else {

                context.app().toast(context.getActivity(), R.string.share_error_permissions);
            }

            // Redraws from the unchanged permissions, so the clicked checkbox returns to its last
            // confirmed state.
            item.setupPermissions();
        }

        @Override
        protected void onSuccess(Boolean result) {

            this.item.permissions = newPermissions;

            this.item.setupPermissions();
        }
    }

    /**
     * Runs on every dismiss and fetches the mount from the server instead of using the cached one.
     * It deletes the mount only when the signed-in user is its single user, holds OWNER, and there
     * are no groups; otherwise it returns false and nothing changes. It is built with tasks()
     * rather than the activity.
     */
    private static class RemoveShareAsync extends BradalinContextTask<ShareInternalDialogFragment, Void, Boolean> {

        public RemoveShareAsync(ShareInternalDialogFragment context) {

            super(context, ((IBradalinActivity)context.getActivity()).tasks());
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {

            ShareInternalDialogFragment context = contextEx();

            Mounts.Mount mount = context.app().api().mounts().mount(context.mountId).get();

            if (mount != null) {

                // Example: users holding only self as owner and no groups leads to deletion; users
                // holding self and one other keeps the share.
                if (mount.users.size() == 1 && mount.users.get(0).id.equals(context.self.id) && 
                        Boolean.TRUE.equals(mount.users.get(0).permissions.get(Permissions.P.OWNER.toString()))) {

                    if (mount.groups.size() == 0) {

                        context.app().api().mounts().mount(context.mountId).delete();

                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        protected void onError(Exception e) {

            ShareInternalDialogFragment context = contextEx();

            Log.w(TAG, "Failed to remove share: " + context.mountId, e);

            // NOT_FOUND is handled like a success: a mount-removed broadcast goes out even though
            // the call failed. Any other failure only logs.
            if (ApiErrors.cause(e) == ApiErrors.NOT_FOUND) {

                ChangeMonitor.broadcastMountRemoved(context.app(), context.mountId);
            }
        }

        @Override
        protected void onSuccess(Boolean result) {

            ShareInternalDialogFragment context = contextEx();

            // Sent only when the mount was deleted; a share that still has participants stays.
            // The dialog may be gone by now, so the app sends it.
            if (result) {

                ChangeMonitor.broadcastMountRemoved(context.app(), context.mountId);
            }
        }
    }

    /**
     * Deletes a group or a user from the mount by id, then refetches share info so the list
     * matches the server.
     */
    private static class RemoveParticipantAsync extends BradalinContextTask<ShareInternalDialogFragment, UserOrGroup, Boolean> {

        public RemoveParticipantAsync(ShareInternalDialogFragment context) {

            super(context, (IBradalinActivity)context.getActivity());
        }

        @Override
        protected Boolean doWork(UserOrGroup... params) throws Exception {

            ShareInternalDialogFragment context = contextEx();

            if (params[0].isGroup) {

                context.app().api().mounts().mount(context.mountId).group(params[0].id).delete();

            } else {

                context.app().api().mounts().mount(context.mountId).users().user(params[0].id).delete();
            }

            return true;
        }

        @Override
        protected void onError(Exception e) {

            ShareInternalDialogFragment context = contextEx();

            if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {

                context.app().authRequestAsync(context.getActivity());

            } else {

                context.app().toast(context.getActivity(), R.string.share_error_remove_user);
            }
        }

        @Override
        protected void onSuccess(Boolean result) {

            contextEx().refresh();
        }
    }

    /**
     * Adds a user by the typed value, passing null as the first argument and using the default
     * permissions. A null result from add gives false, but onSuccess refreshes in either case.
     */
    private static class AddUserAsync extends BradalinContextTask<ShareInternalDialogFragment, String, Boolean> {

        public AddUserAsync(ShareInternalDialogFragment context) {

            super(context, (IBradalinActivity)context.getActivity());
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {

            ShareInternalDialogFragment context = contextEx();

            return context.app().api().mounts().mount(context.mountId).users().add(null, params[0], context.defaultPermissions) != null;
        }

        @Override
        protected void onError(Exception e) {

            Log.w(TAG, "Adding user failed.", e);

            ShareInternalDialogFragment context = contextEx();

            if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {

                context.app().authRequestAsync(context.getActivity());

            } else {

                context.app().toast(context.getActivity(), R.string.share_error_add_user);
            }
        }

        @Override
        protected void onSuccess(Boolean result) {

            contextEx().refresh();
        }
    }

    /**
     * The value passed in is the group id that addUserOrGroup found in the connection list, not
     * the typed name.
     */
    private static class AddGroupAsync extends BradalinContextTask<ShareInternalDialogFragment, String, Boolean> {

        public AddGroupAsync(ShareInternalDialogFragment context) {

            super(context, (IBradalinActivity)context.getActivity());
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {

            ShareInternalDialogFragment context = contextEx();

            context.app().api().mounts().mount(context.mountId).group(params[0]).add(context.defaultPermissions);

            return true;
        }

        @Override
        protected void onError(Exception e) {

            Log.w(TAG, "Adding group failed.", e);

            ShareInternalDialogFragment context = contextEx();

            if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {

                context.app().authRequestAsync(context.getActivity());

            } else {

                context.app().toast(context.getActivity(), R.string.share_error_add_group);
            }
        }

        @Override
        protected void onSuccess(Boolean result) {

            contextEx().refresh();
        }
    }

    /**
     * Loads the mount and builds the participant list. On error the list is emptied and the dialog
     * is dismissed, which also runs RemoveShareAsync through onDismiss.
     */
    private static class ShareInfoAsync extends BradalinContextTask<ShareInternalDialogFragment, String, Mounts.Mount> {

        public ShareInfoAsync(ShareInternalDialogFragment context) {

            super(context, (IBradalinActivity)context.getActivity());
        }

        @Override
        protected Mounts.Mount doWork(String... params) throws Exception {

            return contextEx().app().api().mounts().mount(params[0]).get();
        }

        @Override
        protected void onError(Exception e) {

            Log.w(TAG, "Failed to fetch share info.", e);

            ShareInternalDialogFragment context = contextEx();

            if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {

                context.app().authRequestAsync(context.getActivity());
            }

            List<UserOrGroup> items = new ArrayList<>();

            context.participantList.setAdapter(context.new ParticipantAdapter(items));
            
            context.dismiss();
        }

        @Override
        protected void onSuccess(Mounts.Mount result) {

            ShareInternalDialogFragment context = contextEx();

            // Stored before the list is built so the rows read the new mount when they bind.
            context.mount = result;

            List<UserOrGroup> items = new ArrayList<>();

            // self is set only on a match, so it keeps its previous value if the signed-in user is
            // no longer among the users.
            for (Mounts.MountUser u : result.users) {

                if (u.id.equals(context.app().getSignedInUserId())) {

                    context.self = u;
                }

                // Owners are inserted at index 0 so they come first. Groups are processed after
                // users, so an owner group ends up ahead of an owner user. With several owners,
                // the last one found is first.
                if (Boolean.TRUE.equals(u.permissions.get(Permissions.P.OWNER.toString()))) {

                    items.add(0, new UserOrGroup(u));

                } else {

                    items.add(new UserOrGroup(u));
                }
            }

            for (Mounts.MountGroup g : result.groups) {

                if (Boolean.TRUE.equals(g.permissions.get(Permissions.P.OWNER.toString()))) {

                    items.add(0, new UserOrGroup(g));

                } else {

                    items.add(new UserOrGroup(g));
                }
            }

            context.participantList.setAdapter(context.new ParticipantAdapter(items));
        }

    }

    /**
     * Loads the signed-in user's connections as add suggestions and keeps them for the group-name
     * lookup in addUserOrGroup.
     */
    private static class ConnectionListAsync extends BradalinContextTask<ShareInternalDialogFragment, Void, ConnectionList> {

        public ConnectionListAsync(ShareInternalDialogFragment context) {

            super(context, ((IBradalinActivity)context.getActivity()).tasks());
        }

        @Override
        protected ConnectionList doWork(Void... params) throws Exception {

            return contextEx().app().api().self().connections().get();
        }

        @Override
        protected void onError(Exception e) {

            Log.w(TAG, "Failed to fetch connection list.", e);

            ShareInternalDialogFragment context = contextEx();

            // Cleared so that addUserOrGroup sends any value as a user.
            context.connectionList = null;

            if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {

                context.app().authRequestAsync(context.getActivity());
            }

            List<UserOrGroup> items = new ArrayList<>();

            // If setting the adapter throws, for example while newParticipant is still null, the
            // failure is only logged.
            try {

                context.newParticipant.setAdapter(context.new SuggestionAdapter(items));

            } catch (Exception ee) {

                Log.w(TAG, "Failed to add suggestion adapter.", ee);
            }
        }

        @Override
        protected void onSuccess(ConnectionList result) {

            ShareInternalDialogFragment context = contextEx();

            context.connectionList = result;

            List<UserOrGroup> items = new ArrayList<>();

            // Users come first and groups after, each in the order the server returned them.
            for (User u : result.users) {

                items.add(new UserOrGroup(u));
            }

            for (Groups.Group g : result.groups) {

                items.add(new UserOrGroup(g));
            }

            try {

                context.newParticipant.setAdapter(context.new SuggestionAdapter(items));

            } catch (Exception e) {

                Log.w(TAG, "Failed to add suggestion adapter.", e);
            }
        }
    }
}
