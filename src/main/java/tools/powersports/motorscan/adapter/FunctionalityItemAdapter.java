/*
 * Shows a plain list of functionality labels, with one text view per row.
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

public class FunctionalityItemAdapter extends ArrayAdapter<FunctionalityItem>
{
	private FunctionalityItem []mValues;

	private LayoutInflater mInflater;

	public FunctionalityItemAdapter(Context context, FunctionalityItem[] values)
	{
	    // The array goes to ArrayAdapter, which supplies the row count, while getView reads the
	    // labels from the kept array by position.
	    super(context, R.layout.functionality_item_adapter, values);
	    mValues = values;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View rowView = convertView;


        // Inflates a row only when no recycled one is offered; the label is set every time, so a
        // reused row shows the current item.
        if (rowView == null)
        {
            rowView = mInflater.inflate(R.layout.functionality_item_adapter, parent, false);
        }

        TextView textView = rowView.findViewById(R.id.item_name);

        textView.setText(mValues[position].mText);

        return rowView;
    }
}
