/*
 * Binds a list of MotoItem entries to rows of the motorcycle_element layout, one row per list
 * entry, showing each bike's name and VIN. The row's image is shown only for the bike whose VIN
 * equals the one ActiveSession currently reports, so redrawing the list after that value changes
 * moves the marker. The caller's list is kept by reference, so edits to it appear on the next
 * redraw.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.helper.ActiveSession;

public class MotorcycleItemAdapter extends BaseAdapter {
    public static final String TAG = MotorcycleItemAdapter.class.getName();

    private LayoutInflater inflater;
    private List<MotoItem> motorcycles;

    public MotorcycleItemAdapter(Context ctx, List<MotoItem> motorcycles) {
        this.inflater = LayoutInflater.from(ctx);
        this.motorcycles = motorcycles;
    }

    @Override
    public int getCount() {
        return motorcycles.size();
    }

    @Override
    public Object getItem(int i) {
        return motorcycles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an entry's id changes if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewGroup vg;

        // A recycled row is reused as is; every field below is set again, so nothing from the bike
        // it showed before survives.
        if (view != null) {
            vg = (ViewGroup) view;
        } else {
            vg = (ViewGroup) inflater.inflate(R.layout.motorcycle_element, viewGroup, false);
        }

        MotoItem motorcycle = motorcycles.get(i);
        TextView tvVIN = (TextView) vg.findViewById(R.id.vin);
        TextView tvname = (TextView) vg.findViewById(R.id.moto_name);
        ImageView ivImg = (ImageView) vg.findViewById(R.id.img);

        tvname.setText(motorcycle.getName());
        tvVIN.setText(motorcycle.getVIN());

        String vin = motorcycle.getVIN();
        String motConnected = ActiveSession.GetMotoVIN();

        // When ActiveSession returns null, no row matches and the marker is hidden on every row.
        if (motConnected != null && motConnected.equals(vin)) {
            ivImg.setVisibility(View.VISIBLE);
        } else {
            ivImg.setVisibility(View.GONE);
        }

        return vg;
    }
}
