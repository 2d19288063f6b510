/*
 * Shows the list of vehicle systems and reacts to a tap according to the menu entry that opened
 * it, which arrives as an enum ordinal under MENU_ITEM in the fragment arguments. For most entries
 * it swaps in a follow-up list fragment on the back stack and passes the chosen system's id and
 * name in the same arguments. For fault clearing it opens a dialog through FaultsClearHelper
 * instead, and keeps that helper so onDestroy can release it.
 */
package tools.powersports.motorscan.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.DiagnosticActivity;
import tools.powersports.motorscan.adapter.SystemItem;
import tools.powersports.motorscan.adapter.SystemItemAdapter;
import tools.powersports.motorscan.helper.FaultsClearHelper;
import tools.powersports.motorscan.helper.Systems;

public class BrowseBySystemsFragment extends ListFragment {
	private final static String TAG = FunctionalityFragment.class
			.getSimpleName();
	public List<SystemItem> SystemItems;
	public static final String SYSTEM_ITEM = "SYSTEM_ITEM";
	public static final String SYSTEM_ITEM_NAME = "SYSTEM_ITEM_NAME";

	private FaultsClearHelper mFaultsClearHelper;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SystemItemAdapter adapter = null;
		// The systems are loaded only while SystemItems is still null. GetSystems is called with
		// true only for the live-data menu entry.
		if (SystemItems == null) {
			Bundle b = this.getArguments();
			int menuCurrentItem = b.getInt("MENU_ITEM");
			if (menuCurrentItem == DiagnosticActivity.MENU_ITEMS.ViewLiveDataParameters
					.ordinal()) {
				SystemItems = (new Systems()).GetSystems(true);
			}else{
				SystemItems = (new Systems()).GetSystems(false);
			}
			// With no systems no adapter is set, so the list stays empty. The last adapter flag is
			// true only for the fault code search and clear entries: for example, MENU_ITEM equal
			// to ClearFaultCodes.ordinal() builds the adapter with (true, true).
			if (SystemItems != null && SystemItems.size() > 0) {
				if (menuCurrentItem == DiagnosticActivity.MENU_ITEMS.FaultCodeSearch.ordinal()
						|| menuCurrentItem == DiagnosticActivity.MENU_ITEMS.ClearFaultCodes
								.ordinal()) {
					adapter = new SystemItemAdapter(getActivity(), SystemItems,
							true, true);
				} else {
					adapter = new SystemItemAdapter(getActivity(), SystemItems,
							true, false);
				}
				setListAdapter(adapter);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diagnostic_simple_sub_menu, null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "Click" + position);
		SystemItem item = (SystemItem) l.getItemAtPosition(position);
		ListFragment fragment = null;
		Bundle b = this.getArguments();
		int menuCurrentItem = b.getInt("MENU_ITEM");
		// Each of the four menu entries maps to one action. An ordinal that matches none of these
		// branches makes the click do nothing.
		if (menuCurrentItem == DiagnosticActivity.MENU_ITEMS.FaultCodeSearch.ordinal()) {
			fragment = new ErrorsFragment();
			updateScreen(item, fragment);
		} else if (menuCurrentItem == DiagnosticActivity.MENU_ITEMS.BrowseBySystem.ordinal()) {
			fragment = new FunctionalityFragment();
			updateScreen(item, fragment);
		} else if (menuCurrentItem == DiagnosticActivity.MENU_ITEMS.ViewLiveDataParameters
				.ordinal()) {
			fragment = new ParametersFragment();
			updateScreen(item, fragment);
		} else if (menuCurrentItem == DiagnosticActivity.MENU_ITEMS.ClearFaultCodes.ordinal()) {
			// The dialog needs a context taken from the view, so the click is ignored while the
			// fragment has no view.
			if (getView() != null && getView().getContext() != null) {
				mFaultsClearHelper = new FaultsClearHelper(getView()
						.getContext(), null);
				mFaultsClearHelper.openClearFaultsDialogBySystemItem(item);
			}
		}
	}

	private void updateScreen(SystemItem item, ListFragment fragment) {
		// The selected system's id and display text are added to this fragment's own arguments,
		// and that bundle becomes the next fragment's arguments. MENU_ITEM therefore travels along
		// with SYSTEM_ITEM and SYSTEM_ITEM_NAME.
		Bundle b = this.getArguments();
		b.putString(SYSTEM_ITEM, item.mId);
		b.putString(SYSTEM_ITEM_NAME, item.mText);
		fragment.setArguments(b);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.fragmentCont, fragment);
		// Adding the transaction to the back stack lets Back return to this system list.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void onDestroy() {
		if (mFaultsClearHelper != null) {
			mFaultsClearHelper.onDestroy();
		}
		super.onDestroy();
	}
}
