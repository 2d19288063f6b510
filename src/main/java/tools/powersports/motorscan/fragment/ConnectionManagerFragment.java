/*
 * Shows the stored adapters and the nearby Bluetooth adapters in two lists, and drives connecting,
 * disconnecting, renaming, deleting and firmware update of an adapter through menus and dialogs.
 * Scan results from the device connector arrive in OutScanResult. A stored address either updates
 * its row in the paired list or starts an auto-connect; an unknown address goes to the available
 * list through addDevice. A one-second Timer counts down per-device scan counters, drops stale
 * available devices and redraws both lists on the UI thread; the two lists are shared with that
 * timer thread under the fragment's monitor. Connection progress comes through ActiveSession,
 * MotoControl and UartDriver listeners that onResume sets and onStop clears, and Handler timeouts
 * open an error dialog whose retry button reconnects to a remembered address.
 */
package tools.powersports.motorscan.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.BTDevice;
import tools.powersports.motorscan.adapter.DeviceAvailableAdapter;
import tools.powersports.motorscan.adapter.DeviceItem;
import tools.powersports.motorscan.adapter.DeviceItemAdapter;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.Dongle;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.TinyDB;
import tools.powersports.motorscan.obdhd.OBDHDDriver;
import tools.powersports.motorscan.obdhd.uart.DeviceConnector;
import tools.powersports.motorscan.obdhd.uart.UartDriver;

public class ConnectionManagerFragment extends Fragment {

	public static final String TAG = ConnectionManagerFragment.class
			.getSimpleName();

	/**
	 * Adapter over deviceAvailableList; it is created together with that list in
	 * populateAvailableDeviceList.
	 */
	private DeviceAvailableAdapter deviceAvailableAdapter;
	/**
	 * Nearby devices whose addresses are not stored. It is null until populateAvailableDeviceList
	 * runs, and StartScanTimer and addDevice(BTDevice) do nothing while it is null.
	 */
	List<BTDevice> deviceAvailableList;

	private DeviceItemAdapter mDeviceAdapter;
	/**
	 * Stored devices loaded from PreferencesManager, and the same list object that backs
	 * mDeviceAdapter. Context-menu positions index straight into it, and populateList replaces it
	 * on every dongle connection.
	 */
	List<DeviceItem> mDeviceList;

	/**
	 * Non-null while the countdown timer runs. StartScanTimer checks it so that it never starts a
	 * second timer; onStop and StartDialogDFU cancel the timer and reset this field to null.
	 */
	private Timer mScanTimer = null;
	/**
	 * Address of a connect that is in progress or queued. OnDisconnectedDongle connects to it when
	 * it is set, the error paths copy it into mAddressConnectRepeat and clear it, and
	 * CloseFirstConnectDialog clears it.
	 */
	private String  addressConnectingDevice = null;

	/**
	 * Progress dialog for a connection attempt, null when not shown. StartFirstConnectDialog
	 * builds it only when null, so repeated calls reuse the open dialog.
	 */
	private Dialog mFirstConnectDlg;
	private Button mConnectButtonFirstConnectDlg;
	private LinearLayout mFoundLayoutFirstConnectDlg;

	/**
	 * Built once and then reused; later opens replace only the message text, and the title is set
	 * only when the dialog is built.
	 */
	private Dialog mErrorConnectDlg;

	/**
	 * One Handler holds both timeouts. It is created lazily on the thread that first starts a
	 * timeout.
	 */
	private Handler mHandlerTimeoutSystemDetection;

	private String mAddressConnectRepeat; // use in error dialog as address for repeat connect demand

	/**
	 * Rename state: 0 means the adapter has not yet reported its maximum name length; the
	 * DEVNAMELEN status reply sets it.
	 */
	private int mMaxNameLength = 0;
	/**
	 * Requested name, compared with the DEVNAME reply to confirm the rename.
	 */
	private String mNewName;
	/**
	 * Row whose name updateName changes once the adapter confirms.
	 */
	private DeviceItem mDeviceRenamed;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked for this fragment, and the
		// demo-mode item would not appear.
		setHasOptionsMenu(true);
	}


	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.devices_list_view, container,
				false);

		getActivity().setTitle(
				getResources().getString(R.string.title_activity_adapters));

		ListView list = (ListView) view.findViewById(R.id.paired_devices_list);
		// A long press on a stored device opens device_context_menu; onCreateContextMenu and
		// onContextItemSelected map the pressed position back into mDeviceList.
		registerForContextMenu(list);

		// Without a device connector none of the lists, adapters or the timer are set up, and both
		// lists stay null.
		if (UartDriver.getInstanceDeviceConnector() != null) {
			// populate list with paired devices
			populateList(view);
			
			// populateList runs first so that mDeviceList exists when scan results look up stored
			// addresses.
			populateAvailableDeviceList(view);
			
			// StartScanTimer needs deviceAvailableList to be non-null, so it must follow
			// populateAvailableDeviceList.
			StartScanTimer();
			
			addressConnectingDevice = null; //reset pending connecting address
		}
		
		return view;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		// initCallbackOnConnectedDongle dereferences ActiveSession, MotoControl and the device
		// connector without null checks, so the whole block runs only when a session exists.
		if (ActiveSession.getInstance() != null)
		{
			initCallbackOnConnectedDongle();
			initCallbackScanResult();
			startScan();
			// onStop cancelled the scan timer; a timer still running is kept.
			StartScanTimer();
		}
		super.onResume();
	};
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		if (mScanTimer != null) {
			mScanTimer.cancel();
			mScanTimer = null;
		}
		
		if(UartDriver.getInstanceDeviceConnector() != null){
			// mDeviceList is read here; populateList sets it when onCreateView finds a connector.
			int state = UartDriver.getInstance().getState();
			if(state == UartDriver.UART_PROFILE_CONNECTED || mDeviceList.size() == 0 || !ActiveSession.IsAutoConnect()){
				//stop scan if there is no devices in database,
				//autoconnect is off or driver state is none
				UartDriver.getInstanceDeviceConnector().StopScan();
			} 
			else {
				//keep scanning for autoconnect but detach this fragment's callback
				UartDriver.getInstanceDeviceConnector().setOnScanResultListener(null);
			}
			
			// Every listener set in initCallbackOnConnectedDongle is cleared here, except the
			// BT-state listener, whose slot the main screen also sets; onResume sets them again.
			if (ActiveSession.getInstance() != null)
			{
				ActiveSession.getInstance().setOnErrorConnectDongleListener(null);
				ActiveSession.getInstance().setOnConnectedDongleListener(null);
				ActiveSession.getInstance().setOnDisconnectedDongleListener(null);
				ActiveSession.getInstance().setOnConnectedMotoListener(null); 
			}
			
			if (MotoControl.getInstance() != null)
			{
				MotoControl.getInstance().setOnSystemDetectErrorListener(null);
			}
		}
		super.onStop();
	};

	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The demo-mode menu is added only when the PREFS_DEMO_MODE_OPTION flag is set; otherwise
		// this fragment adds no items.
		if (PreferencesManager.PREFS_DEMO_MODE_OPTION)
		{
			inflater.inflate(R.menu.device_option_menu, menu);
			MenuItem demoMode = menu.findItem(R.id.demo_mode);
			PreferencesManager prefs = PreferencesManager.getInstance();
			// Each time the menu is built, the check mark follows the stored demo-mode preference.
			if (prefs.IsDemoMode())
			{
				demoMode.setChecked(true);
			}
			else
			{
				demoMode.setChecked(false);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		int id = item.getItemId();
		
		// Home pops the back stack when it has an entry and returns true in either case; any other
		// item goes to super after the demo-mode toggle.
		if (id == android.R.id.home) {
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}
		} 
		else {
			if (id == R.id.demo_mode)
			{
				PreferencesManager prefs = PreferencesManager.getInstance();
				// The item's own checked state is the current value, so flipping it and saving the
				// opposite needs no field.
				if (item.isChecked())
				{
					item.setChecked(false);
					prefs.SetDemoMode(false);
				}
				else
				{
					item.setChecked(true);
					prefs.SetDemoMode(true);
				}
			}
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	public DeviceItem getMyDevice(MenuItem item)
	{
		// The AdapterContextMenuInfo position indexes mDeviceList directly. This holds because
		// mDeviceAdapter shows that same list and only the paired list is registered for a context
		// menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		return mDeviceList.get(index);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);		
		getActivity().getMenuInflater().inflate(R.menu.device_context_menu, menu);
		
		// Item 0 switches between the connect and disconnect titles. onContextItemSelected tells
		// the two actions apart by that title alone.
		MenuItem item = menu.getItem(0); //connect/disconnect
		
		DeviceItem device = getMyDevice(item);
		
			String deviceAddressConnected = ActiveSession.GetAddessDongle();
			
			if(deviceAddressConnected != null && deviceAddressConnected.equals(device.getAddress()))
			{
				item.setTitle(getResources().getString(R.string.context_menu_disconnect));
				item.setEnabled(true);
			}
			else
			{
				item.setTitle(getResources().getString(R.string.context_menu_connect));
				// A stored device with RSSI 0 cannot be connected from here. OutScanResult sets 0
				// when it starts auto-connect to the device, and a later scan reading sets the
				// measured value.
				if (device.getRssi() == 0)
				{
					item.setEnabled(false);
				}
				else
				{
					item.setEnabled(true);
				}
			}
			
			// Item 2 is enabled only for the dongle that is currently connected.
			item = menu.getItem(2);
				
			if (deviceAddressConnected != null && deviceAddressConnected.equals(device.getAddress()))
			{
				item.setEnabled(true);
			}
			else
			{
				item.setEnabled(false);
			}
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
		DeviceItem device = getMyDevice(item);
		String address = device.getAddress();
		String deviceAddressConnected = ActiveSession.GetAddessDongle();
		
		switch (item.getItemId()) {
			case R.id.connect: 
			{
				String title = item.getTitle().toString();
				
				// The action follows the title set in onCreateContextMenu, so the connect and
				// disconnect strings must differ.
				if (title.equals(getResources().getString(R.string.context_menu_connect)))
				{//connect dongle
					if (device.getRssi() != 0)
					{
						Log.d(TAG, "onContextItemSelected() call reconnectToNewDongle address = " + address.toString());
						reconnectToNewDongle(address);
					}
				}
				else
				if (title.equals(getResources().getString(R.string.context_menu_disconnect)))
				{//disconnect dongle
					// Auto-connect is switched off first, so the next scan that sees this stored
					// address does not connect it again in OutScanResult.
					ActiveSession.DisableAutoConnect();
					DisconnectDongle();
				}
				break;
			}
			case R.id.delete: //delete
			{
				PreferencesManager prefs = PreferencesManager.getInstance();
				// Deletion order: remove from preferences, disconnect if this is the active
				// dongle, remove the row under the timer's lock, then send the connector a rebuilt
				// address list so scanning stops treating the address as stored.
				prefs.RemoveDevice(address);
				
				if (deviceAddressConnected != null && deviceAddressConnected.equals(address))
				{
					UartDriver.getInstance().disconnect();
				}
				
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				synchronized (this) { mDeviceList.remove(info.position); }

				UpdateDevConnector();
				
				updateListAdapter(mDeviceAdapter);
				
				break;
			}
            case R.id.fwupdate:
            {
                // Firmware update and rename act only on the dongle that is currently connected;
                // for any other device the item does nothing.
                if (deviceAddressConnected != null && deviceAddressConnected.equals(address))
                {
                    StartDialogDFU(address, device.getName());
                }
                break;
            }
			case R.id.rename: //Change name
			{
				if (deviceAddressConnected != null && deviceAddressConnected.equals(address))
				{
					startProcessRename(device);
				}
				break;
			}
			default:
				result =  super.onContextItemSelected(item);
		}

		return result;
	} 
	
	public void StartDialogDFU (String address, String name)
	{
		Log.d(TAG, "StartDialogDFU");
		// The timer is cancelled and scanning stops while the update dialog runs. The dismiss
		// listener calls startScanAfterDFU, which restores both.
		if (mScanTimer != null) {
			mScanTimer.cancel();
			mScanTimer = null;
		}
		UartDriver.getInstanceDeviceConnector().StopScan();
				
		FWUpdateDialogFragment dialogFragment = new FWUpdateDialogFragment();
		
		dialogFragment.setOnDismissDialogListener(new FWUpdateDialogFragment.OnDismissDialogListener(){
			 
			@Override
			public void OnDismissDialog() {
				Log.d(TAG, "OnDismissDialog");
				startScanAfterDFU();
			}
		});
		Bundle bundle = new Bundle();
		// The address and name reach the dialog as arguments under these keys.
		bundle.putString("BT_DEVICE_ADDRESS", address);
		bundle.putString("BT_DEVICE_NAME", name);
		dialogFragment.setArguments(bundle);
		dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
		FragmentManager fm = getFragmentManager();
		dialogFragment.show(fm, "Sample Fragment");
	}
	
	public void startScanAfterDFU() {
		Log.d(TAG, "startScanAfterDFU");
		// Both callbacks are set again before scan control restarts, so scan results and
		// connection events reach this fragment again.
		initCallbackScanResult();
		initCallbackOnConnectedDongle();
		ActiveSession.getInstance().StartScanControl();
		StartScanTimer();
	}
	
	public void startScan() {
		Log.d(TAG, "startScan");
		if (ActiveSession.getInstance() != null)
		{
			ActiveSession.getInstance().StartScan(true);
		}
	}

	public void UpdateDevConnector()
	{
		// Rebuilds the connector's whole address list from mDeviceList each time, so it reflects
		// both adds and deletes. For example, stored A and B followed by deleting B sends [A]. It
		// does nothing before populateList has run.
		if(mDeviceList != null) {
			List<String> addressList = new ArrayList<String>();

			for (DeviceItem dev : mDeviceList){
				addressList.add(dev.getAddress());
			}

			UartDriver.getInstanceDeviceConnector().UpdateScanConnectingDeviceList(addressList);
		}
	}

	public void StartScanTimer()
	{
		// Starts at most one timer, and only after the available list exists.
		if(mScanTimer == null && deviceAvailableList != null){

			mScanTimer = new Timer();
			// The Handler binds to the calling thread, which is the main thread in onCreateView
			// and onResume, so the posted redraw runs there and not on the Timer thread.
			final Handler uiHandler = new Handler();

			//timer for cyclic decrement scanCounter for device in database list

			TimerTask timerTask = new TimerTask() {
				// These flags belong to the task object. The timer thread sets them and the posted
				// runnable clears them after redrawing, so one change causes one redraw.
				boolean refreshPaireDevicedList = false;
				boolean refreshAvailableDevicedList = false;

				@Override
				public void run() {
					String deviceAddressConnected = ActiveSession.GetAddessDongle();

					// mDeviceList is changed on the main thread by addDevice(DeviceItem) and by
					// delete under the same lock, and replaced by populateList.
					synchronized (ConnectionManagerFragment.this) {
						for (DeviceItem device : mDeviceList
								) {
							// The connected dongle is skipped, so its counter never runs down
							// while it stays connected.
							if(deviceAddressConnected != null && deviceAddressConnected.equals(device.getAddress()))
								continue;

							// A stored device whose counter runs out is not removed; its row is
							// only redrawn.
							if(!device.decrementScanCounter())
								refreshPaireDevicedList = true;

						}
					}

					synchronized (ConnectionManagerFragment.this) {
						Iterator<BTDevice> it = deviceAvailableList.iterator();

						while (it.hasNext()){
							BTDevice device = it.next();

							// An available device whose counter runs out is removed through the
							// iterator, the only way to remove during this loop without a
							// ConcurrentModificationException.
							if(!device.decrementScanCounter()) {
								it.remove();
								refreshAvailableDevicedList = true;
							}
						}
					}

					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (refreshPaireDevicedList)
							{
								refreshPaireDevicedList = false;
								updateListAdapter(mDeviceAdapter);
							}

							if (refreshAvailableDevicedList)
							{
								refreshAvailableDevicedList = false;
								updateListAdapter(deviceAvailableAdapter);
							}
						}
					});
				}
			};

			// Delay 0 and period 1000 ms: the first pass runs at once and then every second, so a
			// device leaves after as many seconds without a reading as its counter allows.
			mScanTimer.schedule(timerTask, 0, 1000);
		}
	}

	private DeviceItem getParedDevice(String address)
	{
		// Linear search by address. It returns null when the list is absent or no row matches.
		DeviceItem device = null;
		
		if (mDeviceList != null) {
			for (DeviceItem listDev : mDeviceList) {
				if (listDev.getAddress().equals(address)) {
					device = listDev;
					break;
				}
			}
		}
		
		return device;
	}
	
	private void OutScanResult(BluetoothDevice dev, int rssi)
	{
		BTDevice  device = new BTDevice(dev, rssi);

		String address = device.getDevice().getAddress();
		String name = device.getDevice().getName();
		
		DeviceItem pairedDevice = getParedDevice(address);
		
		// Returns once the fragment is detached, because the later steps reach the activity
		// through updateListAdapter.
		if(getActivity() == null) {
			return;
		}
			
		PreferencesManager prefs = PreferencesManager.getInstance();

		if (prefs.IsStoredDevice(address)) {
			int uartState = UartDriver.getInstance().getState();
			// Auto-connect starts only when it is enabled and the UART is fully disconnected, so a
			// connect already under way is not started twice. RSSI 0 then marks the row as being
			// connected.
			if(ActiveSession.IsAutoConnect() && uartState == UartDriver.UART_PROFILE_DISCONNECTED) {
				Log.d(TAG, "OutScanResult() call connect()  addr=" + address + ", name=" + name);
				UartDriver.getInstance().connect(address);
				if (pairedDevice != null)
				{
					pairedDevice.updateRssi(0);
				}
			} else {
				// Without auto-connect, the reading refreshes the row's RSSI and restores its
				// counter, so the timer does not age it out.
				if (pairedDevice != null)
				{
					pairedDevice.updateRssi(device.getRssi());
					pairedDevice.restoreScanCounter();
					updateListAdapter(mDeviceAdapter);
				}
			}
		} else {
			// Addresses that are not stored go to the available list.
			addDevice(device,rssi);
		}
	}
	
	private void addDevice(BTDevice dev, int rssi)
	{
		boolean deviceFound = false;
		
		synchronized (this) {
			// Rows are unique by address: a repeat reading updates the existing row instead of
			// adding one.
			if (deviceAvailableList != null) {
				for (BTDevice listDev : deviceAvailableList) {
					if (listDev.getDevice().getAddress().equals(dev.getDevice().getAddress())) {
						deviceFound = true;
						// Every reading restores the counter; the row is redrawn only when the RSSI
						// changed.
						listDev.restoreScanCounter();
						if (listDev.getRssi() != rssi) {
							listDev.updateRssi(rssi);
							updateListAdapter(deviceAvailableAdapter);
						}
						break;
					}
				}

				if (!deviceFound) {
					deviceAvailableList.add(dev);
					updateListAdapter(deviceAvailableAdapter);
				}
			}
		}
	}


	private void populateList(View view) {

		Log.d(TAG, "populateList");
		// Each call replaces both the list and its adapter. Because OnConnectedDongle calls it
		// again, rows are reloaded from preferences as new DeviceItem objects.
		mDeviceList = new ArrayList<>();

		mDeviceAdapter = new DeviceItemAdapter(
				getActivity().getBaseContext(), mDeviceList);

		final ListView devicesListView = (ListView) view
				.findViewById(R.id.paired_devices_list);
		
		devicesListView.setAdapter(mDeviceAdapter);
		
		
		PreferencesManager prefs = PreferencesManager.getInstance();
		List<DeviceItem> deviceList = prefs.LoadDevices();

		if (deviceList != null && deviceList.size() > 0)
		{
			for (DeviceItem device : deviceList)
			{
				// Each add also sends the growing address list to the connector.
				addDevice(device);
			}
		}
	}
	
	private void populateAvailableDeviceList(View view) {
		Log.d(TAG, "populateAvailableDeviceList");
		// A new empty list for each created view; scan results fill it through
		// addDevice(BTDevice).
		deviceAvailableList = new ArrayList<BTDevice>();

		deviceAvailableAdapter = new DeviceAvailableAdapter(
				getActivity().getBaseContext(), deviceAvailableList);

		final ListView devicesListView = (ListView) view
				.findViewById(R.id.available_devices_list);
		
		devicesListView.setAdapter(deviceAvailableAdapter);
		
		initCallbackScanResult();
		
		startScan();
		
		devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "onItemClick");
				
				// A tap stores the device, moves it to the paired list and then connects to it.
				if(deviceAvailableList != null) {
					BTDevice dev = deviceAvailableList.get(position);
					String name = dev.getDevice().getName();
					String address = dev.getDevice().getAddress();

					DeviceItem device = new DeviceItem(name, address);

					PreferencesManager prefs = PreferencesManager.getInstance();
					prefs.AddDevice(device);

					addDevice(device);

					if (!deviceAvailableList.isEmpty())
					{
						// Removes the tapped device itself, under the timer's lock, as the timer may
						// have removed entries since the tap.
						synchronized (ConnectionManagerFragment.this) { deviceAvailableList.remove(dev); }
						updateListAdapter(deviceAvailableAdapter);
						int state = UartDriver.getInstance().getState();
						// With nothing connected it connects directly. Otherwise
						// reconnectToNewDongle disconnects the current dongle first, and the
						// connect happens in OnDisconnectedDongle.
						if (state != UartDriver.UART_PROFILE_CONNECTED) {
							// The address is set before ConnectDongle, so
							// startTimeoutAdapterDiscover and the error paths can keep it for the
							// retry button.
							addressConnectingDevice = address;
							ConnectDongle(address);
						} else {
							Log.d(TAG, "onItemClick() call reconnectToNewDongle address = " + address);
							reconnectToNewDongle(address);
						}
					}
				}
			}

		});
	}
	
	
	private void initCallbackScanResult(){
		if (UartDriver.getInstanceDeviceConnector() != null) {
			// Replaces any earlier scan listener on the connector; onStop sets it to null or stops
			// the scan.
			UartDriver.getInstanceDeviceConnector().setOnScanResultListener(new DeviceConnector.OnScanResultListener() {

				@Override
				public void onScanResult(BluetoothDevice dev, int rssi) {
					OutScanResult(dev, rssi);
				}
			});
		}
	}
	
	private void initCallbackOnConnectedDongle() {
		ActiveSession.getInstance().setOnConnectedDongleListener(new ActiveSession.OnConnectedDongleListener() {
			
			@Override
			public void OnDongleType() {
				Log.d(TAG, "OnDongleType");
				// The dongle type string is set by the HWVER handler in SetListeners, and it picks
				// the detection text shown in the dialog.
				if (ActiveSession.getInstance().getDongleType().equals("J1850"))
				{
					UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connected), getResources().getString(R.string.dlg_search_adapter_t_detecting_systems_of_vehicle_j1850));
				}
				else
				{
					UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connected), getResources().getString(R.string.dlg_search_adapter_t_detecting_systems_of_vehicle));
				}
			}
			
			@Override
			public void OnConnectedDongle() {
				Log.d(TAG, "OnConnectedDongle() +");
				// Starting the detection timeout also cancels the adapter-discover timeout. The
				// paired list is then reloaded so that it matches the connected state.
				startTimeoutSystemDetection();
				populateList(getView());
				updateListAdapter(mDeviceAdapter);
				Log.d(TAG, "OnConnectedDongle() -");
			}
		});
		
		ActiveSession.getInstance().setOnErrorConnectDongleListener(new ActiveSession.OnErrorConnectDongleListener ()
		{
			@Override
			public void OnErrorConnect() {
				Log.d(TAG, "OnErrorConnect() dongle +");
				
				// Kept for the error dialog's retry button before the pending address is cleared.
				mAddressConnectRepeat = addressConnectingDevice;
				addressConnectingDevice = null;
				
				// The callback can arrive after the fragment is detached, when getResources would
				// not be usable.
				if (isAdded() && getResources() != null)
				{
					OpenErrorDialog("", getResources().getString(R.string.dlg_searching_error_text));
				}
				Log.d(TAG, "OnErrorConnect() dongle -");
			}
		});
		
		ActiveSession.getInstance().setOnConnectedMotoListener(new ActiveSession.OnConnectedMotoListener ()
		{
			@Override
			public void OnConnectedMoto() {
				Log.d(TAG, "OnConnectedMoto()");
				updateListAdapter(mDeviceAdapter);
				// The vehicle answered: closing the progress dialog also clears the pending
				// address.
				CloseFirstConnectDialog();
			}
		});
		
		ActiveSession.getInstance().setOnDisconnectedDongleListener(new ActiveSession.OnDisconnectedDongleListener() {
			
			@Override
			public void OnDisconnectedDongle() {
				Log.d(TAG, "OnDisconnectedDongle() + ");
				// This is how reconnectToNewDongle switches dongles. It disconnects and stores the
				// target, and this disconnect event connects to it. For example, with A connected
				// and B tapped, A disconnects, then connect(B) runs here.
				if (addressConnectingDevice != null)
				{
					UartDriver.getInstance().connect(addressConnectingDevice);
        			addressConnectingDevice = null;
				}
				updateListAdapter(mDeviceAdapter);
				// Clears the stored dongle id to an empty string after every disconnect.
				TinyDB.getInstance(getActivity()).putString("Motorscan.dongleID", "");
				UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connecting), getResources().getString(R.string.dlg_search_adapter_t_searching_registered_adapters));
				Log.d(TAG, "OnDisconnectedDongle() - ");
			}
		});
		
		MotoControl.getInstance().setOnSystemDetectErrorListener(new MotoControl.OnSystemDetectErrorListener() {
			
			@Override
			public void OnSuccess() {
				Log.d(TAG, "OnSystemDetectError:Success");
			}
			
			@Override
			public void OnError() {
				Log.d(TAG, "OnSystemDetectError");
				// The timeout is stopped first so that it cannot open the error dialog a second
				// time.
				stopTimeoutSystemDetection();
				openSystemDetectErrorDialog();
			}
		});
		
		UartDriver.getInstanceDeviceConnector().setOnChangeStateBTListener(new DeviceConnector.OnChangeStateBTListener() {
			
			@Override
			public void onChangeStateBT(boolean on) {
				// When Bluetooth is switched on again, the scan listener is set again.
				if (on)
				{
					initCallbackScanResult();
				}
			}
		});
	}

	/**
	 * Synchronized on the same monitor as the timer's pass over mDeviceList. The connector's
	 * address list is refreshed after each add.
	 */
	private synchronized void addDevice(DeviceItem device)
	{
		mDeviceList.add(device);

		UpdateDevConnector();

		updateListAdapter(mDeviceAdapter);
	}

	private void updateListAdapter(final Object adapter)
	{
		// Callers on any thread can ask for a redraw; notifyDataSetChanged then runs on the UI
		// thread. An unknown adapter type is ignored.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (adapter instanceof DeviceItemAdapter) {
					((DeviceItemAdapter)adapter).notifyDataSetChanged();
				}
				else
					if (adapter instanceof DeviceAvailableAdapter) {
						((DeviceAvailableAdapter)adapter).notifyDataSetChanged();
					}
			}
		});
	}

	private void openEditDialog(final DeviceItem device)
	{
		final EditText editText = new EditText(getActivity());
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setText(device.getName());
		// Input is capped at the length the adapter reported; openEditDialog runs only once
		// mMaxNameLength is non-zero.
		editText.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(mMaxNameLength)});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Rename this adapter")
		.setView(editText).setCancelable(true)
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();                                       
					}
				})
		.setPositiveButton("Rename",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						String newName = editText.getText().toString();

						// An unchanged name sends nothing. Otherwise the name is remembered, the
						// listeners are set so that the DEVNAME reply is caught, and the request
						// is sent.
						if (!device.getName().equals(newName))
						{
							mNewName = newName;
							SetListeners();
							sendRequestSetAdapterName(newName);
						}
					}
				});

		AlertDialog dlg = builder.create();
		dlg.show();
		// The cursor is placed at the end of the text after the dialog is shown.
		editText.setSelection(editText.length());
	}
	
	private void updateName(DeviceItem device, String newName)
	{
		// The name is saved to preferences only after the adapter echoes it back.
		device.setName(newName);
		PreferencesManager prefs = PreferencesManager.getInstance();
		prefs.UpdateDevice(device);
		updateListAdapter(mDeviceAdapter);
	}
	
	public void startProcessRename(final DeviceItem device)
	{
		// Sequence: set listeners, reset the length and the name, request the length on a
		// background thread, then poll for the reply.
		SetListeners();
		mMaxNameLength = 0;
		mNewName = "";
		mDeviceRenamed = device;
		sendRequestAdapterNameLenght();
		
		//poll for the max name length for up to 1 second; the timer is cancelled
		//once it arrives, otherwise an error is shown when it finishes.
		new CountDownTimer(1000, 100) {
			public void onTick(long millisUntilFinished) {
				// Checked every 100 ms for 1000 ms, so there are about ten chances for the reply
				// to arrive before onFinish reports failure.
				if (mMaxNameLength != 0)
				{
					cancel();
					openEditDialog(device);
				}
			}

			public void onFinish() {
				Log.d(TAG, "onFinish Timer ");
				// Calls MotoControl.setListeners, as the status handler does when a reply arrives,
				// before showing the failure toast.
				MotoControl.getInstance().setListeners(getActivity());
				Toast.makeText(getActivity(),
						R.string.failed_start_process_rename, Toast.LENGTH_LONG)
						.show();
			}
		}.start();
	}
	
	public void sendRequestAdapterNameLenght() {
        // The request runs on a new thread so the caller is not blocked; the reply comes back
        // through the status listener set in SetListeners.
        new Thread() {
            public void run() {
            	OBDHDDriver.getHostParameter(OBDHDDriver.getParameterId("OBDHD_HOST_PARAM_DEVNAMELEN"));
            	
            }
        }.start();		
	}
	
	public void sendRequestSetAdapterName(final String name) {
        new Thread() {
            public void run() {
            	// The name is sent as UTF-8 bytes.
            	OBDHDDriver.setHostStringParameter(OBDHDDriver.getParameterId("OBDHD_HOST_PARAM_DEVNAME"), name.getBytes(Charset.forName("UTF-8")));
            }
        }.start();		
	}
	
	public void SetListeners() {
		UartDriver.getInstance().setOnStatusReceivedListener(new UartDriver.OnStatusReceivedListener() {
			@Override
			public void onStatusReceived(int paramId, byte[] data) {
				// The reply bytes are decoded with the platform default charset, and that text is
				// used both for the type check and for the name comparison.
				String paramData = new String(data);
				
				if (paramId == OBDHDDriver.getParameterId("OBDHD_HOST_PARAM_HWVER"))
				{
					Log.d(TAG, "HWVER: " + paramData);
					// The second character picks the dongle type; any other character leaves the
					// type as it was.
					switch (paramData.charAt(1)) {
					 	case 'C':
					 		ActiveSession.getInstance().setDongleType("CAN");
					 		break;
					 	case 'J':
					 		ActiveSession.getInstance().setDongleType("J1850"); 
					 		break;
					}
					Log.d(TAG, "Dongle type: " + ActiveSession.getInstance().getDongleType());
				}
				
			    if (paramId == OBDHDDriver.getParameterId("OBDHD_HOST_PARAM_DEVNAMELEN"))
				{
					MotoControl.getInstance().setListeners(getActivity());
					// Only a one-byte reply is taken as the length. Setting it ends the polling in
					// startProcessRename.
					if (data.length == 1)
					{
                        mMaxNameLength = data[0];
					}
				} 
				else if (paramId == OBDHDDriver.getParameterId("OBDHD_HOST_PARAM_DEVNAME"))
				{
					MotoControl.getInstance().setListeners(getActivity());
                	// The rename counts as done only when the echoed name equals the requested
                	// one.
                	if (paramData.equals(mNewName)) {
                		getActivity().runOnUiThread(new Runnable() {
                			public void run() 
							{
                        		BluetoothManager mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        					    if (mBluetoothManager == null)
        					    {
        					        Log.e(TAG, "Unable to initialize BluetoothManager.");
        					    }
        					    else
        					    {
        						    BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        						    if (mBluetoothAdapter != null)
        						    {
        			                	mBluetoothAdapter.getRemoteDevice(mDeviceRenamed.getAddress());

        			                	// Updates the row and preferences through updateName.
        			                	updateName(mDeviceRenamed, mNewName);
        							}
        						}
	                   		}
	        			});
                	}
                }			
			}
		});
		UartDriver.getInstance().setOnErrorListener(new UartDriver.OnErrorListener() {
			@Override
			public void onError(int moduleId, int commandId, int errorCode)
			{
				Log.d(TAG, "onError moduleId=" + moduleId + " commandId=" + commandId + " errorCode=" + errorCode);
				
				// NO_ANSWER is logged at error level; no other action is taken.
				if (errorCode == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER) //NO_ANSWER
				{
					Log.e(TAG, "onError: NO_ANSWER moduleId=" + moduleId + " commandId=" + commandId);
				}
			}
		});	
	}
	
	public void enableBT() {
		// Does nothing when Bluetooth is already on.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (!mBluetoothAdapter.isEnabled()) {
    		mBluetoothAdapter.enable();
		}
	}
	
	public void disableBT() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Does nothing when Bluetooth is already off.
		if (mBluetoothAdapter.isEnabled()) {
    		mBluetoothAdapter.disable();
		}
	}
	
	public void restartBT()
	{
		disableBT();
    	// Disables Bluetooth, then enables it 1000 ms later through a Handler on the calling
    	// thread.
    	new Handler().postDelayed(new Runnable(){
			public void run() {
				enableBT();
			}
		}, 1000);
	}
	
	public void StartFirstConnectDialog()
	{
		Log.d(TAG, "StartFirstConnectDialog() +");
		
		// The dialog is built only while the fragment is attached, and only once; the found layout
		// and the connect button start hidden.
		if (isAdded())
		{
			if (mFirstConnectDlg == null)
			{
				mFirstConnectDlg = new Dialog(getActivity(), R.style.CustomDialog);
				mFirstConnectDlg.setContentView(R.layout.dialog_searching_result);
				mFirstConnectDlg.setTitle(getResources().getString(R.string.dlg_title_searching));
				mFirstConnectDlg.setCancelable(false);
				mFoundLayoutFirstConnectDlg = (LinearLayout) mFirstConnectDlg.findViewById(R.id.found_layout);
				mFoundLayoutFirstConnectDlg.setVisibility(View.GONE);
				mConnectButtonFirstConnectDlg = (Button) mFirstConnectDlg.findViewById(R.id.btn_connect);
				mConnectButtonFirstConnectDlg.setVisibility(View.GONE);
				mConnectButtonFirstConnectDlg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Dongle dongleTool = new Dongle();
						
						dongleTool.getDongleWithBestRssi(deviceAvailableList);
					}
				});
			
				Button dlgCloseButton = (Button) mFirstConnectDlg.findViewById(R.id.btn_cancel);
				dlgCloseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel stops the detection timeout before disconnecting, so no error
						// dialog follows, then closes this dialog.
						stopTimeoutSystemDetection();
						DisconnectDongle();
						CloseFirstConnectDialog();
					}
				});
				
				// Attributes are copied before show and applied after it, so the dialog window
				// takes the full width.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				//First change attributes of dialog.
				lp.copyFrom(mFirstConnectDlg.getWindow().getAttributes()); 
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				
				mFirstConnectDlg.show();
				//Second change dialog atributes
				mFirstConnectDlg.getWindow().setAttributes(lp);
			}
			
			Log.d(TAG, "StartFirstConnectDialog() -");
		}
	}

	public void UpdateFirstConnectDialog(final String textTitle, final String textDiscover)
	{
		// Posts to the UI thread because ActiveSession callbacks call it. The title is always set,
		// but the text only when non-null, so null keeps the previous text.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "UpdateFirstConnectDialog() +  textTitle = "+textTitle);
				if (mFirstConnectDlg != null)
				{
					mFirstConnectDlg.setTitle(textTitle);
					if (textDiscover != null)
					{
						TextView dlgTextDiscover = (TextView) mFirstConnectDlg.findViewById(R.id.dialog_text);
						dlgTextDiscover.setText(textDiscover);
					}
					mFoundLayoutFirstConnectDlg.setVisibility(View.GONE);
					mConnectButtonFirstConnectDlg.setVisibility(View.GONE);
				}
				
				Log.d(TAG, "UpdateFirstConnectDialog() -");
			}
		});
	}

	public void CloseFirstConnectDialog()
	{
		if (mFirstConnectDlg != null)
		{
			mFirstConnectDlg.dismiss();
			mFirstConnectDlg = null;
		}
		// The pending address is cleared even when no dialog was open.
		addressConnectingDevice = null;
	}

	private void openSystemDetectErrorDialog()
	{
		// The error appears only when ActiveSession reports the dongle connected and no active
		// session.
		if (!ActiveSession.IsActiveSession() && ActiveSession.IsDongleConnected())
		{			
			mAddressConnectRepeat = addressConnectingDevice;
			addressConnectingDevice = null;
			
			if (isAdded())
			{
				OpenErrorDialog(getResources().getString(R.string.dlg_no_connection_to_the_vehicle_title), getResources().getString(R.string.dlg_no_connection_to_the_vehicle_text));
			}
		}
	}
	
	public void OpenErrorDialog(final String title, final String message)
	{
		// Both timeouts are cancelled so that neither can reopen the dialog.
		stopTimeoutSystemDetection();
		stopTimeoutAdapterDiscover();
		
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					// The runnable runs later than the check above, so attachment is checked
					// again.
					if (getActivity() == null || !isAdded())
					{
						return;
					}
					if (mErrorConnectDlg == null)
					{
						mErrorConnectDlg = new Dialog(getActivity(), R.style.CustomDialogNoTitle);
						mErrorConnectDlg.setContentView(R.layout.dialog_searching_error);
						mErrorConnectDlg.setCancelable(false);
						TextView tvDialogText = (TextView) mErrorConnectDlg.findViewById(R.id.dialog_text);
						tvDialogText.setText(message);
						
						// An empty title keeps the layout's own title.
						if (title != null && !title.isEmpty())
						{
							TextView tvDialogTitle = (TextView) mErrorConnectDlg.findViewById(R.id.dialog_title);
							tvDialogTitle.setText(title);
						}
						Button dlgConnectButton = (Button) mErrorConnectDlg.findViewById(R.id.btn_connect);
						dlgConnectButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d(TAG, "OpenErrorDialog: REPEAT press()");
								// Retries mAddressConnectRepeat through connectDongle2, which
								// ignores a null address.
								connectDongle2(mAddressConnectRepeat);
								mErrorConnectDlg.dismiss();
							}
						});
					
						Button dlgCloseButton = (Button) mErrorConnectDlg.findViewById(R.id.btn_cancel);
						dlgCloseButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stopTimeoutSystemDetection();
								DisconnectDongle();
								mErrorConnectDlg.dismiss();
								CloseFirstConnectDialog();
							}
						});
					}
					else
					{
						TextView tvDialogText = (TextView) mErrorConnectDlg.findViewById(R.id.dialog_text);
						tvDialogText.setText(message);
					}
					
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					//First change attributes of dialog.
					lp.copyFrom(mErrorConnectDlg.getWindow().getAttributes()); 
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					
					mErrorConnectDlg.show();
					//Second change dialog atributes
					mErrorConnectDlg.getWindow().setAttributes(lp);
				}
			});
		}
	}
	
	/**
	 * Kept in fields so that removeCallbacks can find the same instance that was posted.
	 */
	private Runnable runnableTimeoutSystemDetection = new Runnable() {
		
	    @Override
	    public void run() {
	    	Log.d(TAG, "Finish first waiting detection");
	    	openSystemDetectErrorDialog();
	    }
	};

	
	private void startTimeoutSystemDetection()
	{
		Log.d(TAG, "startTimeoutSystemDetection() +");
		
		// Each start cancels both timeouts, so at most one is pending.
		stopTimeoutSystemDetection();
		stopTimeoutAdapterDiscover();

		if (mHandlerTimeoutSystemDetection == null)
		{
			mHandlerTimeoutSystemDetection = new Handler();
		}
		mHandlerTimeoutSystemDetection.postDelayed(runnableTimeoutSystemDetection, DiagnosticFragment.TIMEOUT_WAITING_SYSTEM_DETECTION);	//one minute
		
		Log.d(TAG, "startTimeoutSystemDetection() -");
	}
	
	
	private void stopTimeoutSystemDetection()
	{
		Log.d(TAG, "stopTimeoutSystemDetection()");
		if (mHandlerTimeoutSystemDetection != null)
		{
			mHandlerTimeoutSystemDetection.removeCallbacks(runnableTimeoutSystemDetection);
		}
	}
	
	
	private Runnable runnableTimeoutAdapterDiscover = new Runnable() {
		
	    @Override
	    public void run() {
	    	Log.d(TAG, "Finish first waiting adapter discovering");
			// On timeout the attempt is dropped and the pending address cleared before the error
			// dialog opens.
			UartDriver.getInstance().disconnect();
			addressConnectingDevice = null;
	    	if (isAdded())
			{				
				OpenErrorDialog("", getResources().getString(R.string.dlg_searching_error_text));
			}
	    }
	};

	
	private void startTimeoutAdapterDiscover()
	{
		Log.d(TAG, "startTimeoutAdapterDiscover() +");
		
		stopTimeoutSystemDetection();
		stopTimeoutAdapterDiscover();
		
		// Copied when the timeout starts, because the runnable clears addressConnectingDevice
		// before the retry button could read it.
		mAddressConnectRepeat = addressConnectingDevice;
				
		if (mHandlerTimeoutSystemDetection == null)
		{
			mHandlerTimeoutSystemDetection = new Handler();
		}
		mHandlerTimeoutSystemDetection.postDelayed(runnableTimeoutAdapterDiscover, DiagnosticFragment.TIMEOUT_WAITING_CONNECT);		//15 s
		
		Log.d(TAG, "startTimeoutAdapterDiscover() -");
	}
	
	
	private void stopTimeoutAdapterDiscover()
	{
		Log.d(TAG, "stopTimeoutAdapterDiscover()");		
		if (mHandlerTimeoutSystemDetection != null)
		{
			mHandlerTimeoutSystemDetection.removeCallbacks(runnableTimeoutAdapterDiscover);
		}
	}
	
	
	private void ConnectDongle(String address)
	{
		Log.d(TAG, "connectDongle() +");
		
		// Order: show the dialog, set its title, arm the discover timeout, then connect.
		StartFirstConnectDialog();
		UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connecting), null);
		startTimeoutAdapterDiscover();
		
		UartDriver.getInstance().connect(address);
		Log.d(TAG, "connectDongle() -");
	}

	
	private void DisconnectDongle()
	{
		Log.d(TAG, "DisconnectDongle");
		UartDriver.getInstance().disconnect();
	}
	
	public void reconnectToNewDongle(String address)
	{
		if(address != null){
			Log.d(TAG, "connectAdapter");
			String deviceAddressConnected = ActiveSession.GetAddessDongle();
			
			// When a different dongle is connected, it is disconnected first and the new connect
			// runs in OnDisconnectedDongle from addressConnectingDevice. With no dongle or the
			// same one connected, it connects directly.
			if (deviceAddressConnected != null && !deviceAddressConnected.equals(address)){
				UartDriver.getInstance().disconnect();
				addressConnectingDevice = address;
				StartFirstConnectDialog();
				UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connecting), null);
				startTimeoutAdapterDiscover();
			} 
			else
			{
				addressConnectingDevice = address;
				ConnectDongle(address);
			}
		}
	}
	
	public void reconnectDongle(String address)
	{
		if (address != null)
		{
			Log.d(TAG, "reconnectDongle");

			StartFirstConnectDialog();
			
			String deviceAddressConnected = ActiveSession.GetAddessDongle();
			
			// The same address means disconnect; addressConnectingDevice is set afterwards, so the
			// disconnect callback connects to this address again.
			if (deviceAddressConnected != null && deviceAddressConnected.equals(address)) {
				
				UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_disconnecting), getResources().getString(R.string.dlg_search_adapter_t_searching_registered_adapters));
				
				if (ActiveSession.IsDongleConnected())
				{
					UartDriver.getInstance().disconnect();
				}
			} 
			else
			{
				UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connecting), getResources().getString(R.string.dlg_search_adapter_t_searching_registered_adapters));
				ConnectDongle(address);
			}
			
			addressConnectingDevice = address;
		}
	}
	
	
	/**
	 * Used by the retry button; a null address does nothing.
	 */
	private void connectDongle2(String address)
	{
		Log.d(TAG, "connectDongle2() +");
		if (address != null)
		{
			Log.d(TAG, "connectDongle2()");
			addressConnectingDevice = address;
			ConnectDongle(address);
		}
		Log.d(TAG, "connectDongle2() -");
	}
	
}
