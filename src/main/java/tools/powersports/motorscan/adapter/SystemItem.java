/*
 * Pairs a system id code with its display name for menus. An item is built either from a given id
 * and text, or from a MotoItem.SYSTEMS_COMMON_ID value. In the second case a switch maps each
 * supported system to a fixed short code and to the name its ECU class returns from getUXName.
 * Other code compares these codes; for example, SystemItemAdapter and SystemItemFaults both test
 * for "HCMHAR", so a code here must stay equal to the literals they check.
 */
package tools.powersports.motorscan.adapter;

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

public class SystemItem {
    public String mId;
    public String mText;

    /**
     * Stores the given id and text unchanged; nothing checks that the id is one of the codes the
     * enum constructor produces.
     */
    public SystemItem(String Id, String text) {
        mId = Id;
        mText = text;
    }

    /**
     * Each case sets both fields. For example, KnobsHcmHdLan yields mId "HCMHAR" and its UX name,
     * and SystemItemAdapter greys out and disables that row in fault-code mode.
     */
    public SystemItem(MotoItem.SYSTEMS_COMMON_ID systemId) {
        switch (systemId) {
            case ABSBremboBoschABS8M:
                mId = "ABABSHD"; mText = ABSBremboBoschABS8M.getUXName();
                break;
            case AbsHdLan:
                mId = "ABHDLAN"; mText = AbsHdLan.getUXName();
                break;
            case BodyCompDelphiHdLan:
                mId = "BCHDLAN"; mText = BodyCompDelphiHdLan.getUXName();
                break;
            case DashboardDelphiHDRPM:
                mId = "QDELRHD"; mText = DashboardDelphiHDRPM.getUXName();
                break;
            case DashboardDelphiHDTacho:
                mId = "QDELTHD"; mText = DashboardDelphiHDTacho.getUXName();
                break;
            case DashboardDelphiIM:
                mId = "QIMHD"; mText = DashboardDelphiIM.getUXName();
                break;
            case DashboardSpdHdLan:
                mId = "QHDLAN"; mText = DashboardSpdHdLan.getUXName();
                break;
            case IgnitionDelphiICM:
                mId = "ADELPHI"; mText = IgnitionDelphiICM.getUXName();
                break;
            case ImmobilizerHFSM:
                mId = "IHFSMHD"; mText = ImmobilizerHFSM.getUXName();
                break;
            case ImmobilizerTSSM:
                mId = "ITSSMHD"; mText = ImmobilizerTSSM.getUXName();
                break;
            case InjectionDelphiECM:
                mId = "JDELPHI"; mText = InjectionDelphiECM.getUXName();
                break;
            case InjectionHarleyHdLan:
                mId = "JHARCAN"; mText = InjectionHarleyHdLan.getUXName();
                break;
            case KnobsHcmHdLan:
                mId = "HCMHAR"; mText = KnobsHcmHdLan.getUXName();
                break;
            case RadioHarmanKardon:
                mId = "RRADHD"; mText = RadioHarmanKardon.getUXName();
                break;
            case RadioHdLan:
                mId = "RRADHDC"; mText = RadioHdLan.getUXName();
                break;
            // An enum value with no case gets empty id and text rather than null, so equals calls
            // on mId elsewhere do not throw; such an item shows as a blank row.
            default:
                mId = ""; mText = "";
        }
    }
}
