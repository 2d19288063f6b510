/*
 * Keeps the saved dongles' connection order in PreferencesManager, with the just-connected address
 * moved to the front. It also picks the scanned device with the strongest signal.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import tools.powersports.motorscan.adapter.BTDevice;
import tools.powersports.motorscan.adapter.DeviceItem;

public class Dongle{
    
    public static final String TAG = Dongle.class.getName();

    /**
     * The connected address gets number 0, and every other number except Integer.MAX_VALUE is
     * incremented. After sorting, entries from position 1 onward are renumbered to their position,
     * except those at MAX_VALUE. The entry at position 0 keeps its number, and the list is saved
     * back. If no entry matches the address, all entries are simply incremented.
     */
    public void setConnectionQueue(Context context, String address) {
        
        PreferencesManager prefs = PreferencesManager.getInstance();
        List<DeviceItem> dongleList = prefs.LoadDevices();
        
        for (DeviceItem dongle : dongleList) {
            
            if (dongle.getAddress().equals(address)) {
                dongle.setConnectionNumber(0);
                
            } else {
                int connectionNumber = dongle.getConnectionNumber();
                if (connectionNumber != Integer.MAX_VALUE) {
                    dongle.setConnectionNumber(connectionNumber + 1);
                }
            }
        }
        
        Collections.sort(dongleList);

        for (int i = 1; i < dongleList.size(); i++){
            DeviceItem dongle = dongleList.get(i);
            int connectionNumber = dongle.getConnectionNumber();
            if (connectionNumber != Integer.MAX_VALUE){
                dongle.setConnectionNumber(i);
            }
        }

        prefs.StoreDevices(dongleList);
    }


    /**
     * Returns null for a null or empty list. Because the comparison is strict, ties keep the
     * earliest device in the list.
     */
    public BTDevice getDongleWithBestRssi(List<BTDevice> dongleList){
        BTDevice dongleWithBestRssi = null;

        if (dongleList != null && dongleList.size() > 0){
            dongleWithBestRssi = dongleList.get(0);

            for (BTDevice dongle : dongleList){
                if (dongle.getRssi() > dongleWithBestRssi.getRssi()){
                    dongleWithBestRssi = dongle;
                }
            }
        }

        return dongleWithBestRssi;
    }
}
