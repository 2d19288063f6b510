/*
 * Holds one vehicle's VIN, its display name and the list of control systems detected on it, and
 * maps a system/module id pair to a named identifier. Systems are added through the
 * package-private AddSystem, which range-checks both ids against the HD_SYSTEM and HD_MODULE
 * constants. The controller in the same package counts and clears them. getSystemCommonID
 * translates a stored pair into a SYSTEMS_COMMON_ID value and returns null for any pair it does
 * not list.
 */
package tools.powersports.motorscan.adapter;

import java.util.ArrayList;

public class MotoItem {
    private String Name;
    private String VIN;
    /**
     * Initialized here and again in the constructor. getSystems returns this same list, so callers
     * see later additions and clears.
     */
    private ArrayList<System> Systems = new ArrayList<>();
    public static final int MAX_LEN_NAME = 30;
    public static final String NAME_DEFAULT = "Harley-Davidson";
    public static final String TAG = MotoItem.class.getName();

    public MotoItem(String vin) { 
		super(); 
		VIN = vin; 
		Systems = new ArrayList<>(); 
	}

    public String getName() { return Name; }
    public void setName(String name) { Name = name; }

    public String getVIN() { return VIN; }
    public ArrayList<System> getSystems() { return Systems; }

    int getCountSystems() { return Systems.size(); }

    void clearSystems() { Systems.clear(); }

    /**
     * Rejects system 0, system ids above 7 and module ids above 14. For example, (4, 7) is added
     * and returns true, while (8, 7) returns false and leaves the list unchanged. The same pair
     * can be added more than once.
     */
    boolean AddSystem(int systemId, int moduleId) {
        boolean result = false;
        if (systemId <= HD_SYSTEM.HD_SYSTEM_MAX_NUMBER &&
            systemId != HD_SYSTEM.HD_SYSTEM_NONE &&
            moduleId <= HD_MODULE.HD_MODULE_MAX_NUMBER) {
            System system = new System(systemId, moduleId);
            Systems.add(system);
            result = true;
        }
        return result;
    }
    
    /**
     * Each system accepts only certain modules. For example, (4, 7) gives DashboardDelphiIM, while
     * (4, 0) matches no dashboard module and yields null. No instance fields are read.
     */
    public SYSTEMS_COMMON_ID getSystemCommonID(int systemId, int moduleId) {
        SYSTEMS_COMMON_ID retr = null;
        switch(systemId) {
        case HD_SYSTEM.HD_SYSTEM_IGNITION_INJECTION:
            if (HD_MODULE.HD_MODULE_ADELPHI == moduleId) {
                retr = SYSTEMS_COMMON_ID.IgnitionDelphiICM;
            } else if (HD_MODULE.HD_MODULE_JDELPHI == moduleId) {
                retr = SYSTEMS_COMMON_ID.InjectionDelphiECM;
            } else if (HD_MODULE.HD_MODULE_JHARCAN == moduleId) {
                retr = SYSTEMS_COMMON_ID.InjectionHarleyHdLan;
            }
            break;
        case HD_SYSTEM.HD_SYSTEM_ABS:
            if (HD_MODULE.HD_MODULE_ABABSHD == moduleId) {
                retr = SYSTEMS_COMMON_ID.ABSBremboBoschABS8M;
            } else if (HD_MODULE.HD_MODULE_ABHDLAN == moduleId) {
                retr = SYSTEMS_COMMON_ID.AbsHdLan;
            }
            break;
        case HD_SYSTEM.HD_SYSTEM_IMMOBILIZER:
            if (HD_MODULE.HD_MODULE_IHFSMHD == moduleId) {
                retr = SYSTEMS_COMMON_ID.ImmobilizerHFSM;
            } else if (HD_MODULE.HD_MODULE_ITSSMHD == moduleId) {
                retr = SYSTEMS_COMMON_ID.ImmobilizerTSSM;
            }   
            break;
        case HD_SYSTEM.HD_SYSTEM_DASHBOARD:
            if (HD_MODULE.HD_MODULE_QIMHD == moduleId) {
                retr = SYSTEMS_COMMON_ID.DashboardDelphiIM;
            } else if (HD_MODULE.HD_MODULE_QDELTHD == moduleId) {
                retr = SYSTEMS_COMMON_ID.DashboardDelphiHDTacho;
            } else if (HD_MODULE.HD_MODULE_QDELRHD == moduleId) {
                retr = SYSTEMS_COMMON_ID.DashboardDelphiHDRPM;
            } else if (HD_MODULE.HD_MODULE_QHDLAN == moduleId) {
                retr = SYSTEMS_COMMON_ID.DashboardSpdHdLan;
            }
            break;
        case HD_SYSTEM.HD_SYSTEM_RADIO:
            if (HD_MODULE.HD_MODULE_RRADHD == moduleId) {
                retr = SYSTEMS_COMMON_ID.RadioHarmanKardon;
            } else if (HD_MODULE.HD_MODULE_RRADHDC == moduleId) {
                retr = SYSTEMS_COMMON_ID.RadioHdLan;
            }
            break;
        case HD_SYSTEM.HD_SYSTEM_BODYCOMP:
            if (HD_MODULE.HD_MODULE_BCHDLAN == moduleId) {
                retr = SYSTEMS_COMMON_ID.BodyCompDelphiHdLan;
            }
            break;
            
        case HD_SYSTEM.HD_SYSTEM_KNOBS:
            if (HD_MODULE.HD_MODULE_HCMHAR == moduleId) {
                retr = SYSTEMS_COMMON_ID.KnobsHcmHdLan;
            }
            break;
        default:
            break;
        }
        return retr;
    }

    /**
     * Compared directly against the systemId values from the controller's status callback. The
     * value 255 marks the end of detection rather than a real system and falls outside the range
     * AddSystem accepts.
     */
    class HD_SYSTEM  {
        static final int HD_SYSTEM_MAX_NUMBER = 7;
        static final int HD_SYSTEM_NONE = 0;
        static final int HD_SYSTEM_IGNITION_INJECTION = 1;
        static final int HD_SYSTEM_ABS = 2;
        static final int HD_SYSTEM_IMMOBILIZER = 3;
        static final int HD_SYSTEM_DASHBOARD = 4;
        static final int HD_SYSTEM_RADIO = 5;
        static final int HD_SYSTEM_BODYCOMP = 6;
        static final int HD_SYSTEM_KNOBS = 7;
        static final int HD_SYSTEM_ALL = 255;
    }
    
    public enum SYSTEMS_COMMON_ID {
        ABSBremboBoschABS8M,
        DashboardDelphiHDRPM,
        DashboardDelphiHDTacho,
        DashboardDelphiIM,
        IgnitionDelphiICM,
        ImmobilizerHFSM,
        ImmobilizerTSSM,
        InjectionDelphiECM,
        RadioHarmanKardon,
        AbsHdLan,
        BodyCompDelphiHdLan,
        DashboardSpdHdLan,
        InjectionHarleyHdLan,
        KnobsHcmHdLan,
        RadioHdLan 
    }

    /**
     * The upper bound equals the highest id listed, so AddSystem accepts every module id defined
     * here.
     */
    private class HD_MODULE {
        static final int HD_MODULE_MAX_NUMBER = 14;
        static final int HD_MODULE_ABABSHD = 0;
        static final int HD_MODULE_ADELPHI = 1;
        static final int HD_MODULE_IHFSMHD   =2;
        static final int HD_MODULE_ITSSMHD = 3;
        static final int HD_MODULE_JDELPHI  = 4;
        static final int HD_MODULE_QDELTHD  = 5;
        static final int HD_MODULE_QDELRHD  = 6;
        static final int HD_MODULE_QIMHD  = 7;
        static final int HD_MODULE_RRADHD  = 8;
        static final int HD_MODULE_ABHDLAN = 9;
        static final int HD_MODULE_BCHDLAN = 10;
        static final int HD_MODULE_HCMHAR = 11;
        static final int HD_MODULE_JHARCAN = 12;
        static final int HD_MODULE_QHDLAN = 13;
        static final int HD_MODULE_RRADHDC  = 14;           
    }

    /**
     * An inner, non-static class, so each instance is tied to the MotoItem that created it.
     */
    public class System{
        private int systemID;
        private int moduleID;

        /**
         * Creating a system resets the owning item's name to NAME_DEFAULT, so any name set before
         * AddSystem is overwritten.
         */
        System(int system, int module) { 
			Name = NAME_DEFAULT; 
			systemID = system; 
			moduleID = module; 
		}

        public int systemID() { return systemID; }
        public int moduleID() { return moduleID; }
    }
}
