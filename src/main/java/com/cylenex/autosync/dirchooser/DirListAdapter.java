package com.cylenex.autosync.dirchooser;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import com.cylenex.megasync.R;

/**
 * The rows of a folder chooser: the parent folder, folders, storages and accounts, each in its own
 * layout (dir_chooser_item, dir_chooser_storage_item, dir_chooser_account_item).
 */
final class DirListAdapter extends ArrayAdapter<DirListAdapter.Row> {

    /** One row: its layout, icon, name, a detail line for storages and accounts, and what it stands for. */
    static final class Row {
        final int layout;
        final int icon;
        final String name;
        final String detail;
        final Object target;

        Row(int layout, int icon, String name, String detail, Object target) {
            this.layout = layout;
            this.icon = icon;
            this.name = name;
            this.detail = detail;
            this.target = target;
        }
    }

    /** Told the name typed for a new folder. */
    interface NameListener {
        void onName(String name);
    }

    DirListAdapter(Context context, List<Row> rows) {
        super(context, 0, rows);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int layout = getItem(position).layout;
        return layout == R.layout.dir_chooser_item ? 0 : layout == R.layout.dir_chooser_storage_item ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = getItem(position);
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(row.layout, parent, false);
        ((ImageView) view.findViewById(R.id.dirIcon)).setImageResource(row.icon);
        ((TextView) view.findViewById(R.id.dirName)).setText(row.name);
        TextView detail = view.findViewById(R.id.dirDetail);
        if (detail != null) {
            detail.setText(row.detail);
        }
        return view;
    }

    /** Asks for the name of a new folder, offering defaultName; a blank name or one with "/" is ignored. */
    static void askNewFolderName(Activity activity, String defaultName, NameListener listener) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(R.string.folderNameHint);
        if (defaultName != null) {
            input.setText(defaultName);
            input.selectAll();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.newFolder)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty() && !name.contains("/")) {
                        listener.onName(name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
