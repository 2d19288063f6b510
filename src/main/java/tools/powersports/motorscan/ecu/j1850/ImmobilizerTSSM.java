/*
 * Represents the TSSM immobilizer with one instance, created by initialize, that supplies its
 * resource ids, name and module code to the ECU builders.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class ImmobilizerTSSM extends ECU
{

    public static final String MODULE = "ITSSMHD";

    private static final String SYSTEM = "Immobilizer";

    private static  final String MODEL = "TSSM";

    private static ImmobilizerTSSM mImmobilizerTSSM =null;

    public static void initialize(){

        // getInstance yields null until this first runs; repeat calls change nothing.
        if(mImmobilizerTSSM == null){

            mImmobilizerTSSM = new ImmobilizerTSSM();
        }
    }

    public static ImmobilizerTSSM getInstance(){

        return mImmobilizerTSSM;
    }

    public static String getUXName(){
        // Returns "Immobilizer TSSM", the system name on each item.
        return SYSTEM+" "+MODEL;
    }

    public ECUInfoItem[] getECUInfoList(){

        // MODULE goes into every info item as its system id.
        return getECUInfoList(R.array.immobilizer_tssm_ecu_info_list,getUXName(),MODULE);
    }

    public ParameterItem[] getParametersList(String unit) {

        return getParametersList(getUXName(),MODULE,R.array.immobilizer_tssm_param_list,unit);
    }
}
