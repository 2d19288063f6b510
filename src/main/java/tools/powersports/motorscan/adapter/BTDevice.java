/*
 * Pairs a Bluetooth device with its last signal strength and a countdown of scans it may go unseen
 * before it counts as gone.
 */
package tools.powersports.motorscan.adapter;

import android.bluetooth.BluetoothDevice;

public class BTDevice {
    private static final int MAX_SCAN_COUNTER = 10;

    private BluetoothDevice btDevice = null;

    private int rssi;
    private int scanCounter;

    public BTDevice(BluetoothDevice dev, int value){
        btDevice = dev;
        rssi = value;
        scanCounter = MAX_SCAN_COUNTER;
    }

    public BluetoothDevice getDevice(){
        return btDevice;
    }

    public int getRssi(){
        return rssi;
    }

    public void updateRssi(int value){
        rssi = value;
    }

    public void restoreScanCounter(){
        scanCounter = MAX_SCAN_COUNTER;
    }

    /**
     * From 10, nine calls return true, and the tenth drops the counter to 0, clears rssi and
     * returns false; later calls return true until restoreScanCounter.
     */
    public boolean decrementScanCounter(){
        boolean ret = true;
        if(scanCounter > 1) {
            scanCounter--;
        }
        else if(scanCounter == 1){
            scanCounter = 0;
            rssi = 0;
            ret = false;
        }
        return ret;
    }
}
