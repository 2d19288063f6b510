/*
 * Shows one row per SystemItemFaults with the system name and its fault count. A next arrow
 * appears when the count is above zero. Null array entries produce hidden rows, so the array may
 * hold gaps without showing empty rows.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tools.powersports.motorscan.R;

public class SystemItemNumberFaultsAdapter extends ArrayAdapter<SystemItemFaults> {
    private final SystemItemFaults[] mValues;
    private LayoutInflater mInflater;

    public SystemItemNumberFaultsAdapter(Context context, SystemItemFaults[] values) {
        super(context, R.layout.system_item_number_faults_adapter, values);

        mValues = values;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.system_item_number_faults_adapter, parent, false);
        }

        // A null entry hides the row; a reused view is made visible again for a system.
        if (mValues[position] == null) {
            rowView.setVisibility(View.GONE);
        } else {
            rowView.setVisibility(View.VISIBLE);
            TextView textView = rowView.findViewById(R.id.item_name);
            textView.setText(mValues[position].getText());

            TextView tvFaults = rowView.findViewById(R.id.item_faults);
            // The count comes from getErrorListSize. It is 0 for a null list, and always 0 for the
            // "HCMHAR" system because addError ignores its entries.
            int amountFaults = mValues[position].getErrorListSize();
            tvFaults.setText(String.valueOf(amountFaults));

            ImageView iconNext = rowView.findViewById(R.id.item_icon);

            // INVISIBLE rather than GONE keeps the arrow's space, so rows with and without faults
            // have the same layout width.
            if (amountFaults > 0) {
                iconNext.setVisibility(View.VISIBLE);
            } else {
                iconNext.setVisibility(View.INVISIBLE);
            }
        }

        return rowView;
    }
}
