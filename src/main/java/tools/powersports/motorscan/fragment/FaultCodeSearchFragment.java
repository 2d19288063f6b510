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
 * Menu for reading fault codes: position 0 opens a per-system list, and position 1 reads all
 * systems.
 */
public class FaultCodeSearchFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] menu = getActivity().getResources().getStringArray(
				R.array.fault_code_search_array);
		setListAdapter(new StringItemAdapter(getActivity(), menu));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout root's own layout parameters are not applied.
		return inflater.inflate(R.layout.diagnostic_simple_sub_menu, null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListFragment fragment;
		Bundle b;
		// Positions follow the order of R.array.fault_code_search_array; any other position does
		// nothing.
		switch (position) {
		case 0:
			fragment = new BrowseBySystemsFragment();
			// The per-system list receives this fragment's own bundle, not a copy.
			b = getArguments();
			break;
		case 1:
			// The dashboard writes its state into the bundle it gets, so it gets a copy.
			fragment = new FaultsGlobalDashboardFragment();
			b = new Bundle(getArguments());
			break;
		default:
			return;
		}
		fragment.setArguments(b);
		// Added to the back stack, so Back returns to this menu.
		getFragmentManager().beginTransaction()
				.replace(R.id.fragmentCont, fragment)
				.addToBackStack(null).commit();
	}
}
