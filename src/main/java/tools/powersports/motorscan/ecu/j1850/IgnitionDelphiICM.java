/*
 * Singleton for an ignition ICM module offering three lists built by ECU: info, parameters and a
 * dashboard parameter set from its own array.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class IgnitionDelphiICM extends ECU
{

    public static final String MODULE = "ADELPHI";

    private static final String SYSTEM = "Ignition";

    private static  final String MODEL = "Delphi ICM";

    private static IgnitionDelphiICM mIgnitionDelphiICM =null;

    public static void initialize(){

        // Creates the instance once; getInstance returns null before that.
        if(mIgnitionDelphiICM == null){

            mIgnitionDelphiICM = new IgnitionDelphiICM();
        }
    }

    public static IgnitionDelphiICM getInstance(){

        return mIgnitionDelphiICM;
    }

    public static  String getUXName(){
        // SYSTEM and MODEL joined by a space, used as each item's system name.
        return SYSTEM+" "+MODEL;
    }
    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.ignition_delphi_icm_ecu_info_list,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.ignition_delphi_icm_param_list,unit);
    }

    public ParameterItem[] getDashboardParametersList(String unit){
        // Reads a separate array but keeps this module's name, code and unit rule.
        return getParametersList(getUXName(),MODULE,R.array.dashboard_ignition_delphi_icm_param_list,unit);
    }

}
