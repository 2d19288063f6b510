/*
 * Maps one ABS module onto its resource arrays, keeping a single lazily made instance and letting
 * ECU build the info and parameter lists.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class ABSBremboBoschABS8M extends ECU
{

    public static final String MODULE = "ABABSHD";

    private static final String SYSTEM = "ABS";

    private static  final String MODEL = "Brembo Bosch ABS8M";

    private static ABSBremboBoschABS8M mABSBremboBoschABS8M =null;

    public static void initialize(){

        // Creates the instance only once; getInstance yields null before this runs.
        if(mABSBremboBoschABS8M == null){

            mABSBremboBoschABS8M = new ABSBremboBoschABS8M();
        }
    }

    public static ABSBremboBoschABS8M getInstance(){

        return mABSBremboBoschABS8M;
    }

    public static String getUXName(){
        // SYSTEM plus a space plus MODEL; every item built here carries it.
        return SYSTEM+" "+MODEL;
    }
    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.abs_brembo_bosch_abs8m_ecu_info_list,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        // unit picks index 4 over index 2 only for five-string rows.
        return getParametersList(getUXName(),MODULE,R.array.abs_brembo_bosch_abs8m_param_list,unit);
    }

}
