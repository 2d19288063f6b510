/*
 * Shows the diagnosable systems of one stored motorcycle, picked by the VIN passed under the
 * "MOTO_VIN" argument. onActivityCreated reads the VIN and shows it in the header, then builds
 * SystemItems through createSystems, and only then sets the adapter. If no stored motorcycle
 * matches the VIN, the list gets no adapter. The home button pops the back stack.
 */
package tools.powersports.motorscan.fragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.adapter.SystemItem;
import tools.powersports.motorscan.adapter.SystemItemAdapter;
import tools.powersports.motorscan.helper.PreferencesManager;

public class MotorcycleSystemsFragment extends ListFragment {

	private static final String TAG = MotorcycleSystemsFragment.class.getSimpleName();

	/**
	 * Stays null until createSystems finds a stored motorcycle, which is why onActivityCreated
	 * checks it before building the adapter.
	 */
	public List<SystemItem> SystemItems;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Needed so that onOptionsItemSelected receives the home (up) button.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Same key as MotorcyclesFragment.MOTO_VIN, which that fragment sets when it opens this
		// one.
		String vin = getArguments().getString("MOTO_VIN");
		TextView systemName = (TextView) getView().findViewById(R.id.system_name);
		systemName.setText(vin);
		// Create systems
		createSystems(vin);
		if (SystemItems != null) {
			SystemItemAdapter adapter = new SystemItemAdapter(getActivity(), SystemItems, false, false);
			setListAdapter(adapter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.functionality_fragment, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Pops only when an entry exists; with an empty back stack the press is still consumed
			// (result stays true) and nothing happens.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void createSystems(String mMotoVin) {

		PreferencesManager prefs = PreferencesManager.getInstance();
		MotoItem motorcycle = prefs.GetMoto(mMotoVin);

		if (motorcycle != null) {
			ArrayList<MotoItem.System> systems = motorcycle.getSystems();
			SystemItems = new ArrayList<SystemItem>();
			for (MotoItem.System system : systems) {
				// Each stored system is mapped from its system and module ids to a common id, and
				// SystemItem builds its display text from that id.
				MotoItem.SYSTEMS_COMMON_ID system_id = motorcycle.getSystemCommonID(system.systemID(),
						system.moduleID());
				SystemItem dc = new SystemItem(system_id);
				// Systems whose text is empty are dropped, so the list can be shorter than
				// getSystems().
				if (!dc.mText.isEmpty()) {
					SystemItems.add(dc);
				}
			}
		}
	}
}
