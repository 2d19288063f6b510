/*
 * Holds one listed device by name and address, with its signal strength, a scan countdown and a
 * connection number used for sorting. The countdown works like the one in BTDevice, and compareTo
 * puts connected items ahead of the rest.
 */
package tools.powersports.motorscan.adapter;

public class DeviceItem implements Comparable<DeviceItem>{
    private String Name;
    private String Address;
    private int rssi;
    private int scanCounter;
    private String VIN;
    private int connectionNumber;

    public static final int CONNECTED_NUMBER = 0;
    public static final int NO_CONNECTED_NUMBER = Integer.MAX_VALUE;

    private static final int MAX_SCAN_COUNTER = 10;


    public DeviceItem(String name, String address) {
        this.Address = address;
        this.Name = name;

        rssi = 0;
        scanCounter = MAX_SCAN_COUNTER;
        // Starts at the highest number, so a new item sorts after connected ones until
        // setConnectionNumber changes it.
        connectionNumber = NO_CONNECTED_NUMBER;
    }

    public String getAddress(){
        return Address;
    }

    public String getName(){
        return Name;
    }

    public void setName(String name){
        this.Name = name;
    }

    public int getConnectionNumber() {
        return connectionNumber;
    }

    public void setConnectionNumber(int queueNumber) {
        this.connectionNumber = queueNumber;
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
     * Returns false only on the call that takes the counter from 1 to 0, and that call also resets
     * rssi to 0.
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

    @Override
    public int compareTo(DeviceItem p) {
        // Compares rather than subtracts, so CONNECTED_NUMBER against NO_CONNECTED_NUMBER cannot
        // overflow, and 0 sorts before Integer.MAX_VALUE.
        return Integer.valueOf(this.connectionNumber).compareTo(p.connectionNumber);
    }
}
