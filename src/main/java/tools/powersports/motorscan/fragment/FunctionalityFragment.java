/*
 * Offers a menu of actions for one ECU system whose code and display name come from the arguments:
 * ECU information, live data parameters, fault code search and fault clearing. Which rows appear
 * depends on whether Parameters reports parameters for the system and whether the system is
 * HCMHAR, and the position fields are shifted to match. Choosing a row opens the matching screen
 * with the system code and name, except the clear row, which opens the clear faults dialog in
 * place.
 */
package tools.powersports.motorscan.fragment;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.FunctionalityItem;
import tools.powersports.motorscan.adapter.FunctionalityItemAdapter;
import tools.powersports.motorscan.adapter.SystemItem;
import tools.powersports.motorscan.helper.FaultsClearHelper;
import tools.powersports.motorscan.helper.Parameters;
import tools.powersports.motorscan.helper.PreferencesManager;

public class FunctionalityFragment extends ListFragment {

	private static final String TAG = FunctionalityFragment.class.getSimpleName();
	/**
	 * Row positions matched in onListItemClick; all of them except ECU info can change in
	 * onActivityCreated.
	 */
	private final int ECU_INFO_POSITION = 0;
	private int PARAMETERS_POSITION = 1;
	private int ERRORS_POSITION = 2;
	private int ERASE_ERRORS_POSITION = 3;
	
	private FaultsClearHelper mFaultsClearHelper;
	String mSystem;
	String mSystemName;
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Parameters mParameters = new Parameters();

		FunctionalityItem[] data;
		// mSystem is set in onCreateView, which runs before onActivityCreated.
		if (mParameters.IsParameters(mSystem, PreferencesManager.UNIT_METRIC)) {
			// With parameters, HCMHAR shows only positions 0 and 1, so the fault positions 2 and 3
			// are never clicked.
			if (mSystem.equals("HCMHAR")) {
				// no fault code entries for HCMHAR
				data = new FunctionalityItem[] {
						new FunctionalityItem(getResources().getString(R.string.view_ecu_information)),
						new FunctionalityItem(getResources().getString(R.string.view_live_data_parameters))
				};
			} else {
				data = new FunctionalityItem[] {
						new FunctionalityItem(getResources().getString(R.string.view_ecu_information)),
						new FunctionalityItem(getResources().getString(R.string.view_live_data_parameters)),
						new FunctionalityItem(getResources().getString(R.string.fault_code_search)),
						new FunctionalityItem(getResources().getString(R.string.clear_fault_codes))
				};
			}
		}
		else {
			// Without parameters the live data row is dropped. Position 111 matches no row, since
			// the list has at most 3 rows (positions 0 to 2), and the fault rows move up one, to
			// positions 1 and 2.
			PARAMETERS_POSITION = 111;
			ERRORS_POSITION = 1;
			ERASE_ERRORS_POSITION = 2;
			
			// Here HCMHAR shows only position 0.
			if (mSystem.equals("HCMHAR")) {
				// no fault code entries for HCMHAR
				data = new FunctionalityItem[] {
						new FunctionalityItem(getResources().getString(R.string.view_ecu_information))
				};
			} else {
				data = new FunctionalityItem[] {
						new FunctionalityItem(getResources().getString(R.string.view_ecu_information)),
						new FunctionalityItem(getResources().getString(R.string.fault_code_search)),
						new FunctionalityItem(getResources().getString(R.string.clear_fault_codes))
				};
			}
		}

		FunctionalityItemAdapter adapter  = new FunctionalityItemAdapter(getActivity(), data);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.functionality_fragment, container, false);
    	Bundle bundle = this.getArguments();
    	mSystem = bundle.getString("SYSTEM_ITEM");
    	mSystemName = bundle.getString("SYSTEM_ITEM_NAME");
    	TextView header = (TextView) view.findViewById(R.id.system_name); 
    	header.setText(mSystemName);

		return view;
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "Click" + position);
		if (position == ECU_INFO_POSITION) {
	        ListFragment nextFragment = new ECUInfoFragment();
			updateScreen(nextFragment);
		}
		else if (position == PARAMETERS_POSITION) {
	        ListFragment nextFragment = new ParametersFragment();
			updateScreen(nextFragment);
		}
		else if (position == ERRORS_POSITION) {
	        ListFragment nextFragment = new ErrorsFragment();
			updateScreen(nextFragment);
		}
		else if (position == ERASE_ERRORS_POSITION) {
			// The system is wrapped with only its code, and the clear dialog is given no
			// completion listener.
			SystemItem system = new SystemItem(mSystem, null);
			if(getView() != null && getView().getContext() != null){
				mFaultsClearHelper = new FaultsClearHelper(getView().getContext(), null);
				mFaultsClearHelper.openClearFaultsDialogBySystemItem(system);
			}
		}
    }

    private void updateScreen(ListFragment nextFragment) {
        // A fresh Bundle carries only the system code and display name, under the same keys this
        // fragment reads in onCreateView.
        Bundle newBundle = new Bundle();
        
        newBundle.putString("SYSTEM_ITEM", mSystem);
        newBundle.putString("SYSTEM_ITEM_NAME", mSystemName);
        nextFragment.setArguments(newBundle);
        
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentCont, nextFragment);
        // Back returns to this menu.
        transaction.addToBackStack(null);

    	transaction.commit();

    }
    
    @Override
	public void onDestroy() {
		// Releases the clear dialog helper if a clear was started from this screen.
		if(mFaultsClearHelper != null){
			mFaultsClearHelper.onDestroy();
		}
		
		super.onDestroy();
	}
}
