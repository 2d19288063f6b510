/*
 * Lists the motorcycles saved in PreferencesManager and lets the user open, delete, rename or
 * rescan one. The shared mMotorcycleList backs mMotorcycleAdapter: populateList appends stored
 * motorcycles and updateListAdapter redraws on the UI thread. ActiveSession callbacks reload the
 * list when a motorcycle connects and restart scanning when the dongle disconnects. A rescan first
 * registers a MotoControl detection listener, then starts detection and shows a non-cancelable
 * progress dialog, which either listener outcome dismisses. Tapping a row opens
 * MotorcycleSystemsFragment for that row's VIN.
 */
package tools.powersports.motorscan.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.adapter.MotorcycleItemAdapter;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.PreferencesManager;

public class MotorcyclesFragment extends ListFragment {

	/**
	 * Bundle key for the selected VIN; MotorcycleSystemsFragment reads the same literal.
	 */
	public static final String MOTO_VIN = "MOTO_VIN";

	/**
	 * Backs mMotorcycleAdapter, so context-menu positions index straight into it; every change
	 * must be followed by updateListAdapter to be shown.
	 */
	List<MotoItem> mMotorcycleList;
	private MotorcycleItemAdapter mMotorcycleAdapter;

	/**
	 * At most one detection dialog is kept. startSystemDetectionDialog dismisses any previous one,
	 * and the detection and disconnect callbacks dismiss it.
	 */
	private Dialog mFirstConnectDlg;

	public static final int OBDHD_AUTODETECT_STATUS_OK = 1;

	/* Debug */
	private static final String TAG = MotorcyclesFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Long-pressing a row then calls onCreateContextMenu with that row's
		// AdapterContextMenuInfo, which getMyMotorcycle depends on.
		registerForContextMenu(getListView());

		// With no session the method returns here, so neither the session callbacks nor the list
		// and its adapter are set up.
		if (ActiveSession.getInstance() == null) {
			return;
		}
		ActiveSession.getInstance().setOnConnectedMotoListener(new ActiveSession.OnConnectedMotoListener() {

			@Override
			public void OnConnectedMoto() {
				Log.d(TAG, "Connected Moto");
				// The list is cleared first because populateList only appends; without this, every
				// stored motorcycle would appear twice.
				mMotorcycleList.clear();
				populateList();
				updateListAdapter(mMotorcycleAdapter);
			}
		});

		ActiveSession.getInstance().setOnDisconnectedDongleListener(new ActiveSession.OnDisconnectedDongleListener() {

			@Override
			public void OnDisconnectedDongle() {
				Log.d(TAG, "Disconnected");
				updateListAdapter(mMotorcycleAdapter);
				ActiveSession.getInstance().StartScan(false); // Start rescan

				// The detection dialog is non-cancelable, so a disconnect closes it here.
				if (mFirstConnectDlg != null) {
					mFirstConnectDlg.dismiss();
				}
			}
		});

		mMotorcycleList = new ArrayList<MotoItem>();
		mMotorcycleAdapter = new MotorcycleItemAdapter(getActivity(), mMotorcycleList);
		setListAdapter(mMotorcycleAdapter);

		populateList();

	}

	private void setListeners() {

		// Registered anew before each rescan.
		MotoControl.getInstance().setOnSystemDetectErrorListener(new MotoControl.OnSystemDetectErrorListener() {

			@Override
			public void OnSuccess() {
				Log.d(TAG, "OnSystemDetectError: SUCCESS");
				if (mFirstConnectDlg != null) {
					mFirstConnectDlg.dismiss();
				}
				// Both outcomes unregister the listener, so it fires once per rescan.
				MotoControl.getInstance().setOnSystemDetectErrorListener(null);
			}

			@Override
			public void OnError() {
				Log.d(TAG, "OnSystemDetectError");
				if (mFirstConnectDlg != null) {
					mFirstConnectDlg.dismiss();
				}
				MotoControl.getInstance().setOnSystemDetectErrorListener(null);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.diagnostic_simple_sub_menu, null);
		// Runs every time the view is created, including when the back stack returns here from the
		// systems screen, so the title is restored.
		getActivity().setTitle(getResources().getString(R.string.title_activity_vehicles));
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.motorcycle_context_menu, menu);

		// Items are picked by position in motorcycle_context_menu, so reordering that menu changes
		// which items get enabled here.
		MenuItem deleteItem = menu.getItem(0);
		MenuItem rescanItem = menu.getItem(2);
		// Any item of this menu carries the long-pressed row's menu info, so deleteItem serves
		// only to find the row.
		MotoItem myMoto = getMyMotorcycle(deleteItem);
		String voitureselec = myMoto.getVIN();
		String mMotoVin = ActiveSession.GetMotoVIN();

		// The motorcycle whose VIN matches the session can be rescanned but not deleted; any other
		// can be deleted but not rescanned. With no session VIN (null), every row gets delete
		// enabled and rescan disabled.
		if (mMotoVin != null && mMotoVin.equals(voitureselec)) {
			deleteItem.setEnabled(false);
			rescanItem.setEnabled(true);
		} else {
			deleteItem.setEnabled(true);
			rescanItem.setEnabled(false);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		MotoItem myMoto = getMyMotorcycle(item);
		String vin = myMoto.getVIN();

		switch (item.getItemId()) {
		case R.id.delete:
			PreferencesManager prefs = PreferencesManager.getInstance();
			// Removes the entry from storage and then from the shown list, at the same position
			// the menu info gives.
			prefs.RemoveMoto(vin);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			mMotorcycleList.remove(info.position);
			updateListAdapter(mMotorcycleAdapter);
			break;
		case R.id.rename:
			openEditDialog(myMoto);
			break;
		case R.id.rescan:
			// Start systems detection
			if (ActiveSession.IsActiveSession()) {
				setListeners();
				MotoControl motorcycleManager = MotoControl.getInstance();
				motorcycleManager.RescanSystems(myMoto);
				startSystemDetectionDialog();
			}
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Log.d(TAG, "Click" + position);

		MotoItem motoItem = (MotoItem) l.getItemAtPosition(position);
		// Create new fragment and transaction
		ListFragment newFragment = new MotorcycleSystemsFragment();
		// The chosen row's VIN becomes the new fragment's argument.
		updateScreen(newFragment, motoItem.getVIN());
	}

	private void updateScreen(ListFragment newFragment, String vin) {
		// Create new fragment and transaction
		Bundle args = new Bundle();
		// Quelle voiture?
		args.putString(MOTO_VIN, vin);

		newFragment.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		// Replace whatever is in the fragment_container view with this
		// fragment, and add the transaction to the back stack
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Replaces the contents of R.id.fragmentCont. The back-stack entry is what lets the new
		// fragment's home button pop back to this list.
		transaction.replace(R.id.fragmentCont, newFragment);
		transaction.addToBackStack(null);
		// Commit the transaction
		transaction.commit();
	}

	/**
	 * Shows the system detection progress dialog
	 */
	public void startSystemDetectionDialog() {
		Log.d(TAG, "startSystemDetectionDialog() +");
		// If the fragment is not attached, no dialog is built or shown.
		if (isAdded()) {
			if (mFirstConnectDlg != null) {
				mFirstConnectDlg.dismiss();
				mFirstConnectDlg = null;
			}

			mFirstConnectDlg = new Dialog(getActivity(), R.style.CustomDialog);

			mFirstConnectDlg.setContentView(R.layout.dialog_searching_result);
			mFirstConnectDlg.setTitle(getResources().getString(R.string.dlg_title_connected));
			// Because the dialog is non-cancelable, only a detection result or a dongle disconnect
			// closes it.
			mFirstConnectDlg.setCancelable(false);
			TextView dlgTextDiscover = (TextView) mFirstConnectDlg.findViewById(R.id.dialog_text);
			// A dongle of type "J1850" gets its own detection message; every other type gets the
			// general one.
			if (ActiveSession.getInstance().getDongleType().equals("J1850"))
				dlgTextDiscover.setText(getResources().getString(
						R.string.dlg_search_adapter_t_detecting_systems_of_vehicle_j1850));
			else
				dlgTextDiscover.setText(getResources()
						.getString(R.string.dlg_search_adapter_t_detecting_systems_of_vehicle));

			LinearLayout mFoundLayoutFirstConnectDlg1 = (LinearLayout) mFirstConnectDlg.findViewById(R.id.found_layout);
			Button mConnectButtonFirstConnectDlg = (Button) mFirstConnectDlg.findViewById(R.id.btn_connect);
			Button mCancelButtonFirstConnectDlg = (Button) mFirstConnectDlg.findViewById(R.id.btn_cancel);

			// The found layout and both buttons are hidden, so the dialog shows only the title and
			// the progress text.
			mFoundLayoutFirstConnectDlg1.setVisibility(View.GONE);
			mConnectButtonFirstConnectDlg.setVisibility(View.GONE);
			mCancelButtonFirstConnectDlg.setVisibility(View.GONE);

			int width = WindowManager.LayoutParams.FILL_PARENT;
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// The dialog is widened to full width by copying its window attributes, and it is
			// shown only when a window exists.
			if (mFirstConnectDlg.getWindow() != null) {
				lp.copyFrom(mFirstConnectDlg.getWindow().getAttributes());
				lp.width = width;
				mFirstConnectDlg.getWindow().setAttributes(lp);
				mFirstConnectDlg.show();
			}

			Log.d(TAG, "startSystemDetectionDialog() -");
		}
	}

	/**
	 * The item must carry AdapterContextMenuInfo. Its position indexes mMotorcycleList, which is
	 * in the same order as the adapter.
	 */
	public MotoItem getMyMotorcycle(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		return mMotorcycleList.get(index);
	}

	private void populateList() {
		Log.d(TAG, "populateList");
		PreferencesManager prefs = PreferencesManager.getInstance();
		List<MotoItem> motorcycles = prefs.LoadMotos();
		// A null or empty load leaves the list unchanged and skips the redraw.
		if (motorcycles != null && motorcycles.size() > 0) {
			for (MotoItem mo : motorcycles) {
				mMotorcycleList.add(mo);
			}
			updateListAdapter(mMotorcycleAdapter);
		}
	}

	private void addMotorcycle(MotoItem moto) {
		mMotorcycleList.add(moto);
		updateListAdapter(mMotorcycleAdapter);
	}

	/** update list adapter */
	private void updateListAdapter(final Object adapter) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter instanceof MotorcycleItemAdapter) {
						((MotorcycleItemAdapter) adapter).notifyDataSetChanged();
					}
				}
			});
		}
	}

	private void openEditDialog(final MotoItem motorcycle) {
		final EditText editText = new EditText(getActivity());
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setText(motorcycle.getName());
		// Limits input to MotoItem.MAX_LEN_NAME characters.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MotoItem.MAX_LEN_NAME) });

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(R.string.title_dlg_rename)).setView(editText).setCancelable(true)
				.setNegativeButton(getResources().getString(R.string.moto_frg_btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getResources().getString(R.string.moto_frg_btn_rename),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// The text is read when the button is pressed, so it holds
								// whatever the user typed.
								String name = editText.getText().toString();

								updateName(motorcycle, name);
							}
						});
		AlertDialog dlg = builder.create();
		dlg.show();
		// Placed after show() so the cursor starts at the end of the current name.
		editText.setSelection(editText.length());
	}

	/**
	 * The stored name changes and the shown list is redrawn.
	 */
	private void updateName(MotoItem motorcycle, String name) {
		PreferencesManager prefs = PreferencesManager.getInstance();
		// Persists the new name through RenameMoto, then redraws the list.
		prefs.RenameMoto(motorcycle, name);
		updateListAdapter(mMotorcycleAdapter);
	}


}
