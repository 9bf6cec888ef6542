package net.bradalin.android.app.files;

/** The user's deleted files. */
public class DeletedFilesProvider {
    /** A deleted file: its mount, path and the version that recovering brings back. */
    public static class FFileDeleted extends FilesProvider.FFile {
        public String versionId;
    }
}
