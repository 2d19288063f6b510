/*
 * Offers the ways of clearing fault codes, read from a string array resource: pick a system first,
 * or open the clear dialog with no system item. The first choice opens BrowseBySystemsFragment
 * with this fragment's arguments. The second goes through FaultsClearHelper, which onDestroy
 * releases.
 */
package tools.powersports.motorscan.fragment;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.StringItemAdapter;
import tools.powersports.motorscan.helper.FaultsClearHelper;

public class ClearFaultCodesFragment extends ListFragment {
	private final static String TAG = ClearFaultCodesFragment.class
			.getSimpleName();
	private FaultsClearHelper mFaultsClearHelper;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

			String[] menu = getActivity().getResources().getStringArray(
					R.array.clear_fault_codes_array);

			StringItemAdapter adapter = new StringItemAdapter(getActivity(),
					menu);
			setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diagnostic_simple_sub_menu, null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "Click" + position);
		ListFragment fragment = null;
		// Position 0 leads to the system list and position 1 opens the dialog with a null system
		// item. Any other position does nothing, because fragment stays null.
		switch (position) {
		case 0:
			fragment = new BrowseBySystemsFragment();
			break;
		case 1:
			if (getView() != null && getView().getContext() != null) {
				mFaultsClearHelper = new FaultsClearHelper(getView()
						.getContext(), null);
				mFaultsClearHelper.openClearFaultsDialogBySystemItem(null);
			}
			break;
		default:
		}
		if (fragment != null) {
			// BrowseBySystemsFragment reads MENU_ITEM from its arguments to decide what a system
			// tap does, so this fragment's own arguments are handed on unchanged.
			fragment.setArguments(this.getArguments());
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager
					.beginTransaction()
					.replace(R.id.fragmentCont, fragment)
					.addToBackStack(null).commit();
		}
	}
	
	@Override
	public void onDestroy() {
		if(mFaultsClearHelper != null){
			mFaultsClearHelper.onDestroy();
		}
		super.onDestroy();
	}
}
