/*
 * Lists SystemItem entries as menu rows with an optional next arrow. In fault-code mode, set by
 * isDTC, the system with id "HCMHAR" is drawn in grey without the arrow and is disabled. Every
 * other row keeps the normal text colour. When showIconNext is false, the arrow is hidden on all
 * rows regardless.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tools.powersports.motorscan.R;

public class SystemItemAdapter extends ArrayAdapter<SystemItem> {
    private final List<SystemItem> mValues;

    LayoutInflater mInflater;
    private final boolean mIsShowIconNext;
    private final boolean mIsDTC;
    private ColorStateList mTextColors;

    public SystemItemAdapter(Context context, List<SystemItem> values, boolean showIconNext, boolean isDTC) {
        super(context, R.layout.diagnostic_simple_menu_item_adapter, values);

        mValues = values;
        mIsShowIconNext = showIconNext;
        mIsDTC = isDTC;

        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.diagnostic_simple_menu_item_adapter, parent, false);
        }

        TextView textView = rowView.findViewById(R.id.item_name);
        SystemItem item = mValues.get(position);
        textView.setText(item.mText);

        ImageView iconNext = rowView.findViewById(R.id.item_icon);

        // The first row drawn is freshly inflated, so it gives the normal text colour. A recycled
        // row gets the normal look back when it shows another system.
        if (mTextColors == null) mTextColors = textView.getTextColors();
        // The grey look applies only when both conditions hold; in any other mode the same system
        // is drawn like the rest.
        if (item.mId.equals("HCMHAR") && mIsDTC) {
            textView.setTextColor(Color.parseColor("#C0C0C0"));
            iconNext.setVisibility(View.GONE);
        } else {
            textView.setTextColor(mTextColors);
            iconNext.setVisibility(View.VISIBLE);
        }

        // This runs after the branch above, so switching the arrow off overrides the VISIBLE set
        // there.
        if (!mIsShowIconNext) {
            iconNext.setVisibility(View.GONE);
        }

        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Matches the grey look: the greyed row cannot be clicked, and every other row defers to
        // ArrayAdapter, which reports each row as enabled.
        return !(mValues.get(position).mId.equals("HCMHAR") && mIsDTC) && super.isEnabled(position);
    }
}
