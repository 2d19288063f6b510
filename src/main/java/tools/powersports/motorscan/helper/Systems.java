/*
 * Builds the SystemItem list for the motorcycle of the active session. The session VIN selects a
 * stored MotoItem, and each of its system/module pairs becomes a SystemItem through its common ID.
 * Returns null when there is no VIN or no stored motorcycle.
 */
package tools.powersports.motorscan.helper;

import java.util.ArrayList;
import java.util.List;

import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.adapter.SystemItem;

public class Systems {
    public static final String TAG = Systems.class.getName();

    public List<SystemItem> GetSystems(boolean isParametersChecking) {
        List<SystemItem> SystemItems = null;
        String motoVIN = ActiveSession.GetMotoVIN();
        if (motoVIN != null) {
            PreferencesManager prefs = PreferencesManager.getInstance();
            MotoItem motorcycle = prefs.GetMoto(motoVIN);
            if (motorcycle != null) {
                ArrayList<MotoItem.System> systems = motorcycle.getSystems();
                SystemItems = new ArrayList();
                for (MotoItem.System s : systems) {
                    MotoItem.SYSTEMS_COMMON_ID systemCommonID = motorcycle.getSystemCommonID(s.systemID(), s.moduleID());
                    SystemItem si = new SystemItem(systemCommonID);

                    // Items with empty text are dropped. When checking is on, only systems for
                    // which Parameters reports metric-unit parameters are kept.
                    if (!si.mText.isEmpty()) {
                        if (!isParametersChecking ||
                                (new Parameters().IsParameters(si.mId, PreferencesManager.UNIT_METRIC)))
                            SystemItems.add(si);
                    }
                }
            }
        }
        return SystemItems;
    }

}
