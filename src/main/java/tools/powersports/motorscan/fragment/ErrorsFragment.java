package tools.powersports.motorscan.fragment;

import android.os.Bundle;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import tools.powersports.motorscan.adapter.ErrorItem;
import tools.powersports.motorscan.adapter.SystemItemFaults;
import tools.powersports.motorscan.helper.Faults;
import tools.powersports.motorscan.helper.FaultsReader;

/**
 * Reads the faults of the system in the SYSTEM_ITEM / SYSTEM_ITEM_NAME arguments and shows them
 * with FaultsOutFragment's list, clear and save.
 */
public class ErrorsFragment extends FaultsOutFragment {
	private FaultsReader mFaultsReader;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The arguments must hold the system id and name. The wrapped item is stored into the same
		// bundle before the super call, so it is there when that call runs.
		Bundle bundle = getArguments();
		final SystemItemFaults shown = new SystemItemFaults(
				bundle.getString(BrowseBySystemsFragment.SYSTEM_ITEM),
				bundle.getString(BrowseBySystemsFragment.SYSTEM_ITEM_NAME));
		bundle.putSerializable(FaultsGlobalDashboardFragment.SYSTEM_ITEM, shown);
		super.onActivityCreated(savedInstanceState);

		// The reader fills its own object on the driver thread; the shown list is changed only
		// on the UI thread.
		final SystemItemFaults read = new SystemItemFaults(shown.getId(), shown.getText());
		mFaultsReader = new FaultsReader(getActivity());
		mFaultsReader.setOnDataChangedListener(new FaultsReader.OnDataChangedListener() {
			@Override
			public void OnChanged() {
				// Copied on the reader's thread, so the UI thread never reads the list the reader
				// keeps filling.
				final List<ErrorItem> errors = new ArrayList<ErrorItem>(read.getErrorList());
				// Updates arriving after the fragment is detached are dropped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							shown.getErrorList().clear();
							shown.getErrorList().addAll(errors);
							if (getListAdapter() != null) {
								((BaseAdapter) getListAdapter()).notifyDataSetChanged();
							}
						}
					});
				}
			}
		});
		mFaultsReader.startRefreshingFaults(new SystemItemFaults[]{read}, new Faults(getActivity()));
	}

	@Override
	public void onStop() {
		// Stops the reader before the fragment leaves the screen.
		mFaultsReader.stopRefreshing();
		super.onStop();
	}
}
