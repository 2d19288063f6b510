/*
 * Wraps one dashboard tacho module as a lazily made singleton whose info and parameter lists are
 * built by ECU from this class's resource arrays.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class DashboardDelphiHDTacho extends ECU
{

    public static final String MODULE = "QDELTHD";

    private static final String SYSTEM = "Dashboard";

    private static  final String MODEL = "Delphi HD Tacho";

    private static DashboardDelphiHDTacho mDashboardDelphiHDTacho =null;

    public static void initialize(){

        // Only the first call creates the instance; before it, getInstance returns null.
        if(mDashboardDelphiHDTacho == null){

            mDashboardDelphiHDTacho = new DashboardDelphiHDTacho();
        }
    }

    public static DashboardDelphiHDTacho getInstance(){

        return mDashboardDelphiHDTacho;
    }

    public static String getUXName(){
        // Forms the display name as SYSTEM, a space, then MODEL.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.dashboard_delphi_hd_tacho_ecu_info_list, getUXName(),MODULE);

    }

    public ParameterItem[] getParametersList(String unit) {

        // For five-string rows, an imperial unit selects index 4 instead of index 2.
        return getParametersList(getUXName(),MODULE,R.array.dashboard_delphi_hd_tacho_param_list,unit);

    }
}
