/*
 * Draws a read-only table of ParameterItem rows, each showing label, value and unit on alternating
 * background tints. The row logic matches the grouped parameter adapter, but without system
 * headers. setValues swaps the array that getView reads, so fresh values appear on the next
 * redraw.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.helper.Utils;

public class ParametersItemAdapter extends ArrayAdapter<ParameterItem> {
    private Context mContext;
    private ParameterItem[] mValues;
    private LayoutInflater mInflater;

    public ParametersItemAdapter(Context context, ParameterItem[] values) {
        super(context, R.layout.parameter_item_adapter, values);
        mContext = context;
        mValues = values;
        mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.parameter_item_adapter, parent, false);
        }

        TextView textView = rowView.findViewById(R.id.param_name);
        TextView valView = rowView.findViewById(R.id.param_value);
        TextView unitView = rowView.findViewById(R.id.param_unit);

        // Entries with an empty label show none of the three fields; mText must be non-null or
        // this call throws.
        if (mValues[position].mText.isEmpty()) {
            textView.setVisibility(View.GONE);
            valView.setVisibility(View.GONE);
            unitView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            valView.setVisibility(View.VISIBLE);
            unitView.setVisibility(View.VISIBLE);

            TableRow tableRow = rowView.findViewById(R.id.table_row);
            // Positions for which Utils.isEven is true get the table tint and the rest are white,
            // so rows 0, 1 and 2 come out tinted, white, tinted.
            if (Utils.isEven(position)) {
                tableRow.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorMotorscanTableBackgroundItem));
            } else {
                tableRow.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            }

            textView.setText(mValues[position].mText);
            // A null value means no reading has been stored yet, and it is shown as a dash.
            if (mValues[position].mValue != null) {
                valView.setText(mValues[position].mValue);
            } else {
                valView.setText("-");
            }
            unitView.setText(mValues[position].mUnit);
        }

        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes the whole list non-clickable.
        return false;
    }

    public void setValues(ParameterItem[] parameters) {
        mValues = parameters;
    }
}
