/*
 * Represents one HD-LAN module as a singleton that hands its resource ids, display name and module
 * code to the ECU list builders.
 */
package tools.powersports.motorscan.ecu.can;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class BodyCompDelphiHdLan extends ECU
{

    public static final String MODULE = "BCHDLAN";

    /**
     * Private, so initialize is the only way to create the instance.
     */
    private BodyCompDelphiHdLan(){}

    private static final String SYSTEM = "BODY COMP";

    private static  final String MODEL = "Delphi HD-LAN";

    private static BodyCompDelphiHdLan mBodyCompDelphiHdLan =null;

    public static void initialize(){

        // Creates the instance once; before the first call getInstance returns null.
        if(mBodyCompDelphiHdLan == null){

            mBodyCompDelphiHdLan = new BodyCompDelphiHdLan();
        }
    }

    public static BodyCompDelphiHdLan getInstance(){

        return mBodyCompDelphiHdLan;
    }

    public static String getUXName(){
        // Joins SYSTEM and MODEL with a space; the result is the system name on each built item.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.bodycomp_delphi_hd_lan_ecu_info_list_can,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.bodycomp_delphi_hd_lan_param_list_can,unit);
    }
}
