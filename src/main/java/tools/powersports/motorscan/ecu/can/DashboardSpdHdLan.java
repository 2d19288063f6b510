/*
 * Supplies this dashboard module's info and parameter lists by passing its resource arrays to ECU,
 * with one instance held in a static field.
 */
package tools.powersports.motorscan.ecu.can;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class DashboardSpdHdLan extends ECU
{

    /**
     * Passed as the system id of every item this class builds.
     */
    public static final String MODULE = "QHDLAN";

    private static final String SYSTEM = "Dashboard";

    private static  final String MODEL = "SPD HD-LAN";

    private static DashboardSpdHdLan mDashboardSPDHDLan =null;

    public static void initialize(){

        // Only the first call creates the instance; getInstance is null before it.
        if(mDashboardSPDHDLan == null){

            mDashboardSPDHDLan = new DashboardSpdHdLan();
        }
    }

    public static DashboardSpdHdLan getInstance(){

        return mDashboardSPDHDLan;
    }

    public static String getUXName(){
        return SYSTEM+" "+MODEL;
    }
    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.dashboard_spb_hd_lan_ecu_info_list,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        // The unit string picks the imperial column only for five-string parameter rows.
        return getParametersList(getUXName(),MODULE,R.array.dashboard_spb_hd_lan_param_list,unit);
    }
}
