/*
 * Shows a plain array of strings as simple menu rows, one string per row in array order, using the
 * same row layout as the system menu adapter.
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

public class StringItemAdapter extends ArrayAdapter<String> {

    private String[] mItems;
    private LayoutInflater mInflater;

    public StringItemAdapter(Context context, String[] values) {
        super(context, R.layout.diagnostic_simple_menu_item_adapter, values);
        mItems = values;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row keeps its layout, and only its text is replaced, since the text is the
        // only thing this adapter sets.
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.diagnostic_simple_menu_item_adapter, parent, false);
        }

        TextView textView = rowView.findViewById(R.id.item_name);
        textView.setText(mItems[position]);

        return rowView;
    }
}
