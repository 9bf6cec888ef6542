/*
 * Shows one file as a list row: bind keeps the file in item, then sets a folder or file icon, the
 * name, and the row's selection state.
 */
package net.bradalin.android.app.browser.files;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.app.R;

/** A row of the file list: the file's icon and name. */
public class FileViewHolder extends RecyclerView.ViewHolder {
    public FFile item;

    public FileViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(FFile file, boolean selected) {
        item = file;
        ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(file.isDir ? R.drawable.ic_list_folder : R.drawable.ic_file);
        ((TextView) itemView.findViewById(R.id.name)).setText(file.name);
        // The selected flag goes onto the content child, not onto the row view itself.
        itemView.findViewById(R.id.content).setActivated(selected);
    }
}
