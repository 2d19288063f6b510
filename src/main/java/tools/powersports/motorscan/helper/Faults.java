/*
 * Builds the list of diagnosable systems for the active motorcycle, loads fault-code description
 * tables from resources, and sends read and clear fault-code commands to OBDHDDriver on background
 * threads. CreateSystems takes the VIN from ActiveSession and the stored motorcycle from
 * PreferencesManager. It maps each system's common ID to a module code and a display name, then
 * compacts the array with clean. The send methods return at once without a result; FaultsReader
 * and FaultsClearHelper receive the replies through the listeners they register on MotoControl.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.adapter.SystemItemFaults;
import tools.powersports.motorscan.ecu.can.AbsHdLan;
import tools.powersports.motorscan.ecu.can.BodyCompDelphiHdLan;
import tools.powersports.motorscan.ecu.can.DashboardSpdHdLan;
import tools.powersports.motorscan.ecu.can.InjectionHarleyHdLan;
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

public class Faults {

	public static final String TAG = Faults.class.getName();

	/**
	 * Used only by InitErrorsTable to reach the app resources.
	 */
	private Context mContext;

	public Faults(Context context) {
		mContext = context;
	}

	/**
	 * Returns an empty array, never null, when no VIN is active or no stored motorcycle matches
	 * it.
	 */
	public SystemItemFaults[] CreateSystems() {

		// Starting from a zero-length array lets the no-VIN and no-match paths fall through to the
		// same return.
		SystemItemFaults[] SystemItems = new SystemItemFaults[0];

		String motoVIN = ActiveSession.GetMotoVIN();

		if (motoVIN != null) {

			PreferencesManager prefs = PreferencesManager.getInstance();

			MotoItem m = prefs.GetMoto(motoVIN);

			if (m != null) {

				ArrayList<MotoItem.System> systems = m.getSystems();

				// Sized for every stored system, but a null common ID or one with no case below
				// fills no slot, so the array can end in null slots.
				SystemItems = new SystemItemFaults[systems.size()];

				int i = 0;

				for (MotoItem.System system : systems) {
					MotoItem.SYSTEMS_COMMON_ID systemID = m.getSystemCommonID(system.systemID(), system.moduleID());
					SystemItemFaults item = null;

					if (null != systemID) {
						// Each case pairs the module code that the send methods pass to
						// OBDHDDriver.getModuleId with the display name of the matching ECU class;
						// unlike Motorcycle.getSystemModuleNames there is no KnobsHcmHdLan case,
						// so that system is dropped here.
						switch (systemID) {
							case ABSBremboBoschABS8M:
								item = new SystemItemFaults("ABABSHD", ABSBremboBoschABS8M.getUXName());
								break;
							case DashboardDelphiHDRPM:
								item = new SystemItemFaults("QDELRHD", DashboardDelphiHDRPM.getUXName());
								break;
							case DashboardDelphiHDTacho:
								item = new SystemItemFaults("QDELTHD", DashboardDelphiHDTacho.getUXName());
								break;
							case DashboardDelphiIM:
								item = new SystemItemFaults("QIMHD", DashboardDelphiIM.getUXName());
								break;
							case IgnitionDelphiICM:
								item = new SystemItemFaults("ADELPHI", IgnitionDelphiICM.getUXName());
								break;
							case ImmobilizerHFSM:
								item = new SystemItemFaults("IHFSMHD", ImmobilizerHFSM.getUXName());
								break;
							case ImmobilizerTSSM:
								item = new SystemItemFaults("ITSSMHD", ImmobilizerTSSM.getUXName());
								break;
							case InjectionDelphiECM:
								item = new SystemItemFaults("JDELPHI", InjectionDelphiECM.getUXName());
								break;
							case RadioHarmanKardon:
								item = new SystemItemFaults("RRADHD", RadioHarmanKardon.getUXName());
								break;
							case AbsHdLan:
								item = new SystemItemFaults("ABHDLAN", AbsHdLan.getUXName());
								break;
							case BodyCompDelphiHdLan:
								item = new SystemItemFaults("BCHDLAN", BodyCompDelphiHdLan.getUXName());
								break;
							case DashboardSpdHdLan:
								item = new SystemItemFaults("QHDLAN", DashboardSpdHdLan.getUXName());
								break;
							case InjectionHarleyHdLan:
								item = new SystemItemFaults("JHARCAN", InjectionHarleyHdLan.getUXName());
								break;
							case RadioHdLan:
								item = new SystemItemFaults("RRADHDC", RadioHdLan.getUXName());
								break;
						}
						if (null != item) {
							// The index only advances on a stored item, so any null slots are at
							// the end.
							SystemItems[i++] = item;
						}
					}
				}
			}


		}

		return clean(SystemItems);
	}

	/**
	 * Copies into a list so nulls can be removed; with 13 slots and 10 mapped systems the result
	 * has length 10.
	 */
	private static SystemItemFaults[] clean(final SystemItemFaults[] v) {
		// Arrays.asList returns a fixed-size list whose removeAll cannot shrink it, so it is
		// copied into an ArrayList first.
		List<SystemItemFaults> list = new ArrayList<SystemItemFaults>(Arrays.asList(v));
		list.removeAll(Collections.singleton(null));
		return list.toArray(new SystemItemFaults[list.size()]);
	}

	/**
	 * The id must name a typed array whose elements each refer to a string-array resource holding
	 * a fault code at index 0 and its description at index 1; the map goes from code to
	 * description.
	 */
	public HashMap<String, String> InitErrorsTable(int id) {
		Resources res = mContext.getResources();
		TypedArray ta = res.obtainTypedArray(id);
		final int n = ta.length();
		HashMap<String, String> mErrorTable = new HashMap<String, String>(n);

		for(int i = 0; i < n; i++){
			int itemResId = ta.getResourceId(i, 0);
			String[] itemPair = res.getStringArray(itemResId);

			// The first description for a code wins; if two entries both start with the same code,
			// the second is only logged.
			if (null == mErrorTable.get(itemPair[0])) {
				mErrorTable.put(itemPair[0], itemPair[1]);
			} else {
				Log.d(TAG, "Duplicate DTC" + itemPair[0]);
			}
		}
		// The TypedArray is returned to the framework here and must not be read after this call.
		ta.recycle();

		return mErrorTable;
	}

	/**
	 * The module code is turned into a driver module id and MSG_MEM_DTC is sent on a new thread,
	 * so the calling UI thread is not blocked.
	 */
	public void SendCmdReadingDTC(final String systemId) {
		Log.d(TAG, "SendCmdReadingDTC systemId = " + systemId);
		new Thread() {
			public void run() {
				OBDHDDriver.command(OBDHDDriver.getModuleId(systemId), OBDHDDriver.getCommandId("MSG_MEM_DTC"));
			}
		}.start();
	}
	
	/**
	 * Works like SendCmdReadingDTC but sends MSG_CANC_DTC; FaultsClearHelper waits for the OK
	 * reply to this command before clearing the next system.
	 */
	public void SendCmdClearingDTC(final String systemId) {
		Log.d(TAG, "SendCmdClearingDTC systemId = " + systemId);
		new Thread() {
			public void run() {
				OBDHDDriver.command(OBDHDDriver.getModuleId(systemId), OBDHDDriver.getCommandId("MSG_CANC_DTC"));
			}
		}.start();
	}
	
	

}
