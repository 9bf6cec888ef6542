package net.bradalin.android.app.browser.files;

import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.DeletedFilesProvider.FFileDeleted;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.TaskManager;

/**
 * What the browser can do with the files of its provider. An operation that the provider has no
 * way to do is left as it is here: it does nothing.
 */
public abstract class FileOps {
    protected final FileBrowserFragment frag;

    public FileOps(FileBrowserFragment frag) {
        this.frag = frag;
    }

    protected BradalinApp app() {
        return frag.app();
    }

    protected TaskManager tasks() {
        // Needs the fragment attached to an activity that implements IBradalinActivity; otherwise
        // the cast fails, or getActivity() returns null and the call throws.
        return ((IBradalinActivity) frag.getActivity()).tasks();
    }

    /**
     * Default no-op, like every operation below, so a subclass overrides only what its provider
     * can do.
     */
    public void createFolder(FFile parent, String name) {
    }

    public void rename(FFile f, String newName) {
    }

    public void delete(FFile f) {
    }

    public void delete(Set<FFile> files) {
    }

    public void copy(Set<FFile> files, FFile dst, String resolution) {
    }

    public void move(Set<FFile> files, FFile dst, String resolution) {
    }

    public void markOffline(Set<FFile> files) {
    }

    public void toggleBookmark() {
    }

    public void recoverLastVersion(FFile f) {
    }

    public void recoverTrash(FFileDeleted fileDeleted) {
    }

    public void recoverTrash(Set<FFileDeleted> fileDeleted) {
    }
}
