/*
 * Fills a non-clickable table of error codes, each row showing the code, description and state on
 * striped backgrounds. Rows are drawn from the adapter's own list field instead of the list held
 * by ArrayAdapter, and getCount reads that same field.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.helper.Utils;

public class ErrorItemAdapter extends ArrayAdapter<ErrorItem>
{
    private Context mContext;
	private List<ErrorItem> mValues;

	private LayoutInflater mInflater;

	public ErrorItemAdapter(Context context, List<ErrorItem> values)
	{
	    // ArrayAdapter gets the same list at construction; setValues later changes only mValues.
	    super(context, R.layout.error_item_adapter, values);
	    mContext = context;
	    mValues = values;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        // A recycled row has every text and its background reset, so none of an earlier row's
        // content remains.
        View rowView = convertView;

        if (rowView == null)
        {
            rowView = mInflater.inflate(R.layout.error_item_adapter, parent, false);
        }

        TextView idView = rowView.findViewById(R.id.error_code);
        idView.setText(mValues.get(position).mId);

        TextView textView = rowView.findViewById(R.id.error_description);

        textView.setText(mValues.get(position).mText);

        TextView valView = rowView.findViewById(R.id.error_state);
        valView.setText(mValues.get(position).mState);


        // Position 0 and the other even positions get the tinted color.
        if (Utils.isEven(position))
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorMotorscanTableBackgroundItem));
        else
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));

        return rowView;
    }

    // Counts the list the rows are drawn from, so a list given to setValues sets the number of rows.
    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public  boolean isEnabled(int position) {
        return false;
    }

    /**
     * The new list sets the row count and content from the next time the view queries the adapter.
     */
    public void setValues(List<ErrorItem> values)
    {
        mValues = values;
    }
}
