/*
 * Runs the file browser's file operations against the Bradalin REST API, each as a background task
 * tied to the browser fragment. Every public operation checks that the fragment still has an
 * activity, registers a new task through tasks() and executes it. The task's doWork makes the API
 * calls off the UI thread. Its onSuccess or onError then updates the fragment's listing, snackbar,
 * toast or title bar. Copy, move and bulk delete only submit server-side jobs and report them as
 * started. Single-file delete can offer an undo that recovers the newest version of the file.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.content.ContentResolver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.browser.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileOps;
import net.bradalin.android.app.files.DeletedFilesProvider.FFileDeleted;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.foundation.app.ABradalinApp.SnackAction;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.RFiles.RFilesVersions;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Files.Version;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.app.R;

public class BradalinFileOps extends FileOps {

    /**
     * Tag for the warnings that the nested tasks log; getCanonicalName gives the fully qualified
     * class name.
     */
    private final static String TAG = BradalinFileOps.class.getCanonicalName();

    /**
     * Builds the job reference the jobs API takes from a file's mount id and path. It is the only
     * conversion used for the bulk delete list and for every copy or move source.
     */
    private static Jobs.JobMountPath file2JobMountPath(FFile file) {
        Jobs.JobMountPath mountPath = new Jobs.JobMountPath();
        mountPath.mountId = file.mountId;
        mountPath.path = file.path;

        return mountPath;
    }

    /**
     * The fragment is kept by FileOps as frag; every operation below reads its activity and hands
     * it to the task it creates.
     */
    public BradalinFileOps(FileBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void markOffline(Set<FFile> files) {
        // Every task constructor casts frag.getActivity() to IBradalinActivity, so no operation in
        // this class starts a task once the fragment has lost its activity; the request is dropped
        // silently.
        if (frag.getActivity() != null) {
            tasks().add(new MarkOfflineTask(frag))
                    .execute(files);
        }
    }

    @Override
    public void copy(Set<FFile> files, FFile dst, String resolution) {
        if (frag.getActivity() != null) {
            tasks().add(new CopyFilesJobTask(frag, files, dst, resolution))
                    .execute();
        }
    }

    @Override
    public void move(Set<FFile> files, FFile dst, String resolution) {
        if (frag.getActivity() != null) {
            tasks().add(new MoveFilesJobTask(frag, files, dst, resolution))
                    .execute();
        }
    }

    @Override
    public void delete(Set<FFile> files) {
        if (frag.getActivity() != null) {
            tasks().add(new DeleteFilesJobTask(frag))
                    .execute(files);
        }
    }

    @Override
    public void rename(FFile f, String newName) {
        if (frag.getActivity() != null) {
            tasks().add(new RenameTask(frag, f))
                    .execute(newName);
        }
    }

    @Override
    public void toggleBookmark() {
        if (frag.getActivity() != null) {
            tasks().add(new ToggleBookmarkTask(frag))
                    .execute();
        }
    }

    @Override
    public void recoverLastVersion(FFile fileDeleted) {
        if (frag.getActivity() != null) {
            tasks().add(new RecoverLastVersionTask(frag))
                    .execute(fileDeleted);
        }
    }

    @Override
    public void recoverTrash(FFileDeleted fileDeleted) {
        if (frag.getActivity() != null) {
            // Wraps the single entry in a set so that RecoverDeletedTask, which takes a set,
            // serves both recoverTrash overloads.
            Set<FFileDeleted> single = new HashSet<FFileDeleted>();
            single.add(fileDeleted);

            tasks().add(new RecoverDeletedTask(frag))
                    .execute(single);
        }
    }

    @Override
    public void recoverTrash(Set<FFileDeleted> fileDeleted) {
        if (frag.getActivity() != null) {
            tasks().add(new RecoverDeletedTask(frag))
                    .execute(fileDeleted);
        }
    }

    @Override
    public void delete(FFile f) {
        if (frag.getActivity() != null) {
            tasks().add(new DeleteFileTask(frag))
                    .execute(f);
        }
    }

    @Override
    public void createFolder(FFile parent, String name) {
        if (frag.getActivity() != null) {
            tasks().add(new CreateFolderTask(frag, parent))
                    .execute(name);
        }
    }

    /**
     * Creates one folder; the parent is held as a field because execute carries only the new
     * folder's name.
     */
    protected static class CreateFolderTask extends BradalinContextTask<FileBrowserFragment, String, Boolean> {
        FFile parent;

        CreateFolderTask(FileBrowserFragment frag, FFile parent) {
            super(frag, (IBradalinActivity)frag.getActivity());
            this.parent = parent;
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            String folderName = params[0];

            // Any exception from the API call, such as a name clash reported by the server, skips
            // onSuccess and goes to onError; the returned true carries no information.
            contextEx().app().api().mounts().mount(parent.mountId).files().createFolder(parent.path, folderName);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.app().getResources().getString(R.string.create_folder_done));

            // Reloads the listing so the new folder appears; no row is inserted locally.
            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.create_folder_failed);
        }

    }

    /**
     * Deletes one file, then removes its row in place, or reloads the listing, and shows a
     * snackbar that may carry an undo action.
     */
    protected static class DeleteFileTask extends BradalinContextTask<FileBrowserFragment, FFile, DeleteResult> {
        public DeleteFileTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected DeleteResult doWork(FFile... params) throws Exception {
            FFile f = params[0];
            // The mount is fetched before the delete so onSuccess can check its origin; if this
            // lookup fails, the delete is never sent.
            Mount mount = contextEx().app().api().mounts().mount(f.mountId).get();

            contextEx().app().api().mounts().mount(f.mountId).files().delete(f.path, null);

            DeleteResult r = new DeleteResult();

            r.f = f;
            r.m = mount;

            return r;
        }

        @Override
        protected void onSuccess(DeleteResult r) {
            final FFile f = r.f;
            final Mount m = r.m;

            final FileBrowserFragment frag = contextEx();

            // Finds the row through FFile equality. If the file is no longer in the current list,
            // for example because the listing changed meanwhile, the whole listing is reloaded;
            // otherwise only that row is removed and the adapter is told its position.
            int pos = frag.current().files.indexOf(f);

            if (pos < 0) {
                frag.listFiles();
            } else {
                frag.current().files.remove(pos);

                frag.adapter().notifyItemRemoved(pos);
            }

            SnackAction undo = null;

            // Only mounts whose origin is "hosted" get an undo action; for others undo stays null
            // and the snackbar has no action.
            if (m.origin.equals("hosted")) {
                // Undo will do "recover last version".
                undo = new SnackAction() {
                    @Override
                    public String name() {
                        return frag.getResources().getString(R.string.snack_action_undo);
                    }

                    @Override
                    public void onClick(View v) {
                        // Undo goes through frag.getOps() at click time and starts
                        // RecoverLastVersionTask for the same FFile, using its mount id and path.
                        frag.getOps().recoverLastVersion(f);
                    }
                };
            }

            frag.snack(frag.getResources().getString(R.string.delete_single_done), undo);
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.delete_single_fail);
        }
    }

    /**
     * Carries both the deleted file and its mount from doWork to onSuccess, since a task returns a
     * single value.
     */
    private static class DeleteResult {
        FFile f;
        Mount m;
    }

    /**
     * Recovers each deleted entry's version in turn. The first failing request ends the loop, so
     * entries handled before it stay recovered while the rest are not tried.
     */
    protected static class RecoverDeletedTask extends BradalinContextTask<FileBrowserFragment, Set<FFileDeleted>, Set<FFileDeleted>> {
        public RecoverDeletedTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected Set<FFileDeleted> doWork(Set<FFileDeleted>... sets) throws Exception {
            for (FFileDeleted deleted: sets[0]) {
                contextEx().app().api().mounts().mount(deleted.mountId)
                        .files()
                        .versions()
                        .recover(deleted.path, deleted.versionId);
            }

            // Returns the input set so onSuccess can announce a change for each recovered path.
            return sets[0];
        }

        @Override
        protected void onSuccess(Set<FFileDeleted> sets) {
            FileBrowserFragment frag = contextEx();

            for (FFileDeleted fileDeleted: sets) {
                // Broadcasts each recovered mount id and path through ChangeMonitor, with the
                // activity as context.
                ChangeMonitor.broadcastChange(frag.getActivity(), fileDeleted.mountId, fileDeleted.path);
            }

            frag.snack(frag.getResources().getString(R.string.undelete_done));

            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to undelete.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.undelete_fail);

            // The listing is reloaded on failure too, because some entries may already have been
            // recovered before the error.
            frag.listFiles();
        }
    }

    /**
     * Restores a deleted file by recovering its most recently modified version; the recovered path
     * is returned, or null when there was nothing to recover.
     */
    protected static class RecoverLastVersionTask extends BradalinContextTask<FileBrowserFragment, FFile, String> {
        public RecoverLastVersionTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected String doWork(FFile... params) throws Exception {
            FFile f = params[0];

            RFilesVersions versions = contextEx().app().api().mounts().mount(f.mountId)
                    .files()
                    .versions();

            Version last = null;

            // Keeps the version with the largest modified value; on a tie the first one seen wins.
            // For modified values 100, 300, 200 the loop keeps 300. An empty version list leaves
            // last as null.
            for (Version v: versions.get(f.path).versions) {
                if (last == null || v.modified > last.modified) {
                    last = v;
                }
            }

            if (last != null) {
                return versions.recover(f.path, last.id);
            } else {
                return null;
            }
        }

        @Override
        protected void onSuccess(String recoveredPath) {
            FileBrowserFragment frag = contextEx();

            // Nothing was recovered when the file had no versions.
            if (recoveredPath == null) {
                frag.app().toast(frag.getActivity(), R.string.delete_single_undo_fail);
                return;
            }

            frag.snack(frag.getResources().getString(R.string.delete_single_undo_done));

            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to undelete.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.delete_single_undo_fail);
        }

    }

    /**
     * Adds or removes a bookmark for the folder being shown. A null bookmarkName on the current
     * location means it is not bookmarked.
     */
    protected static class ToggleBookmarkTask extends BradalinContextTask<FileBrowserFragment, Void, String> {

        public ToggleBookmarkTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected String doWork(Void... params) throws Exception {
            FileBrowserFragment frag = contextEx();

            if (frag.current().here.bookmarkName == null) {
                Bookmarks.Bookmark b = new Bookmarks.Bookmark();

                b.mountId = frag.current().here.mountId;
                b.name = frag.current().here.name;
                b.path = frag.current().here.path;

                frag.app().api().self().bookmarks().create(b);

                // The bookmark name is returned after creation and an empty string after removal;
                // onSuccess tells the two cases apart by the length.
                return b.name;
            } else {
                frag.app().api().self().bookmarks()
                        .delete(frag.current().here.mountId, frag.current().here.path);

                return "";
            }
        }

        @Override
        protected void onSuccess(String bookmarkName) {
            FileBrowserFragment frag = contextEx();

            if (bookmarkName.length() > 0) {
                // Updates the in-memory location so the next toggle takes the other branch without
                // reloading, and updateTitlebar below shows the new state.
                frag.current().here.bookmarkName = bookmarkName;

                frag.snack(frag.getResources().getString(R.string.bookmark_create_done));
            } else {
                frag.current().here.bookmarkName = null;

                frag.snack(frag.getResources().getString(R.string.bookmark_remove_done));
            }

            frag.updateTitlebar();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to create bookmark.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.bookmark_toggle_fail);
        }

    }

    /**
     * Renames one file in place on its mount; the file is held as a field and the new name arrives
     * through execute.
     */
    protected static class RenameTask extends BradalinContextTask<FileBrowserFragment, String, Boolean> {
        FFile f;

        public RenameTask(FileBrowserFragment frag, FFile f) {
            super(frag, (IBradalinActivity)frag.getActivity());
            this.f = f;
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            String newName = params[0];

            contextEx().app().api().mounts().mount(f.mountId).files().rename(f.path, newName);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_rename_done));

            // Reloads the listing so the renamed entry appears under its new name.
            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to rename file.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.files_rename_failed);
        }

    }

    /**
     * Sends all selected files in one remove job request, in the set's iteration order.
     */
    protected static class DeleteFilesJobTask extends BradalinContextTask<FileBrowserFragment, Set<FFile>, Boolean> {
        public DeleteFilesJobTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected Boolean doWork(Set<FFile>... sets) throws Exception {
            List<Jobs.JobMountPath> paths = new ArrayList<Jobs.JobMountPath>();

            for (FFile file: sets[0]) {
                paths.add(file2JobMountPath(file));
            }

            contextEx().app().api().jobs().files().remove(paths);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            // Success only means the job was accepted; the listing is not reloaded here.
            frag.snack(frag.getResources().getString(R.string.files_delete_started));
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to start delete job.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.files_delete_failed);
        }
    }

    /**
     * Starts one server move job for all selected files. The files and destination are kept as
     * fields because onError needs them to reopen the conflict dialog.
     */
    protected static class MoveFilesJobTask extends BradalinContextTask<FileBrowserFragment, Void, Boolean> {
        Set<FFile> files;
        FFile dst;
        String resolution;

        public MoveFilesJobTask(FileBrowserFragment frag, Set<FFile> files, FFile dst, String resolution) {
            super(frag, (IBradalinActivity)frag.getActivity());
            this.files = files;
            this.dst = dst;
            this.resolution = resolution;
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            List<Jobs.JobMountPathPair> pairs = new ArrayList<Jobs.JobMountPathPair>(files.size());

            for (FFile file: files) {
                Jobs.JobMountPathPair pair = new Jobs.JobMountPathPair();

                pair.src = file2JobMountPath(file);
                pair.dst = new Jobs.JobMountPath();
                pair.dst.mountId = dst.mountId;
                // Each file keeps its own name under the destination folder on the destination's
                // mount; for a file named a.txt the target is PathUtils.join(dst.path, "a.txt").
                pair.dst.path = PathUtils.join(dst.path, file.name);

                pairs.add(pair);
            }

            // The resolution string is passed to the job request unchanged.
            contextEx().app().api().jobs().files().move(pairs, resolution);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_move_started));
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            // On a conflict the selection is stored on the app with setSelectedFiles before a
            // ConflictDialogFragment is created for OP_MOVE with the same destination and shown.
            if (e instanceof HttpException.Conflict) {
                frag.app().setSelectedFiles(files);

                ConflictDialogFragment dialog =
                        ConflictDialogFragment.create(frag,
                                ConflictDialogFragment.OP_MOVE,
                                dst);

                dialog.show(frag.getFragmentManager(), ConflictDialogFragment.TAG);
            } else if (e instanceof HttpException.NoContent) {
                // A NoContent response gets its own "nothing moved" toast and is not logged as a
                // failure.
                frag.app().toast(frag.getActivity(), R.string.files_move_none);
            } else {
                Log.w(TAG, "Failed to start move job.", e);

                frag.app().toast(frag.getActivity(), R.string.files_move_failed);
            }
        }
    }

    /**
     * Works the same way as MoveFilesJobTask but calls the copy job endpoint, and on a conflict
     * opens the dialog with OP_COPY.
     */
    protected static class CopyFilesJobTask extends BradalinContextTask<FileBrowserFragment, Void, Boolean> {
        Set<FFile> files;
        FFile dst;
        String resolution;

        public CopyFilesJobTask(FileBrowserFragment frag, Set<FFile> files, FFile dst, String resolution) {
            super(frag, (IBradalinActivity)frag.getActivity());
            this.files = files;
            this.dst = dst;
            this.resolution = resolution;
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            List<Jobs.JobMountPathPair> pairs = new ArrayList<Jobs.JobMountPathPair>(files.size());

            for (FFile file: files) {
                Jobs.JobMountPathPair pair = new Jobs.JobMountPathPair();

                pair.src = file2JobMountPath(file);
                pair.dst = new Jobs.JobMountPath();
                pair.dst.mountId = dst.mountId;
                // Same target rule as for move: dst.path joined with the file's own name, on dst's
                // mount.
                pair.dst.path = PathUtils.join(dst.path, file.name);

                pairs.add(pair);
            }

            contextEx().app().api().jobs().files().copy(pairs, resolution);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_copy_started));
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            if (e instanceof HttpException.Conflict) {
                frag.app().setSelectedFiles(files);

                ConflictDialogFragment dialog =
                        ConflictDialogFragment.create(frag,
                                ConflictDialogFragment.OP_COPY,
                                dst);

                dialog.show(frag.getFragmentManager(), ConflictDialogFragment.TAG);
            } else if (e instanceof HttpException.NoContent) {
                // A NoContent response shows the "nothing copied" toast instead of the generic
                // failure.
                frag.app().toast(frag.getActivity(), R.string.files_copy_none);
            } else {
                Log.w(TAG, "Failed to start copy job.", e);

                frag.app().toast(frag.getActivity(), R.string.files_copy_failed);
            }
        }
    }

    /**
     * Registers files for offline use in the DocumentCache and then asks the sync adapter to fetch
     * them.
     */
    protected static class MarkOfflineTask extends BradalinContextTask<FileBrowserFragment, Set<FFile>, Boolean> {

        public MarkOfflineTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        /**
         * A plain file becomes one offline cache entry with its size, mtime and mime. A directory
         * is listed through the API and each child is handled recursively, so nested folders are
         * walked to any depth.
         */
        protected void markOffline(FileBrowserFragment frag, FFile f) throws Exception {
            DocumentCache cache = DocumentCache.getInstance(frag.app());

            if (!f.isDir) {
                try {
                    cache.addOfflineEntry(f.mountId, f.path, f.size, f.mtime, f.mime);
                } catch (Exception e) {
                    // A failure to add a single cache entry is logged without its exception and
                    // skipped, so the other files still go on.
                    Log.w(TAG, "Failed to make file available offline.");
                }
            } else {
                // Directories are walked recursively.
                for (Files.File subFile : frag.app().api().mounts().mount(f.mountId).files().list(f.path).files) {
                    // Child entries are built with the parent's mount id and path, and each child
                    // takes on the directory's write, link, receive and mount permission flags.
                    FFile subF = FFile.fromFilesFile(f.mountId, f.path, subFile,
                            f.permWrite, f.permLink, f.permReceive, f.permMount);

                    markOffline(frag, subF);
                }
            }
        }

        @Override
        protected Boolean doWork(Set<FFile>... sets) throws Exception {
            FileBrowserFragment frag = contextEx();

            for (FFile f : sets[0]) {
                markOffline(frag, f);
            }

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            String authority = frag.app().getResources().getString(R.string.net_bradalin_app_config_saf_authority);
            Bundle bundle = new Bundle();

            // Requests a manual, expedited sync for the app's account on the authority read from
            // resources, so downloading starts at once instead of waiting for a scheduled run.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            ContentResolver.requestSync(frag.app().getAccount(), authority, bundle);

            // On the first offline use, automatic sync is switched on for that account and
            // authority. The preference flag is then set, so later runs skip this step even if the
            // user has since turned automatic sync off.
            if (!frag.app().prefs().getOfflineUsed()) {
                ContentResolver.setSyncAutomatically(frag.app().getAccount(), authority, true);

                frag.app().prefs().setOfflineUsed(true);
            }

            frag.snack(frag.getResources().getString(R.string.files_copy_offline_started));
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to mark files offline.", e);
            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.files_copy_offline_failed);
        }

    }
}
