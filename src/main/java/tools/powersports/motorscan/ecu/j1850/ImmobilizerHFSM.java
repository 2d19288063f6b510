/*
 * Represents the HFSM immobilizer as a lazily created singleton whose list methods forward its
 * resource arrays, name and module code to ECU.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class ImmobilizerHFSM extends ECU
{

    public static final String MODULE = "IHFSMHD";

    private static final String SYSTEM = "Immobilizer";

    private static  final String MODEL = "HFSM";

    private static ImmobilizerHFSM mImmobilizerHFSM =null;

    public static void initialize(){

        // Before the first call getInstance returns null; after it, the same instance is reused.
        if(mImmobilizerHFSM == null){

            mImmobilizerHFSM = new ImmobilizerHFSM();
        }
    }

    public static ImmobilizerHFSM getInstance(){

        return mImmobilizerHFSM;
    }

    public static String getUXName(){
        // Yields "Immobilizer HFSM" for every built item.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        return getECUInfoList(R.array.immobilizer_hfsm_ecu_info_list,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        // unit changes the value column only on five-string rows.
        return getParametersList(getUXName(),MODULE,R.array.immobilizer_hfsm_param_list,unit);
    }
}
