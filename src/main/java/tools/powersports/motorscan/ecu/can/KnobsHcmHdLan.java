/*
 * Holds a single KNOBS HCM HD-LAN instance and serves its info and parameter lists by forwarding
 * resource ids, name and module code to ECU.
 */
package tools.powersports.motorscan.ecu.can;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class KnobsHcmHdLan extends ECU
{

    public static final String MODULE = "HCMHAR";

    private static final String SYSTEM = "KNOBS";

    private static  final String MODEL = "HCM HD-LAN";

    private static KnobsHcmHdLan mKnobsHcmHdLanCan =null;

    public static void initialize(){

        // Later calls keep the first instance; getInstance is null before any call.
        if(mKnobsHcmHdLanCan == null){

            mKnobsHcmHdLanCan = new KnobsHcmHdLan();
        }
    }

    public static KnobsHcmHdLan getInstance(){

        return mKnobsHcmHdLanCan;
    }

    public static String getUXName(){
        // Gives "KNOBS HCM HD-LAN" for every built item.
        return SYSTEM+" "+MODEL;
    }
    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.knobs_hcm_hd_lan_ecu_info_list_can,getUXName(),MODULE);
    }

    /**
     * Rows with five strings switch to index 4 when unit is imperial.
     */
    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.knobs_hcm_hd_lan_param_list,unit);
    }
}
