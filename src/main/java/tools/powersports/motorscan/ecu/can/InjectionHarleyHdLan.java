/*
 * Singleton for an injection module on HD-LAN that builds its info list, its parameter list and a
 * separate dashboard parameter list from resource arrays via ECU.
 */
package tools.powersports.motorscan.ecu.can;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class InjectionHarleyHdLan extends ECU
{
    public static final String MODULE = "JHARCAN";

    private static final String SYSTEM = "Injection";

    private static  final String MODEL = "Harley HD-LAN";

    private static InjectionHarleyHdLan mInjectionHarleyHdLan_ =null;

    public static void initialize(){

        // Until this runs, getInstance returns null.
        if(mInjectionHarleyHdLan_ == null){

            mInjectionHarleyHdLan_ = new InjectionHarleyHdLan();
        }
    }

    public static InjectionHarleyHdLan getInstance(){

        return mInjectionHarleyHdLan_;
    }

    public static String getUXName(){
        // Joins SYSTEM and MODEL with one space, giving the system name stored on each item.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.injection_harley_hd_lan_ecu_info_list,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.injection_harley_hd_lan_param_list,unit);
    }

    /**
     * Uses the same name and module code as getParametersList but reads a different array, so
     * dashboard items share this module's identity and the same unit rule.
     */
    public ParameterItem[] getDashboardParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.dashboard_injection_harley_hd_lan,unit);
    }

}
