/*
 * Lists saved report entries, one row per Item in the caller's list, showing the entry's time as a
 * formatted date along with its VIN and system. Rows alternate background tints. The list is held
 * by reference, so entries the caller adds or removes appear once the adapter is notified of the
 * change.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.helper.Item;
import tools.powersports.motorscan.helper.Utils;

public class ReportsItemAdapter extends BaseAdapter {
    public static final String TAG = ReportsItemAdapter.class.getName();

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Item> mReports;

    public ReportsItemAdapter(Context ctx, List<Item> report) {
        mInflater = LayoutInflater.from(ctx);
        mContext = ctx;
        mReports = report;
    }

    @Override
    public int getCount() {
        return mReports.size();
    }

    @Override
    public Object getItem(int i) {
        return mReports.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions and are not tied to a particular report.
        return i;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.reports_item_adapter, parent, false);
        }

        TextView tvDate = rowView.findViewById(R.id.date);
        // The Item's millisecond timestamp is turned into display text by Utils.getFormattedDate.
        long timeInMillis = mReports.get(position).timeInMillis;
        tvDate.setText(Utils.getFormattedDate(timeInMillis));

        TextView tvVIN = rowView.findViewById(R.id.vin);
        tvVIN.setText(mReports.get(position).vin);

        TextView tvSystem = rowView.findViewById(R.id.system);
        tvSystem.setText(mReports.get(position).system);

        // Unlike the parameter tables, the tint goes on the whole row view. It is set on every
        // call, so a recycled row never keeps the colour of its old position.
        if (Utils.isEven(position)) {
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorMotorscanTableBackgroundItem));
        } else {
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
        }

        return rowView;
    }
}
