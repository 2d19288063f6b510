/*
 * Adapts a caller-owned list of BTDevice entries for a list view, reading its size and items
 * directly from that list, so the caller must call notifyDataSetChanged after changing the list.
 * Each row shows the name, the address and the signal strength, with the image and progress bar of
 * the shared layout hidden.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tools.powersports.motorscan.R;

/**
 * Rows of the scanned, not yet registered adapters; shares its row layout with DeviceItemAdapter.
 */
public class DeviceAvailableAdapter extends BaseAdapter {

    /**
     * Held by reference, so the rows follow later changes the caller makes to this list.
     */
    private List<BTDevice> devices;
    LayoutInflater inflater;

    public DeviceAvailableAdapter(Context context, List<BTDevice> devices) {
        inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView != null) {
            v = convertView;
        } else {
            v = inflater.inflate(R.layout.device_paired_element, parent, false);
        }

        BTDevice device = devices.get(position);

        TextView tvName = (TextView) v.findViewById(R.id.name);
        TextView tvAdd = (TextView) v.findViewById(R.id.address);
        TextView tvRssi = (TextView) v.findViewById(R.id.rssi);
        // Set on every bind rather than only on inflation, so a row never depends on the state a
        // recycled view was left in.
        v.findViewById(R.id.img).setVisibility(View.GONE);
        v.findViewById(R.id.progressBar).setVisibility(View.GONE);

        tvName.setText(device.getDevice().getName());
        tvAdd.setText(device.getDevice().getAddress());
        // For example, an RSSI of -67 shows as the rssi string followed by " = -67".
        tvRssi.setText(v.getResources().getString(R.string.rssi) + " = " + String.valueOf(device.getRssi()));

        return v;
    }
}
