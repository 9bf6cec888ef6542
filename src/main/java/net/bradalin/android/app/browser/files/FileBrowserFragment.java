/*
 * Shows one list of files in a RecyclerView, fed by a FilesViewModel. open picks the model's
 * provider from the kind argument: a mount folder, the offline files, the deleted files, or a
 * service list (KIND_LISTS plus the list's number). Each finished load is copied into current,
 * then the adapter and title refresh. While started, a receiver reloads when the open folder
 * changes. Taps, long presses, row actions and menu items change the open folder, toggle the
 * selection, or call the FileOps chosen in onCreate. Copy and move restart BrowserActivity in
 * picking mode, which returns the target as EXTRA_FOLDER.
 */
package net.bradalin.android.app.browser.files;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.app.browser.dialogs.RenameDialogFragment;
import net.bradalin.android.app.browser.dialogs.ShareAppsDialogFragment;
import net.bradalin.android.app.browser.dialogs.ShareInternalDialogFragment;
import net.bradalin.android.app.browser.dialogs.SortDialogFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinFileOps;
import net.bradalin.android.app.browser.files.offline.OfflineFileOps;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.DeletedFilesProvider.FFileDeleted;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.files.MountFilesProvider;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.files.ServiceListsProvider;
import net.bradalin.android.app.files.Sorter;
import net.bradalin.android.app.model.FBundle;
import net.bradalin.android.app.model.FilesViewModel;
import net.bradalin.android.foundation.app.ABradalinApp.SnackAction;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.BradalinApi;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * A folder of a mount: its files in a list, a folder opens on tap, back goes up to the mount's
 * root. Rows slide open to show their actions; a long press starts a selection.
 */
public class FileBrowserFragment extends BradalinFragment<BradalinApp> implements
        BradalinActivity.BackHandler,
        SortDialogFragment.SortDialogCallbacks,
        CreateFolderDialogFragment.CreateFolderDialogCallbacks,
        RenameDialogFragment.RenameDialogCallbacks,
        ConflictDialogFragment.ConflictDialogCallbacks,
        ShareAppsDialogFragment.ShareDialogCallbacks {
    private static final String TAG = FileBrowserFragment.class.getName();
    /**
     * ARG_MOUNT and ARG_PATH are keys both in the arguments and in the saved state, since
     * onSaveInstanceState writes the open folder under the same names.
     */
    private static final String ARG_MOUNT = FileBrowserFragment.class.getName() + ".ARG_MOUNT";
    private static final String ARG_PATH = FileBrowserFragment.class.getName() + ".ARG_PATH";
    private static final String ARG_KIND = FileBrowserFragment.class.getName() + ".ARG_KIND";
    private static final String ARG_QUERY = FileBrowserFragment.class.getName() + ".ARG_QUERY";
    private static final String ARG_MOUNTS = FileBrowserFragment.class.getName() + ".ARG_MOUNTS";
    /** The picked folder in the result of a browser started to pick one. */
    public static final String EXTRA_FOLDER = FileBrowserFragment.class.getName() + ".EXTRA_FOLDER";

    /** What the browser lists: a mount's folder, the offline files or the deleted files. */
    public static final int KIND_MOUNT = 0;
    public static final int KIND_OFFLINE = 1;
    public static final int KIND_DELETED = 2;
    /** The service's lists: KIND_LISTS plus a ServiceListsProvider list. */
    public static final int KIND_LISTS = 10;

    public RecyclerView listView;
    public final ListSelection listSelection = new ListSelection();
    /**
     * Replaced whole on each finished load, so the adapter reads the list that matched its last
     * notify.
     */
    final Current current = new Current();
    final FileAdapter adapter = new FileAdapter();
    FilesViewModel model;
    FileOps ops;
    FileListGestureHandler gestureHandler;
    /**
     * mountId and path follow the user up and into folders; both are saved, so a restore reopens
     * the folder last shown, not the one first asked for.
     */
    String mountId;
    String path;
    /**
     * Fixed for the fragment's life: read only from the arguments, never from saved state.
     */
    int kind;
    /** Whether the activity was started to pick a folder: folders only, and "choose this folder". */
    boolean picking;
    /**
     * Gets back the folder that a picking BrowserActivity chose, for the pending copy or move.
     */
    ActivityResultLauncher<Intent> pickFolder;
    /** The copy or move (ConflictDialogFragment.OP_*) and its files, while the folder is picked. */
    int pendingOp;
    /**
     * Null while no pick is running.
     */
    Set<FFile> pendingFiles;
    /**
     * Uploads picked documents into the open folder.
     */
    ActivityResultLauncher<String[]> pickDocuments;
    /**
     * Uploads a picked document tree into the open folder.
     */
    ActivityResultLauncher<Uri> pickTree;

    /**
     * Loads the open folder again when a file in it changed, such as one just uploaded, and a
     * service list when a mount is gone, such as a share that the user left.
     */
    final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A removed mount reloads only the service lists; mount folders and the offline and
            // deleted lists ignore it.
            if (ChangeMonitor.ACTION_MOUNT_REMOVED.equals(intent.getAction())) {
                if (kind >= KIND_LISTS) {
                    listFiles();
                }
                return;
            }
            String changed = intent.getStringExtra(ChangeMonitor.EXTRA_PATH);
            // Reloads for a change to the open folder itself or to a direct child. For example, a
            // change at /a/b reloads when /a or /a/b is open, but a change at /a/b/c does not
            // reload /a.
            if (kind == KIND_MOUNT && intent.getStringExtra(ChangeMonitor.EXTRA_MOUNT).equals(mountId)
                    && (PathUtils.parent(changed).equals(path) || changed.equals(path))) {
                listFiles();
            }
        }
    };

    /**
     * Without ARG_KIND the fragment is a mount browser, since onCreate reads KIND_MOUNT as the
     * default.
     */
    public static FileBrowserFragment create(String mountId, String path) {
        Bundle args = new Bundle();
        args.putString(ARG_MOUNT, mountId);
        args.putString(ARG_PATH, path);

        FileBrowserFragment f = new FileBrowserFragment();
        f.setArguments(args);
        return f;
    }

    /** The offline or the deleted files. */
    public static FileBrowserFragment createList(int kind) {
        // Built with no mount and the root path, so onBackPressed, which goes up only below "/",
        // lets back leave these lists at once.
        FileBrowserFragment f = create(null, "/");
        f.getArguments().putInt(ARG_KIND, kind);
        return f;
    }

    /** A list of the service (ServiceListsProvider): query for the search, mounts for the jobs. */
    public static FileBrowserFragment createServiceList(int list, String query, Mounts mounts) {
        // The kind encodes the list number. For example, list 2 gives kind 12, and open subtracts
        // KIND_LISTS to get 2 back.
        FileBrowserFragment f = createList(KIND_LISTS + list);
        f.getArguments().putString(ARG_QUERY, query);
        f.getArguments().putSerializable(ARG_MOUNTS, mounts);
        return f;
    }

    /** The open folder and its files as the list shows them. */
    public static class Current {
        public FFile here;
        /**
         * Starts empty, so the adapter shows no rows until the first load finishes.
         */
        public List<FFile> files = new ArrayList<>();
    }

    /** The files selected for an action on several; started by a long press. */
    public class ListSelection {
        /**
         * Membership follows FFile's equals and hashCode.
         */
        public final Set<FFile> selected = new HashSet<>();
        boolean started;

        public boolean isStarted() {
            return started;
        }

        public void toggle(FFile f) {
            // Any toggle starts selection mode, the first long press included; removing the last
            // selected file ends the mode again through stop.
            started = true;
            if (!selected.remove(f)) {
                selected.add(f);
            }
            if (selected.isEmpty()) {
                stop();
            }
            // Every row is redrawn because each shows its checked state. The menu is rebuilt
            // because onPrepareOptionsMenu shows the multi-file actions only while selecting.
            adapter.notifyDataSetChanged();
            requireActivity().invalidateOptionsMenu();
        }

        /**
         * Also called by each open, so a selection does not carry over to another folder.
         */
        public void stop() {
            started = false;
            selected.clear();
            adapter.notifyDataSetChanged();
            requireActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored state holds the folder last shown; a first start falls back to the arguments
        // from create.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mountId = state.getString(ARG_MOUNT);
        path = state.getString(ARG_PATH);
        // The arguments are kept by the fragment manager across a restore, so the kind need not be
        // saved with the state.
        kind = getArguments().getInt(ARG_KIND, KIND_MOUNT);
        // Read from the host activity's intent, so each browser pushed inside a picking
        // BrowserActivity is in picking mode too.
        picking = requireActivity().getIntent().getBooleanExtra(BrowserActivity.EXTRA_PICK_FOLDER, false);
        // Only the offline list gets OfflineFileOps. Every other kind, deleted files and service
        // lists included, uses BradalinFileOps.
        ops = kind == KIND_OFFLINE ? new OfflineFileOps(this) : new BradalinFileOps(this);
        // All three launchers are registered in onCreate, because registerForActivityResult has to
        // be called before the fragment starts.
        pickFolder = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A cancelled pick, or a result with no pending files, does nothing beyond
                // clearing them below. Any op other than OP_COPY is run as a move.
                if (result.getResultCode() == Activity.RESULT_OK && pendingFiles != null) {
                    FFile dst = (FFile) result.getData().getSerializableExtra(EXTRA_FOLDER);
                    if (pendingOp == ConflictDialogFragment.OP_COPY) {
                        ops.copy(pendingFiles, dst, null);
                    } else {
                        ops.move(pendingFiles, dst, null);
                    }
                }
                // Cleared after every result, so a later result cannot replay the same files.
                pendingFiles = null;
            }
        });
        // On cancel OpenMultipleDocuments gives an empty list, and nothing is uploaded. Otherwise
        // each document becomes its own upload to the open folder.
        pickDocuments = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new ActivityResultCallback<List<Uri>>() {
            @Override
            public void onActivityResult(List<Uri> uris) {
                for (Uri uri : uris) {
                    UploadService.uploadUri(requireContext(), mountId, path, uri);
                }
            }
        });
        pickTree = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // OpenDocumentTree gives null on cancel.
                if (uri != null) {
                    UploadService.uploadTreeUri(requireContext(), mountId, path, uri);
                }
            }
        });
        // Scoped to this fragment, so each browser on the back stack keeps its own model, and the
        // model outlives a configuration change.
        model = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication()))
                .get(FilesViewModel.class);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_MOUNT, mountId);
        outState.putString(ARG_PATH, path);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new RecyclerView for each view, while the adapter is a field that outlives the views.
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listView.setAdapter(adapter);

        return listView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gestureHandler = new FileListGestureHandler(this);
        gestureHandler.start();

        // Bound to the view's lifecycle, so a view made again after a back-stack return gets a
        // fresh observer instead of a second one.
        model.getData().observe(getViewLifecycleOwner(), new Observer<DataWithState<FBundle>>() {
            @Override
            public void onChanged(DataWithState<FBundle> d) {
                // Only the done and error states change anything; other states leave the shown
                // list as it is.
                if (d.getState() == DataWithState.State.STATE_DONE) {
                    current.here = d.getData().file;
                    // Copied into a new list that only the next finished load replaces.
                    current.files = new ArrayList<>(d.getData().children);
                    adapter.notifyDataSetChanged();
                    updateTitlebar();
                } else if (d.getState() == DataWithState.State.STATE_ERROR) {
                    Log.w(TAG, "Failed to list " + path, d.getError());
                    app().toast(getActivity(), R.string.files_list_failed);
                }
            }
        });

        // The provider is set only when the model has none. After a rotation, or on return from a
        // browser pushed over this one, the model keeps its provider and no new load starts here.
        if (model.getProvider() == null) {
            // Set before the first open, so the first listing already holds folders only.
            if (picking) {
                model.setFilter(new FilesViewModel.Filter() {
                    @Override
                    public boolean filter(FFile file) {
                        return file.isDir;
                    }
                });
            }
            // Uses path, which may come from saved state.
            open(path);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so changes made while the fragment is
        // stopped do not reload it. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        IntentFilter filter = new IntentFilter(ChangeMonitor.ACTION_CHANGE);
        filter.addAction(ChangeMonitor.ACTION_MOUNT_REMOVED);
        ContextCompat.registerReceiver(requireContext(), changes, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();

        requireContext().unregisterReceiver(changes);
    }

    @Override
    public void onResume() {
        // Set on resume and cleared on pause, so the activity holds this fragment as its back
        // handler only while it is resumed.
        super.onResume();

        ((BradalinActivity<?>) requireActivity()).setBackHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((BradalinActivity<?>) requireActivity()).setBackHandler(null);
    }

    /** Opens a folder of this fragment's mount. */
    public void open(String path) {
        // path is set first, so the provider built below and later back presses use the new
        // folder.
        this.path = path;
        listSelection.stop();
        if (kind == KIND_OFFLINE) {
            // The offline and deleted lists ignore the path.
            model.setProvider(new OfflineFilesProvider(getString(R.string.list_offline_files)));
        } else if (kind == KIND_DELETED) {
            model.setProvider(new DeletedFilesProvider(getString(R.string.list_deleted_files)));
        } else if (kind >= KIND_LISTS) {
            int list = kind - KIND_LISTS;
            // The search list is titled with its query. The other lists take the service_lists
            // entry at the list's number, so that array has to stay in the same order as the list
            // numbers.
            String title = list == ServiceListsProvider.SEARCH ? getArguments().getString(ARG_QUERY)
                    : getResources().getStringArray(R.array.service_lists)[list];
            ServiceListsProvider provider = new ServiceListsProvider(list, title, getArguments().getString(ARG_QUERY),
                    (Mounts) getArguments().getSerializable(ARG_MOUNTS));
            // Recent files are newest first unless the user sorted them otherwise.
            if (list == ServiceListsProvider.RECENT && app().prefs().getFileComparatorDescription(provider.location().id) == null) {
                app().prefs().setFileComparatorDescription(provider.location().id, new Sorter("time", -1).description());
            }
            model.setProvider(provider);
        } else {
            model.setProvider(new MountFilesProvider(mountId, path));
        }
    }

    /** Up one folder; at the mount's root, back is the activity's. */
    @Override
    public boolean onBackPressed() {
        // A running selection is ended first. Otherwise back goes up one folder: /a/b opens /a,
        // then /a opens /.
        if (listSelection.isStarted()) {
            listSelection.stop();
            return true;
        }
        // The offline, deleted and service lists are created at "/", so for them back goes
        // straight to the activity.
        if (!path.equals("/")) {
            open(PathUtils.parent(path));
            return true;
        }
        return false;
    }

    /** Loads the open folder again. */
    public void listFiles() {
        // Needs a provider on the model. open sets one from onViewCreated, which comes before
        // onStart registers the receiver that calls this.
        model.getProvider().invalidate(app());
        model.update();
    }

    public Current current() {
        return current;
    }

    public RecyclerView.Adapter<?> adapter() {
        return adapter;
    }

    public FileOps getOps() {
        return ops;
    }

    public void snack(String text) {
        snack(text, null);
    }

    public void snack(String text, SnackAction action) {
        app().snack(getActivity(), text, 0, action);
    }

    /** The title shows the open folder's name; the subtitle whether it is bookmarked. */
    public void updateTitlebar() {
        // Skipped while detached or before the first load finishes, since there is no folder name
        // yet.
        if (getActivity() == null || current.here == null) {
            return;
        }
        getActivity().setTitle(current.here.name);
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            // The subtitle depends only on bookmarkName being non-null.
            bar.setSubtitle(current.here.bookmarkName != null ? getString(R.string.files_bookmarked) : null);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Cleared first, so only this browser's items show, whatever the activity or an earlier
        // fragment put there.
        menu.clear();
        inflater.inflate(R.menu.file_browser_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Multi-file actions show only while selecting. Delete shows in every list but the deleted
        // one; copy, move and offline show only in a mount browser that is not picking; recover
        // shows only in the deleted list. Upload, folder upload and bookmark also need a mount
        // browser that is not picking. Create folder shows in any mount browser, picking ones
        // included. Choose shows only when picking.
        boolean selecting = listSelection.isStarted();
        boolean mount = kind == KIND_MOUNT && !picking;
        menu.findItem(R.id.menu_delete).setVisible(selecting && kind != KIND_DELETED);
        menu.findItem(R.id.menu_copy).setVisible(selecting && mount);
        menu.findItem(R.id.menu_move).setVisible(selecting && mount);
        menu.findItem(R.id.menu_offline).setVisible(selecting && mount);
        menu.findItem(R.id.menu_recover).setVisible(selecting && kind == KIND_DELETED);
        menu.findItem(R.id.menu_sort).setVisible(!picking);
        menu.findItem(R.id.menu_create_folder).setVisible(kind == KIND_MOUNT);
        menu.findItem(R.id.menu_upload).setVisible(mount);
        menu.findItem(R.id.menu_upload_folder).setVisible(mount);
        menu.findItem(R.id.menu_bookmark).setVisible(mount);
        menu.findItem(R.id.menu_choose).setVisible(picking);
    }

    /** In a service list: a search result folder, a recent file or a share opens in a browser. */
    boolean opensItsFolder(FFile f) {
        int list = kind - KIND_LISTS;
        return list == ServiceListsProvider.RECENT || list == ServiceListsProvider.SHARED
                || list == ServiceListsProvider.SEARCH && f.isDir;
    }

    /** Starts this activity to pick the folder that the selected files are copied or moved to. */
    void pickFolderFor(int op) {
        // The files are copied out and the selection stopped before the launch, so later
        // selections in this browser do not alter the pending operation.
        pendingOp = op;
        pendingFiles = new HashSet<>(listSelection.selected);
        listSelection.stop();
        // The picking activity's choose item returns the open folder as EXTRA_FOLDER to
        // pickFolder.
        pickFolder.launch(new Intent(getActivity(), BrowserActivity.class).putExtra(BrowserActivity.EXTRA_PICK_FOLDER, true));
    }

    @SuppressWarnings("unchecked")
    Set<FFileDeleted> selectedDeleted() {
        // Called only from the deleted list, whose files are FFileDeleted. The cast checks nothing
        // itself; an element of another type would fail only where it is used as FFileDeleted.
        return (Set<FFileDeleted>) (Set<?>) new HashSet<>(listSelection.selected);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_sort) {
            Sorter sorter = model.getSorter();
            showDialog(SortDialogFragment.create(sorter.attr, sorter.dir, this), SortDialogFragment.TAG);
        } else if (id == R.id.menu_create_folder) {
            showDialog(CreateFolderDialogFragment.create(getString(R.string.create_folder_default), this), CreateFolderDialogFragment.TAG);
        } else if (id == R.id.menu_bookmark) {
            ops.toggleBookmark();
        } else if (id == R.id.menu_delete) {
            // The selection is copied before stop clears it, so ops gets the full set.
            ops.delete(new HashSet<>(listSelection.selected));
            listSelection.stop();
        } else if (id == R.id.menu_copy) {
            pickFolderFor(ConflictDialogFragment.OP_COPY);
        } else if (id == R.id.menu_move) {
            pickFolderFor(ConflictDialogFragment.OP_MOVE);
        } else if (id == R.id.menu_offline) {
            ops.markOffline(new HashSet<>(listSelection.selected));
            listSelection.stop();
        } else if (id == R.id.menu_recover) {
            ops.recoverTrash(selectedDeleted());
            listSelection.stop();
        } else if (id == R.id.menu_upload) {
            pickDocuments.launch(new String[]{"*/*"});
        } else if (id == R.id.menu_upload_folder) {
            // null gives the tree picker no starting location.
            pickTree.launch(null);
        } else if (id == R.id.menu_choose) {
            // Returns the open folder itself, then finishes, so pickFolder in the browser that
            // launched the pick gets the result.
            requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_FOLDER, current.here));
            requireActivity().finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSortDialogOk(String attr, int dir) {
        // The provider turns the requested attribute and direction into its own Sorter. What it
        // returns, not the request, is stored under the provider's location id and handed to the
        // model.
        Sorter sorter = model.getProvider().sorter(app(), new Sorter(attr, dir).description());
        app().prefs().setFileComparatorDescription(model.getProvider().location().id, sorter.description());
        model.setSorter(sorter);
    }

    @Override
    public void onSortDialogCancel() {
    }

    @Override
    public void onCreateFolderDialogOk(String name) {
        // The new folder goes into the open folder.
        ops.createFolder(current.here, name);
    }

    @Override
    public void onCreateFolderDialogCancel() {
    }

    @Override
    public void onRenameDialogOk(FFile file, String newName) {
        ops.rename(file, newName);
    }

    @Override
    public void onRenameDialogCancel() {
    }

    /** The copy or move again, on the files kept on the app, with the resolution. */
    void retry(int op, FFile dst, String resolution) {
        // Works on the files stored on the app by setSelectedFiles, not on this browser's
        // selection, which pickFolderFor stopped when the pick began.
        if (op == ConflictDialogFragment.OP_COPY) {
            ops.copy(app().getSelectedFiles(), dst, resolution);
        } else {
            ops.move(app().getSelectedFiles(), dst, resolution);
        }
    }

    @Override
    public void onConflictDialogSkip(int op, FFile dst) {
        retry(op, dst, "skip");
    }

    @Override
    public void onConflictDialogRename(int op, FFile dst) {
        retry(op, dst, "rename");
    }

    @Override
    public void onConflictDialogCancel() {
    }

    /** Has the service do the work in the background, then gives its result, or fails the share. */
    <T> void share(DataTask<T> task, final Consumer<T> done) {
        // onRunning does nothing, so no progress is shown while the work runs.
        task.observe(this, new StateObserver<T>() {
            @Override
            public void onRunning() {
            }

            @Override
            public void onDone(T data) {
                done.accept(data);
            }

            @Override
            public void onError(Exception error) {
                onShareFailed(error);
            }
        }).execute();
    }

    /** Makes a link (or, receive, an upload link) and hands its address to the app, or the clipboard. */
    void shareAddress(final FFile file, final Intent intent, final boolean receive) {
        share(new DataTask<Links.Link>() {
            @Override
            protected Links.Link work() throws Exception {
                BradalinApi.RMount mount = app().api().mounts().mount(file.mountId);
                // With receive, an entry is made in the mount's receivers, otherwise in its links;
                // either way it is created on the service for the file's path and returned.
                return (receive ? mount.receivers() : mount.links()).create(file.path);
            }
        }, new Consumer<Links.Link>() {
            @Override
            public void accept(Links.Link link) {
                // With no intent, the address goes to the clipboard, labelled with the file's
                // name; otherwise it is put into the chosen app's intent as EXTRA_TEXT, and that
                // intent is started.
                if (intent == null) {
                    requireContext().getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText(file.name, link.url));
                } else {
                    startActivity(intent.putExtra(Intent.EXTRA_TEXT, link.url));
                }
            }
        });
    }

    @Override
    public void onShareCancel() {
    }

    @Override
    public void onShareLink(FFile file, Intent intent) {
        shareAddress(file, intent, false);
    }

    @Override
    public void onShareReceiver(FFile file, Intent intent) {
        shareAddress(file, intent, true);
    }

    /** Shares the file with people: its share on the service (the root of an import is one), then who has it. */
    @Override
    public void onShareInternal(final FFile file) {
        share(new DataTask<Mounts.Mount>() {
            @Override
            protected Mounts.Mount work() throws Exception {
                // For example, an import mount at "/" is returned as it is, while "/docs" in the
                // same mount, or any path in another mount, gets a new mount created for it.
                Mounts.Mount mount = app().api().mounts().mount(file.mountId).get();
                return mount.type.equals("import") && file.path.equals("/") ? mount
                        : app().api().mounts().create(file.mountId, file.path);
            }
        }, new Consumer<Mounts.Mount>() {
            @Override
            public void accept(Mounts.Mount share) {
                showDialog(ShareInternalDialogFragment.create(share.id), ShareInternalDialogFragment.TAG);
            }
        });
    }

    @Override
    public void onShareFailed(Exception throwable) {
        Log.w(TAG, "Failed to share.", throwable);
        app().toast(getActivity(), R.string.share_failed);
    }

    class FileAdapter extends RecyclerView.Adapter<SlidingFileListViewHolder> {
        @NonNull
        @Override
        public SlidingFileListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Listeners are set once per holder and read holder.item at click time, so a recycled
            // holder acts on the file it was last bound to.
            final SlidingFileListViewHolder holder = new SlidingFileListViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false));

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While selecting, a tap toggles the file. Otherwise a folder in a mount
                    // browser opens in this same fragment. A service-list item that opensItsFolder
                    // accepts opens in a new browser pushed on the back stack: a folder at itself,
                    // a file at its parent folder.
                    if (listSelection.isStarted()) {
                        listSelection.toggle(holder.item);
                    } else if (kind == KIND_MOUNT && holder.item.isDir) {
                        open(holder.item.path);
                    } else if (opensItsFolder(holder.item)) {
                        ((BrowserActivity) requireActivity()).browse(create(holder.item.mountId,
                                holder.item.isDir ? holder.item.path : PathUtils.parent(holder.item.path)));
                    }
                }
            });
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listSelection.toggle(holder.item);
                    // Returning true consumes the press, so the click listener does not also run.
                    return true;
                }
            });
            holder.itemView.findViewById(R.id.action_rename).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row action first slides the row shut.
                    holder.slideNeutral();
                    showDialog(RenameDialogFragment.create(holder.item, holder.item.name, FileBrowserFragment.this), RenameDialogFragment.TAG);
                }
            });
            holder.itemView.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.slideNeutral();
                    ops.delete(holder.item);
                }
            });
            holder.itemView.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.slideNeutral();
                    // In a mount browser, share offers a link to other apps. The shared list is
                    // the only other place the button shows, and there it goes straight to sharing
                    // with people.
                    if (kind == KIND_MOUNT) {
                        showDialog(ShareAppsDialogFragment.createForLink(FileBrowserFragment.this, holder.item), ShareAppsDialogFragment.TAG);
                    } else {
                        onShareInternal(holder.item);
                    }
                }
            });
            holder.itemView.findViewById(R.id.action_receive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.slideNeutral();
                    showDialog(ShareAppsDialogFragment.createForReceiver(FileBrowserFragment.this, holder.item), ShareAppsDialogFragment.TAG);
                }
            });
            holder.itemView.findViewById(R.id.action_recover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.slideNeutral();
                    // The cast holds because the recover button shows only in the deleted list.
                    ops.recoverTrash((FFileDeleted) holder.item);
                }
            });
            // Visibility that depends only on kind is set once per holder, since kind is fixed for
            // the fragment. The receive button depends on the row's file, so it is set at bind
            // time.
            holder.itemView.findViewById(R.id.action_rename).setVisibility(kind == KIND_MOUNT ? View.VISIBLE : View.GONE);
            holder.itemView.findViewById(R.id.action_share).setVisibility(
                    kind == KIND_MOUNT || kind == KIND_LISTS + ServiceListsProvider.SHARED ? View.VISIBLE : View.GONE);
            holder.itemView.findViewById(R.id.action_delete).setVisibility(
                    kind != KIND_DELETED && kind != KIND_LISTS + ServiceListsProvider.SHARED ? View.VISIBLE : View.GONE);
            holder.itemView.findViewById(R.id.action_recover).setVisibility(kind == KIND_DELETED ? View.VISIBLE : View.GONE);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull SlidingFileListViewHolder holder, int position) {
            // Each bound row starts closed, so a row slid open does not stay open when the holder
            // is recycled for another file.
            holder.slideNeutral();
            holder.itemView.findViewById(R.id.action_receive)
                    .setVisibility(kind == KIND_MOUNT && current.files.get(position).isDir ? View.VISIBLE : View.GONE);
            // The row's checked state comes from whether the selection set holds its file.
            holder.bind(current.files.get(position), listSelection.selected.contains(current.files.get(position)));
        }

        @Override
        public int getItemCount() {
            return current.files.size();
        }
    }
}
