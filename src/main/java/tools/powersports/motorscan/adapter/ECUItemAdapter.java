/*
 * Fills a non-clickable table from a fixed array of ECUInfoItem rows, showing each label and value
 * on striped backgrounds. Unlike the grouped adapter, it ignores the system fields and colors the
 * whole row view.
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

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.helper.Utils;

public class ECUItemAdapter extends BaseAdapter
{
	private Context mContext;
	private ECUInfoItem []mValues;

    LayoutInflater mInflater;

	public ECUItemAdapter(Context context, ECUInfoItem[] values)
	{
	    mContext = context;
	    mValues = values;

	    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
    public boolean isEnabled(int position) {
        return false;
    }


	@Override
	public int getCount()
	{
		// The count is the array length, so setValues with an array of another size changes the
		// number of rows.
		return mValues.length;
	}


	@Override
	public Object getItem(int position)
	{
		return mValues[position];
	}

	@Override
	public long getItemId(int position)
	{

	    return position;
	}

	@NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View rowView = convertView;
        if (rowView == null)
        {

            rowView = mInflater.inflate(R.layout.ecu_item_adapter, parent, false);
        }

        ECUInfoItem item = mValues[position];

        TextView textView = rowView.findViewById(R.id.param_name);

        textView.setText(item.mText);

        TextView valView = rowView.findViewById(R.id.param_value);
        if(item.mValue != null)
        {
            valView.setText(item.mValue);
        }
        else
        {
            valView.setText("-");
        }

        // Gives the same striping as the other tables: odd positions are white and even ones
        // tinted, so position 0 is tinted.
        if (!Utils.isEven(position))
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
        else
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorMotorscanTableBackgroundItem));
        return rowView;
    }

    /**
     * Swaps the array without notifying the view; notifyDataSetChanged is needed for the change to
     * show.
     */
    public void setValues(ECUInfoItem[] values)
    {
        mValues = values;
    }
}
