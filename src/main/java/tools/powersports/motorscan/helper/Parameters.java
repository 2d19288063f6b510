/*
 * Routes a module code to the singleton that describes that module's readable parameters, and
 * starts a reading on the diagnostic driver. GetParameterList and getParameterListDashboard are
 * plain lookups: each switches on the code and asks the matching ECU singleton for its list in the
 * requested unit. IsParameters builds on GetParameterList to tell whether a module has anything to
 * show. startParametersReading stands apart from the lookups and hands module and command
 * identifiers to OBDHDDriver on a new thread. The class keeps no state of its own, so any instance
 * behaves like any other.
 */
package tools.powersports.motorscan.helper;

import tools.powersports.motorscan.adapter.ParameterItem;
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

public class Parameters {
    public static final String TAG = Parameters.class.getName();
    public static final int MAX_RX_ERRORS = 1;

    /**
     * Returns null for any module code not listed here, so callers must check for null as well as
     * for an empty array. A null module throws NullPointerException, because a switch on a null
     * String does. The unit goes to each singleton unchanged, except for QDELRHD, whose list is
     * fetched without it.
     */
    public ParameterItem[] GetParameterList(String module, String unit) {
        ParameterItem[] mParametersList = null;
        switch (module) {
            case "ABABSHD":
                mParametersList = ABSBremboBoschABS8M.getInstance().getParametersList(unit);
                break;
            case "QDELRHD":
                mParametersList = DashboardDelphiHDRPM.getInstance().getParametersList();
                break;
            case "QDELTHD":
                mParametersList = DashboardDelphiHDTacho.getInstance().getParametersList(unit);
                break;
            case "QIMHD":
                mParametersList = DashboardDelphiIM.getInstance().getParametersList(unit);
                break;
            case "ADELPHI":
                mParametersList = IgnitionDelphiICM.getInstance().getParametersList(unit);
                break;
            case "IHFSMHD":
                mParametersList = ImmobilizerHFSM.getInstance().getParametersList(unit);
                break;
            case "ITSSMHD":
                mParametersList = ImmobilizerTSSM.getInstance().getParametersList(unit);
                break;
            case "JDELPHI":
                mParametersList = InjectionDelphiECM.getInstance().getParametersList(unit);
                break;
            case "RRADHD":
                mParametersList = RadioHarmanKardon.getInstance().getParametersList(unit);
                break;
            case "ABHDLAN":
                mParametersList = AbsHdLan.getInstance().getParametersList(unit);
                break;
            case "BCHDLAN":
                mParametersList = BodyCompDelphiHdLan.getInstance().getParametersList(unit);
                break;
            case "QHDLAN":
                mParametersList = DashboardSpdHdLan.getInstance().getParametersList(unit);
                break;
            case "JHARCAN":
                mParametersList = InjectionHarleyHdLan.getInstance().getParametersList(unit);
                break;
            case "HCMHAR":
                mParametersList = KnobsHcmHdLan.getInstance().getParametersList(unit);
                break;
            case "RRADHDC":
                mParametersList = RadioHdLan.getInstance().getParametersList(unit);
                break;
        }
        return mParametersList;
    }

    /**
     * Only ADELPHI, JDELPHI and JHARCAN supply a dashboard list here; every other code yields
     * null, even one that GetParameterList accepts, such as "ABHDLAN".
     */
    public ParameterItem[] getParameterListDashboard(String module, String unit) {
        ParameterItem[] mParametersList = null;
        switch (module) {
            case "ADELPHI":
                mParametersList = IgnitionDelphiICM.getInstance().getDashboardParametersList(unit);
                break;
            case "JDELPHI":
                mParametersList = InjectionDelphiECM.getInstance().getDashboardParametersList(unit);
                break;
            case "JHARCAN":
                mParametersList = InjectionHarleyHdLan.getInstance().getDashboardParametersList(unit);
                break;
        }
        return mParametersList;
    }

    /**
     * True only when a list exists and holds at least one item, so an unknown code and an empty
     * list both give false. Example: an unlisted code such as "XYZ" gets null from
     * GetParameterList and so false here.
     */
    public boolean IsParameters(String module, String unit) {
        boolean ret = false;
        ParameterItem[] list = GetParameterList(module, unit);
        if (list != null && list.length > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Each call starts a fresh thread and returns at once without waiting, so the caller learns
     * nothing here about whether the command went out, and two quick calls run at the same time.
     * Both strings are turned into driver identifiers by OBDHDDriver inside the new thread, not on
     * the calling one.
     */
    public void startParametersReading(final String moduleId, final String commandId) {
        new Thread() {
            @Override
            public void run() {
                OBDHDDriver.command(OBDHDDriver.getModuleId(moduleId), OBDHDDriver.getCommandId(commandId));
            }
        }.start();
    }
}
