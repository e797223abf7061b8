/*
 * Shows each StorageRoot in the framework's one-line list item, with the root's label as the row's
 * text.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import model.StorageRoot;

/**
 * The drawer's list of storage roots, one label each.
 */
public class RootListAdapter extends ArrayAdapter<StorageRoot> {

    public RootListAdapter(Context context, List<StorageRoot> roots) {
        super(context, android.R.layout.simple_list_item_1, roots);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the simple_list_item_1 row, whose root is a TextView,
        // and sets its text from toString; the next line replaces that text with the label.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getLabel());
        return view;
    }
}
