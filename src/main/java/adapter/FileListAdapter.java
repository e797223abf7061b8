/*
 * Binds FileEntry items to rows of the layout resource passed in, filling the name and detail text
 * views and choosing an icon: directories and the parent entry get none, and every other entry
 * gets the one StorageUtils picks from its name's extension.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnomex.esigna.mobile.box.R;

import java.util.List;

import app.storage.StorageUtils;
import model.FileEntry;

/**
 * Rows of the file chooser: name, detail text and, for files, the icon of the extension.
 */
public class FileListAdapter extends ArrayAdapter<FileEntry> {

    private final int resource;

    public FileListAdapter(Context context, int resource, List<FileEntry> entries) {
        super(context, resource, entries);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every row in the list must come from the same
        // layout resource.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        FileEntry entry = getItem(position);
        ((TextView) row.findViewById(R.id.file_name)).setText(entry.getName());
        ((TextView) row.findViewById(R.id.file_text)).setText(entry.getText());
        ImageView icon = (ImageView) row.findViewById(R.id.file_icon);
        // Clearing the drawable matters because rows are recycled; without it, a directory row
        // could keep the file icon of the entry it showed before.
        if (entry.isDirectory() || entry.isParent()) {
            icon.setImageDrawable(null);
        } else {
            icon.setImageResource(StorageUtils.iconForExtension(entry.getName()));
        }
        return row;
    }
}
