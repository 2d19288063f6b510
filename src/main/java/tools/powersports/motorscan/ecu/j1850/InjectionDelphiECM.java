/*
 * Singleton for an injection ECM module whose info, parameter and dashboard parameter lists are
 * all parsed by ECU from this class's resource arrays.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class InjectionDelphiECM extends ECU
{

    public static final String MODULE = "JDELPHI";

    private static final String SYSTEM = "Injection";

    private static  final String MODEL = "Delphi ECM";

    private static InjectionDelphiECM mInjectionDelphiECM =null;

    public static void initialize(){

        // Only the first call creates the instance; getInstance is null before it.
        if(mInjectionDelphiECM == null){

            mInjectionDelphiECM = new InjectionDelphiECM();
        }
    }

    public static InjectionDelphiECM getInstance(){

        return mInjectionDelphiECM;
    }

    public static String getUXName(){
        // SYSTEM, a space and MODEL, carried as the system name by each item.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.injection_delphi_ecm_ecu_info_list,getUXName(),MODULE);

    }

    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.injection_delphi_ecm_param_list,unit);
    }

    public ParameterItem[] getDashboardParametersList(String unit){
        // Reads a different array with the same name, MODULE and unit handling, so dashboard items
        // match this module's other parameters.
        return getParametersList(getUXName(),MODULE,R.array.dashboard_injection_delphi_ecm_param_list,unit);
    }

}
