/*
 * Draws each SettingItem as a row of the settings_item_adapter layout, with its name and an
 * optional summary line. getView reads entries by position from the array passed to the
 * constructor.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tools.powersports.motorscan.R;

public class SettingsItemAdapter extends ArrayAdapter<SettingItem> {
    private SettingItem[] mItems;
    private LayoutInflater mInflater;

    public SettingsItemAdapter(Context context, SettingItem[] values) {
        super(context, R.layout.settings_item_adapter, values);
        mItems = values;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.settings_item_adapter, parent, false);
        }

        TextView name = rowView.findViewById(R.id.item_name);
        name.setText(mItems[position].Name);

        TextView summary = rowView.findViewById(R.id.summary);
        String textSummary = mItems[position].Summary;

        // An empty summary is removed with GONE so the name sits alone. The else branch restores
        // visibility, because a recycled row may have had the line hidden. A null Summary throws
        // here, so callers must pass an empty string instead.
        if (textSummary.isEmpty()) {
            summary.setVisibility(View.GONE);
        } else {
            summary.setText(textSummary);
            summary.setVisibility(View.VISIBLE);
        }

        return rowView;
    }
}
