package net.bradalin.android.app.model;

import java.util.List;

import net.bradalin.android.app.files.FilesProvider.FFile;

/** A listed folder: where it is from, the folder itself and its files. */
public class FBundle {
    /**
     * Matches the Location id of the provider that listed the folder.
     */
    public final String locationID;
    public final FFile file;
    public final List<FFile> children;

    public FBundle(String locationID, FFile file, List<FFile> children) {
        this.locationID = locationID;
        this.file = file;
        this.children = children;
    }
}
