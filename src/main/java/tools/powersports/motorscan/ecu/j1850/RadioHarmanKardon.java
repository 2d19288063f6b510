/*
 * Keeps one lazily made instance of a radio module and builds its info and parameter lists by
 * passing its resource arrays, display name and MODULE to ECU.
 */
package tools.powersports.motorscan.ecu.j1850;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.ecu.ECU;

public class RadioHarmanKardon extends ECU
{
        public static final String MODULE = "RRADHD";

        private static final String SYSTEM = "Radio";

        private static  final String MODEL = "Harman Kardon";

        private static RadioHarmanKardon mRadioHarmanKardon =null;

        public static void initialize(){

            // getInstance returns null until the first call here.
            if(mRadioHarmanKardon == null){

                mRadioHarmanKardon = new RadioHarmanKardon();
            }
        }

        public static RadioHarmanKardon getInstance(){

            return mRadioHarmanKardon;
        }

        public static String getUXName(){
            // Joins SYSTEM and MODEL with a space.
            return SYSTEM+" "+MODEL;
        }

        public ECUInfoItem[] getECUInfoList(){

            return getECUInfoList(R.array.radio_harman_kardon_ecu_info_list,getUXName(),MODULE);
        }

        public ParameterItem[] getParametersList(String unit) {

            // With an imperial unit, five-string rows use index 4 instead of index 2.
            return getParametersList(getUXName(),MODULE,R.array.radio_harman_kardon_param_list,unit);
        }

}
