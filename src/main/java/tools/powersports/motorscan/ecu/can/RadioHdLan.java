/*
 * Wraps the Radio HD-LAN module as a lazily created singleton whose list methods pass its own
 * resource arrays to the ECU builders.
 */
package tools.powersports.motorscan.ecu.can;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class RadioHdLan extends ECU
{

    public static final String MODULE = "RRADHDC";

    private static final String SYSTEM = "Radio";

    private static  final String MODEL = "Radio (HD-LAN)";

    private static RadioHdLan mRadioHdLan =null;

    public static void initialize(){

        // getInstance returns null until this first runs; repeat calls change nothing.
        if(mRadioHdLan == null){

            mRadioHdLan = new RadioHdLan();
        }
    }

    public static RadioHdLan getInstance(){

        return mRadioHdLan;
    }

    public static String getUXName(){
        // SYSTEM and MODEL both contain "Radio", so the result is "Radio Radio (HD-LAN)".
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        // MODULE becomes the system id on each info item.
        return getECUInfoList(R.array.radio_hd_lan_ecu_info_list_can,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.radio_hd_lan_param_list_can,unit);
    }
}
