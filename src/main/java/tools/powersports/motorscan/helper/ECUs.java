/*
 * Maps module names to the ECU info lists of the matching per-ECU singletons, CAN and J1850 alike.
 * It starts OBDHDDriver reads on background threads and turns returned byte arrays into display
 * strings chosen by command ID. Fixed-width formatters read a set number of bytes as unsigned
 * values.
 */
package tools.powersports.motorscan.helper;

import java.util.Locale;

import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.ecu.can.AbsHdLan;
import tools.powersports.motorscan.ecu.can.BodyCompDelphiHdLan;
import tools.powersports.motorscan.ecu.can.DashboardSpdHdLan;
import tools.powersports.motorscan.ecu.can.InjectionHarleyHdLan;
import tools.powersports.motorscan.ecu.can.KnobsHcmHdLan;
import tools.powersports.motorscan.ecu.can.RadioHdLan;
import tools.powersports.motorscan.ecu.j1850.ABSBremboBoschABS8M;
import tools.powersports.motorscan.ecu.j1850.DashboardDelphiHDRPM;
import tools.powersports.motorscan.ecu.j1850.DashboardDelphiHDTacho;
import tools.powersports.motorscan.ecu.j1850.DashboardDelphiIM;
import tools.powersports.motorscan.ecu.j1850.IgnitionDelphiICM;
import tools.powersports.motorscan.ecu.j1850.ImmobilizerHFSM;
import tools.powersports.motorscan.ecu.j1850.ImmobilizerTSSM;
import tools.powersports.motorscan.ecu.j1850.InjectionDelphiECM;
import tools.powersports.motorscan.ecu.j1850.RadioHarmanKardon;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

public class ECUs {

    public static final String TAG = ECUs.class.getName();

    public static final int MAX_RX_ERRORS = 1;


    /**
     * An unknown module name returns null, so callers must check for it. "ADELPHI" and "JHARCAN"
     * are the names that ActiveSession.getModuleName produces.
     */
    public ECUInfoItem[] getECUList (String module) {
        ECUInfoItem[] ECUList;

        switch (module){

            case "ABABSHD":
                ECUList = ABSBremboBoschABS8M.getInstance().getECUInfoList();
                break;
            case "QDELRHD":
                ECUList = DashboardDelphiHDRPM.getInstance().getECUInfoList();
                break;
            case "QDELTHD":
                ECUList = DashboardDelphiHDTacho.getInstance().getECUInfoList();
                break;
            case "QIMHD":
                ECUList = DashboardDelphiIM.getInstance().getECUInfoList();
                break;
            case "ADELPHI":
                ECUList = IgnitionDelphiICM.getInstance().getECUInfoList();
                break;
            case "IHFSMHD":
                ECUList = ImmobilizerHFSM.getInstance().getECUInfoList();
                break;
            case "ITSSMHD":
                ECUList = ImmobilizerTSSM.getInstance().getECUInfoList();
                break;
            case "JDELPHI":
                ECUList = InjectionDelphiECM.getInstance().getECUInfoList();
                break;
            case "RRADHD":
                ECUList = RadioHarmanKardon.getInstance().getECUInfoList();
                break;
            case "ABHDLAN":
                ECUList = AbsHdLan.getInstance().getECUInfoList();
                break;
            case "BCHDLAN":
                ECUList = BodyCompDelphiHdLan.getInstance().getECUInfoList();
                break;
            case "QHDLAN":
                ECUList = DashboardSpdHdLan.getInstance().getECUInfoList();
                break;
            case "JHARCAN":
                ECUList = InjectionHarleyHdLan.getInstance().getECUInfoList();
                break;
            case "HCMHAR":
                ECUList = KnobsHcmHdLan.getInstance().getECUInfoList();
                break;
            case "RRADHDC":
                ECUList = RadioHdLan.getInstance().getECUInfoList();
                break;
            default :
                ECUList = null;
                break;
        }

        return ECUList;
    }

    /**
     * Each call starts a new thread for the command and returns at once. Any reply is not returned
     * by this method.
     */
    public void startECUInfoReading(final String module, final String ecuID) {

        new Thread() {
            public void run() {
                OBDHDDriver.command(OBDHDDriver.getModuleId(module), OBDHDDriver.getCommandId(ecuID));
            }
        }.start();
    }


    /**
     * Unlisted command IDs fall back to decoding the raw bytes with the platform default charset.
     * The listed IDs read a fixed byte count, so a shorter array throws from ubyteArrayToIntArray,
     * which is outside the try.
     */
    public String getOutData (String module, String commandId, byte[] data) {
        String ret = "";

        switch (commandId) {

            case "INJ_ECU_034" :
                ret = format_number_2bytes(data);
                break;

            case "INJ3_ECU_013" :
                ret = format_configuration_8bytes(data, "");
                break;
            case "INJ_ECU_003" :
                ret = format_programming_date_4bytes(data, "");
                break;
            // Shares the 2-byte big-endian number format with INJ_ECU_034.
            case "INJN_ECU_041" :
                ret = format_number_2bytes(data);
                break;
            case "INJ_ECU_009" :
                ret = format_sw_version_3bytes(data, "");
                break;
        default:
            try {
                ret = new String(data);

            } catch (ArrayIndexOutOfBoundsException e) {

            }

            break;
        }

        return ret;
    }


    private String format_configuration_8bytes(byte [] data, String unit){
        int [] dataInt = ubyteArrayToIntArray(data, 8);
        // For example, bytes 01 through 08 give "01 02 03 04 05 06 07 08". Bytes past the eighth
        // are ignored.
        return String.format( "%02X %02X %02X %02X %02X %02X %02X %02X",
                                dataInt[0],
                                dataInt[1],
                                dataInt[2],
                                dataInt[3],
                                dataInt[4],
                                dataInt[5],
                                dataInt[6],
                                dataInt[7]);

    }

    private String format_programming_date_4bytes(byte [] data, String unit){
        int [] dataInt = ubyteArrayToIntArray(data, 4);
        // Each byte is printed as two hex digits, with the first two joined. For example, 12 34 05
        // 06 gives "1234-05-06".
        return String.format( "%02X%02X-%02X-%02X", dataInt[0], dataInt[1],dataInt[2],dataInt[3]);
    }

    public String format_sw_version_3bytes(byte [] data, String unit){
        int [] dataInt = ubyteArrayToIntArray(data, 3);
        // Prints each byte as an unsigned decimal: 01 0A FF gives "1.10.255". Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%d.%d.%d", dataInt[0], dataInt[1],dataInt[2]);
    }


    private int[] ubyteArrayToIntArray(byte [] data, int length){
        int [] dataInt = new int[length];
        for (int i = 0; i < length; i++){
            // Masking with 0xFF turns a signed byte into 0..255, so (byte)0xFF, which is -1,
            // becomes 255.
            dataInt[i] = data[i] & 0xFF;
        }
        return dataInt;
    }


    private String format_number_2bytes(byte [] data){
        int [] dataInt = ubyteArrayToIntArray(data, 2);
        // Big-endian: bytes 01 2C give 256 + 44 = 300. The range is 0 to 65535.
        int par = (dataInt[0] << 8) | dataInt[1];
        return String.valueOf(par);
    }
}
