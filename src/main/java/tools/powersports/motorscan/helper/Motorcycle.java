/*
 * Looks up the stored motorcycle for a VIN in PreferencesManager and lists its systems in two
 * forms: SystemItem objects built from each common ID, or module code strings. Both methods return
 * null, not an empty array, when the VIN is null or no motorcycle is stored for it. Both fill
 * their array from index 0 and leave skipped systems as null slots at the end instead of removing
 * them, so callers must allow for nulls.
 */
package tools.powersports.motorscan.helper;

import java.util.ArrayList;

import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.adapter.SystemItem;

public class Motorcycle {

	public static final String TAG = Motorcycle.class.getName();

	public Motorcycle() {
	}

	public SystemItem[] getSystems(String motoVIN) {

		SystemItem[] Systems = null;

		if (motoVIN != null) {

			PreferencesManager prefs = PreferencesManager.getInstance();

			MotoItem m = prefs.GetMoto(motoVIN);

			if (m != null) {

				ArrayList<MotoItem.System> systems = m.getSystems();

				// Sized for every system; with five systems, one of them unnamed, the result has
				// length 5 and its last slot is null.
				Systems = new SystemItem[systems.size()];

				int i = 0;

				for (MotoItem.System system : systems) {
					MotoItem.SYSTEMS_COMMON_ID systemID = m.getSystemCommonID(system.systemID(), system.moduleID());
					// A SystemItem is built even for a null common ID; its empty mText decides
					// that it is skipped.
					SystemItem item = new SystemItem(systemID);
					if (!item.mText.isEmpty()) {
						Systems[i++] = item;
					}
				}
			}
		}
		return Systems;
	}

	public String[] getSystemModuleNames(String motoVIN) {

		String[] systemModuleNames = null;

		if (motoVIN != null) {

			PreferencesManager prefs = PreferencesManager.getInstance();
			MotoItem m = prefs.GetMoto(motoVIN);

			if (m != null) {

				ArrayList<MotoItem.System> systems = m.getSystems();

				// An empty system list also yields null here, whereas getSystems returns a
				// zero-length array in that case.
				if(systems != null && systems.size() > 0) {
					systemModuleNames = new String[systems.size()];
					int i = 0;

					for (MotoItem.System system : systems) {
						MotoItem.SYSTEMS_COMMON_ID systemID = m.getSystemCommonID(system.systemID(), system.moduleID());
						String moduleName = null;
						if (null != systemID) {
							// Same mapping as Faults.CreateSystems, plus KnobsHcmHdLan mapped to
							// "HCMHAR"; a null ID or one with no case leaves its slot null.
							switch (systemID) {
								case ABSBremboBoschABS8M:
									moduleName = "ABABSHD";
									break;
								case DashboardDelphiHDRPM:
									moduleName = "QDELRHD";
									break;
								case DashboardDelphiHDTacho:
									moduleName = "QDELTHD";
									break;
								case DashboardDelphiIM:
									moduleName = "QIMHD";
									break;
								case IgnitionDelphiICM:
									moduleName = "ADELPHI";
									break;
								case ImmobilizerHFSM:
									moduleName = "IHFSMHD";
									break;
								case ImmobilizerTSSM:
									moduleName = "ITSSMHD";
									break;
								case InjectionDelphiECM:
									moduleName = "JDELPHI";
									break;
								case RadioHarmanKardon:
									moduleName = "RRADHD";
									break;
								case AbsHdLan:
									moduleName = "ABHDLAN";
									break;
								case BodyCompDelphiHdLan:
									moduleName = "BCHDLAN";
									break;
								case DashboardSpdHdLan:
									moduleName = "QHDLAN";
									break;
								case InjectionHarleyHdLan:
									moduleName = "JHARCAN";
									break;
								case KnobsHcmHdLan:
									moduleName = "HCMHAR";
									break;
								case RadioHdLan:
									moduleName = "RRADHDC";
									break;
							}
							if (null != moduleName) {
								systemModuleNames[i++] = moduleName;
							}
						}
					}
				}
			}
		}
		return systemModuleNames;
	}
}
