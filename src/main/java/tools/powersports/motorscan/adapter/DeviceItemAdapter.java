/*
 * Supplies a list view with one row per DeviceItem, showing the name, the address and either the
 * connection state or the signal strength. Each row is checked against the dongle address held by
 * ActiveSession. The matching row shows a connected icon and the firmware version while a session
 * is active, or a progress bar while it is not. Other rows show their RSSI when it is not zero.
 * The adapter reads the caller's list directly, so its count and rows follow that list.
 */
package tools.powersports.motorscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.helper.ActiveSession;

public class DeviceItemAdapter extends BaseAdapter {

    public static final String TAG = DeviceItemAdapter.class.getName();

    private List<DeviceItem> devices;
    LayoutInflater inflater;


    public DeviceItemAdapter(Context context, List<DeviceItem> devices) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    /**
     * @return the number of item in the adapter
     */
    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getItem(int position) {

        return devices.get(position);
    }

    /**
     * @inheritDoc
     */
    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so an item's id changes when the list is reordered.
        return position;
    }

    /**
     * This will be called when the ListView asks for an item to be drawn on the screen.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View v;

        // Reuses a recycled row when one is offered. Every branch below resets the visibility of
        // the icon, the progress bar and the RSSI text, so a reused row keeps nothing from its
        // last device.
        if (convertView != null) {

            v = convertView;
        } else {

            v = inflater.inflate(R.layout.device_paired_element, parent, false);
        }

        DeviceItem device = devices.get(position);

        TextView tvAdd = (TextView)v.findViewById(R.id.address);
        TextView tvName= (TextView)v.findViewById(R.id.name);
        ImageView ivImg = (ImageView)v.findViewById(R.id.img);
        ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        TextView tvRssi = (TextView) v.findViewById(R.id.rssi);

        tvName.setText(device.getName());

        String address = device.getAddress();
        tvAdd.setText(address);

        String deviceAddressConnected = ActiveSession.GetAddessDongle();

        // The null check covers the case of no known dongle, in which every row takes the plain
        // branch.
        if (deviceAddressConnected != null && deviceAddressConnected.equals(device.getAddress())) {

            if(ActiveSession.IsActiveSession()) {
                progressBar.setVisibility(View.GONE);
                ivImg.setImageResource(R.drawable.ic_bluetooth_connect_grey600_24dp);
                ivImg.setVisibility(View.VISIBLE);
                address = device.getAddress() + "   " + ActiveSession.GetFirmwareVersion();
                tvAdd.setText(address);
            } else{

                ivImg.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            tvRssi.setVisibility(View.GONE);
        }else{

            ivImg.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            // Cast to byte, so -60 stays -60 while 200 would show as -56.
            byte rssi = (byte) device.getRssi();

            // Zero means no reading, which includes the reset done when a scan countdown runs out.
            if(rssi != 0){
                tvRssi.setVisibility(View.VISIBLE);
                tvRssi.setText(v.getResources().getString(R.string.rssi) +  " = " + String.valueOf(rssi));
            }else
                tvRssi.setVisibility(View.GONE);
        }

        return v;
    }

}
