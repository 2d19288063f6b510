/*
 * Singleton for a dashboard RPM module whose info list comes from a resource array through ECU,
 * while its parameter list is always empty.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class DashboardDelphiHDRPM extends ECU
{

    public static final String MODULE = "QDELRHD";

    private static final String SYSTEM = "Dashboard";

    private static  final String MODEL = "Delphi HD RPM";

    private static DashboardDelphiHDRPM mDashboardDelphiHDRPM =null;

    public static void initialize(){

        // getInstance is null until this first call.
        if(mDashboardDelphiHDRPM == null){

            mDashboardDelphiHDRPM = new DashboardDelphiHDRPM();
        }
    }

    public static DashboardDelphiHDRPM getInstance(){

        return mDashboardDelphiHDRPM;
    }

    public static String getUXName(){
        // Joins SYSTEM and MODEL with a space for the items' system name.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.dashboard_delphi_hd_rpm_ecu_info_list,getUXName(),MODULE);
    }

    // No parameters to read in HD RPM Delphi
    public ParameterItem[] getParametersList() {

        // Unlike the other modules, this overload takes no unit and reads no resource, returning a
        // zero-length array rather than null.
        return new ParameterItem[0] ;
    }
}
