/*
 * Describes the ABS HD-LAN module as a lazily created singleton that feeds its own resource arrays
 * and labels into the shared ECU list builders.
 */
package tools.powersports.motorscan.ecu.can;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class AbsHdLan extends ECU
{

    public static final String MODULE = "ABHDLAN";

    private static final String SYSTEM = "ABS";

    private static  final String MODEL = "ABS HD-LAN";

    private static AbsHdLan mAbsHdLan =null;

    public static void initialize(){

        // getInstance returns null until this has run once; later calls keep the first instance.
        if(mAbsHdLan == null){

            mAbsHdLan = new AbsHdLan();
        }
    }

    public static  AbsHdLan  getInstance(){

        return mAbsHdLan;
    }

    public static String getUXName(){
        // Yields "ABS ABS HD-LAN", which every built item carries as its system name.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.abs_hd_lan_ecu_info_list_can,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.abs_hd_lan_param_list,unit);
    }
}
