/*
 * Keeps a single instance for a dashboard IM module and builds its info and parameter lists by
 * handing resource ids, name and MODULE to ECU.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class DashboardDelphiIM extends ECU
{

    public static final String MODULE = "QIMHD";

    private static final String SYSTEM = "Dashboard";

    private static  final String MODEL = "Delphi IM";

    private static DashboardDelphiIM mDashboardDelphiIM =null;

    public static void initialize(){

        // getInstance stays null until this has run.
        if(mDashboardDelphiIM == null){

            mDashboardDelphiIM = new DashboardDelphiIM();
        }
    }

    public static DashboardDelphiIM getInstance(){

        return mDashboardDelphiIM;
    }

    public static String getUXName(){
        // Display name is SYSTEM, one space, then MODEL.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        // MODULE is stored as the system id of each info item.
        return getECUInfoList(R.array.dashboard_delphi_im_ecu_info_list, getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.dashboard_delphi_im_param_list,unit);
    }

}
