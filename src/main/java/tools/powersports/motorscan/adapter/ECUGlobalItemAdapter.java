/*
 * Fills a non-clickable table of ECU parameter rows grouped by system, each row showing a name and
 * a value on alternating backgrounds. A system header appears only on the first row of a run of
 * items that share a SystemId. Items of one system therefore have to sit next to each other in the
 * list.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.helper.Utils;

public class ECUGlobalItemAdapter extends BaseAdapter
{
    private Context mContext;
    private List<ECUInfoItem> mValues;

    private LayoutInflater mInflater;

    public ECUGlobalItemAdapter(Context context, List<ECUInfoItem> values) {
        mContext = context;
        mValues = values;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are for display only and cannot be selected or clicked.
        return false;
    }


    @Override
    public int getCount()
    {
        return mValues.size();
    }


    @Override
    public Object getItem(int position)
    {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public @NonNull
    View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.ecu_global_item_adapter, parent, false);
        }

        ECUInfoItem item = mValues.get(position);

        // For SystemIds A, A, B the header shows at positions 0 and 2; it is set visible again
        // because a recycled row may have hidden it.
        TextView tvSystemName = rowView.findViewById(R.id.system_name);

        // Show the system name only on the first row of each system group
        if (position != 0 && mValues.get(position).SystemId.equals(mValues.get(position - 1).SystemId)) {
            tvSystemName.setVisibility(View.GONE);
        } else {
            tvSystemName.setText(mValues.get(position).SystemName);
            tvSystemName.setVisibility(View.VISIBLE);
        }

        TextView textView = rowView.findViewById(R.id.param_name);

        textView.setText(item.mText);

        TableRow tableRow = rowView.findViewById(R.id.table_row);

        // Even positions get the tinted color and odd ones white, which stripes the rows.
        if (Utils.isEven(position))
            tableRow.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorMotorscanTableBackgroundItem));
        else
            tableRow.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));

        TextView valView = rowView.findViewById(R.id.param_value);
        // A value not yet filled in shows as a dash.
        if (item.mValue != null) {

            valView.setText(item.mValue);
        } else {

            valView.setText("-");
        }

        return rowView;
    }

    /**
     * Replaces the list without notifying the view; notifyDataSetChanged must be called afterwards
     * for the new rows to appear.
     */
    public void setValues(List<ECUInfoItem> values) {

        mValues = values;
    }
}
