/*
 * Builds the menu from the live_data_parameters_array resource. On a click, it replaces the
 * fragmentCont container with the chosen screen and adds that change to the back stack, so back
 * returns to this menu.
 */
package tools.powersports.motorscan.fragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.StringItemAdapter;

/**
 * Menu for live data: position 0 opens a per-system list, and position 1 shows the parameters of
 * all systems.
 */
public class LiveDataParametersFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] menu = getActivity().getResources().getStringArray(
				R.array.live_data_parameters_array);
		setListAdapter(new StringItemAdapter(getActivity(), menu));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diagnostic_simple_sub_menu, null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListFragment fragment;
		switch (position) {
		case 0:
			fragment = new BrowseBySystemsFragment();
			// Passes this fragment's own arguments bundle on rather than a copy, so the system
			// list shares the same bundle.
			fragment.setArguments(getArguments());
			break;
		case 1:
			// This screen is started with no arguments.
			fragment = new ParametersGlobalFragment();
			break;
		default:
			// Any other position, such as a third entry in the array, does nothing.
			return;
		}
		getFragmentManager().beginTransaction()
				.replace(R.id.fragmentCont, fragment)
				.addToBackStack(null).commit();
	}
}
