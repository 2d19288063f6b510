/*
 * Draws a read-only table of ParameterItem rows grouped by system, each row showing label, value
 * and unit on alternating tints. A system-name header appears on the first row of each run of rows
 * that share mSystemId. Grouping relies on the array keeping a system's parameters adjacent; if
 * one system's entries are split up, each run gets its own header. setValues swaps the array that
 * getView reads, so new readings appear on the next redraw.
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

public class ParametersGlobalItemAdapter extends ArrayAdapter<ParameterItem> {
    private static final String TAG = ParametersGlobalItemAdapter.class.getSimpleName();

    private final Context mContext;
    private ParameterItem[] mValues;
    private LayoutInflater mInflater;

    public ParametersGlobalItemAdapter(Context context, ParameterItem[] values) {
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
            rowView = mInflater.inflate(R.layout.parameter_global_item_adapter, parent, false);
        }

        TextView tvSystemName =  rowView.findViewById(R.id.system_name);

        // Position 0 always gets a header; a later row gets one only when its system id differs
        // from the row above. For example, ids A, A, B show headers on rows 0 and 2 only.
        if (position == 0 || (!mValues[position].mSystemId.equals(mValues[position-1].mSystemId))) {
            tvSystemName.setText(mValues[position].mSystemName);
            tvSystemName.setVisibility(View.VISIBLE);
        } else if (position != 0 && mValues[position].mSystemId.equals(mValues[position-1].mSystemId)) {
            tvSystemName.setVisibility(View.GONE);
        }

        TextView textView = rowView.findViewById(R.id.param_name);
        TextView valView = rowView.findViewById(R.id.param_value);
        TextView unitView =  rowView.findViewById(R.id.param_unit);

        // An empty label hides the three value fields, so the row can carry only a system header;
        // mText must be non-null here.
        if (mValues[position].mText.isEmpty()) {
            textView.setVisibility(View.GONE);
            valView.setVisibility(View.GONE);
            unitView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            valView.setVisibility(View.VISIBLE);
            unitView.setVisibility(View.VISIBLE);

            TableRow tableRow = rowView.findViewById(R.id.table_row);
            // Rows for which Utils.isEven(position) is true get the table tint and the rest white.
            if (Utils.isEven(position)) {
                tableRow.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorMotorscanTableBackgroundItem));
            } else {
                tableRow.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            }

            textView.setText(mValues[position].mText);
            // A parameter with no stored reading shows a dash instead of a blank cell.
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
        // Every row is disabled, so the table cannot be clicked.
        return false;
    }

    public void setValues(ParameterItem[] parameters) {
        mValues = parameters;
    }
}
