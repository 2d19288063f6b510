/*
 * Shows the diagnostics task menu and, while no vehicle session is active, runs the Bluetooth
 * adapter search and connection dialogs. Listeners set in onResume on ActiveSession, MotoControl
 * and the DeviceConnector route connection events into setVisibility, which either closes the
 * search dialog or starts the first search. Scan results collect in deviceAvailableList; after the
 * first-start scan delay, one adapter is connected at once and several are offered by strongest
 * signal. Two Handler timeouts (15 s adapter discovery, 60 s system detection) open error dialogs.
 * The scan callback and a one-second Timer thread share deviceAvailableList under the fragment's
 * monitor.
 */
package tools.powersports.motorscan.fragment;

import android.app.Dialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.DiagnosticActivity;
import tools.powersports.motorscan.adapter.BTDevice;
import tools.powersports.motorscan.adapter.DeviceItem;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.Dongle;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.Reports;
import tools.powersports.motorscan.obdhd.uart.DeviceConnector;
import tools.powersports.motorscan.obdhd.uart.UartDriver;

public class DiagnosticFragment extends ListFragment {

	/**
	 * Delay after a dongle connects, or after a retry on a connected dongle, before
	 * runnableTimeoutSystemDetection may show the no-vehicle error.
	 */
	public static final int TIMEOUT_WAITING_SYSTEM_DETECTION = 60000;		//(ms)
	/**
	 * Delay after starting a search for registered adapters, or a retry without a dongle, before
	 * runnableTimeoutAdapterDiscover may show the search error.
	 */
	public static final int TIMEOUT_WAITING_CONNECT = 15000;		//(ms)
	
	private static final String TAG = DiagnosticFragment.class.getSimpleName();

	/**
	 * Built in onActivityCreated; onResume and the listener callbacks call notifyDataSetChanged on
	 * it so rows re-check session and report state.
	 */
	ItemAdapter mAdapter;


	/**
	 * Built once by OpenErrorDialog and then reused, so later errors only replace its message
	 * text.
	 */
	private Dialog mErrorConnectDlg;
	
	/**
	 * Non-null only while StartScanTimer's one-second countdown runs; stopScanning and the
	 * registered-adapter branch of initCallbackScanResult cancel it and null it.
	 */
	private Timer mScanTimer = null;
	/**
	 * Non-null while the search dialog is open; CloseFirstConnectDialog nulls it, which turns the
	 * Update methods into no-ops.
	 */
	private Dialog mFirstConnectDlg;
	private LinearLayout mFoundLayoutFirstConnectDlg;
	private Button mConnectButtonFirstConnectDlg;
	/**
	 * Becomes true when ActiveSession reports the first-start scan delay has passed; until then
	 * updateSearchingAvailableDongles ignores results so the list can fill before any decision.
	 * stopScanning and onCreateView reset it.
	 */
	private boolean isFirstStartTimeout = false;
	/**
	 * Lets setVisibility start the first search only once per fragment instance; nothing sets it
	 * back to true.
	 */
	private boolean isFirstStart = true;
	/**
	 * One Handler carries both timeout runnables; it is created lazily and bound to the looper of
	 * the thread that first starts a timeout.
	 */
	private Handler mHandlerTimeoutSystemDetection;

	/**
	 * Non-null only during a search for unregistered adapters, created by initCallbackScanResult
	 * when no adapters are registered; stopScanning, setVisibility and the registered branch of
	 * initCallbackScanResult set it to null.
	 */
	List<BTDevice> deviceAvailableList;
	
	/**
	 * openSystemDetectErrorDialog re-checks the session itself, so a run after the vehicle has
	 * connected shows nothing.
	 */
	private Runnable runnableTimeoutSystemDetection = new Runnable(){
		@Override
		public void run() {
			Log.d(TAG, "Finish first waiting detection");
			
			openSystemDetectErrorDialog();
			
		}
	};
	
	/**
	 * Runs after TIMEOUT_WAITING_CONNECT, or at once from OnTimeout when the first scan delay
	 * found no adapter.
	 */
	private Runnable runnableTimeoutAdapterDiscover = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Finish first waiting adapter discovering");
			// isAdded guards getResources, which needs an attached fragment; if a dongle connected
			// meanwhile nothing happens.
			if(isAdded()){
				if(!ActiveSession.IsDongleConnected()){
					ActiveSession.getInstance().StopScan();
					// The empty title makes OpenErrorDialog keep the layout's own title.
					OpenErrorDialog("", getResources().getString(R.string.dlg_searching_error_text));
				}
			}
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.diagnostic_simple_menu, null);

		// Resets the flag so a new view does not act on scan results before a fresh first-start
		// delay.
		isFirstStartTimeout = false;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onListItemClick treats the positions of these strings as the DiagnosticActivity MENU_
		// constants.
		String[] items = getActivity().getResources().getStringArray(R.array.tasks_array);
		mAdapter  = new ItemAdapter(getActivity(), items);
		setListAdapter(mAdapter);		

	}
	
    /**
     * Re-registers every listener on each resume, replacing those set earlier; callbacks that
     * touch the list post notifyDataSetChanged through runOnUiThread.
     */
    @Override
    public void onResume() {
    	Log.d(TAG, "onResume");
    	//Устанавливаем заголовок
		ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(ab!=null){
			String stateConnection = "";
			// In demo mode the title gets a suffix, e.g. "Diagnostics - <demo text>".
			if(ActiveSession.IsDemoMode()){
				stateConnection = " - "+getResources().getString(R.string.add_to_title_activity_demo_mode);
			}
			ab.setTitle(getResources().getString(R.string.title_activity_diagnostics)+stateConnection);
		}		
		
		// Without an ActiveSession instance no listener is set, not even the MotoControl one, and
		// only the list refresh below runs.
		if(ActiveSession.getInstance()!=null){
	        //Слушатель событий  
	        ActiveSession.getInstance().setOnConnectedDongleListener(new ActiveSession.OnConnectedDongleListener() {
				@Override
				public void OnDongleType() {
					Log.d(TAG, "OnDongleType");
					// The "J1850" dongle type picks its own detecting-systems message; every other
					// type shares one.
					if(ActiveSession.getInstance().getDongleType().equals("J1850")){
						UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connected), 
								getResources().getString(R.string.dlg_search_adapter_t_detecting_systems_of_vehicle_j1850));
					}else{
						UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connected), 
								getResources().getString(R.string.dlg_search_adapter_t_detecting_systems_of_vehicle));	
					}

				}				
				
				//Подключился
				@Override
				public void OnConnectedDongle() {
					Log.d(TAG, "Connected Dongle");
					setVisibility();
					// Starting the 60 s detection timeout also cancels the adapter-discovery
					// timeout, since a dongle is now connected.
					startTimeoutSystemDetection();
				}
			});
	        
	        ActiveSession.getInstance().setOnConnectedMotoListener(new ActiveSession.OnConnectedMotoListener() {
				@Override
				public void OnConnectedMoto() {
					Log.d(TAG, "Connected Moto");
					setVisibility();
					
					// Once the vehicle connects, scanning and the search dialog end, and the
					// refresh lets getView enable the task rows.
					stopScanning();
					// Закрыть диалог с сообщением о поиске адаптера
					CloseFirstConnectDialog();
					
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
					
							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}
					
				}
			});
			
			ActiveSession.getInstance().setOnDisconnectedDongleListener(new ActiveSession.OnDisconnectedDongleListener() {
				@Override
				public void OnDisconnectedDongle() {
					Log.d(TAG, "Disconnected");
					setVisibility();

					// After an unexpected disconnect it starts scanning again, unless auto-connect is off.
					if (ActiveSession.IsAutoConnect()) ActiveSession.getInstance().StartScan(false);

					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}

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
					// Cancels the pending detection timeout so it does not open the same error
					// dialog a second time.
					stopTimeoutSystemDetection();
					openSystemDetectErrorDialog();
				}
			});

			// A Bluetooth on/off change re-runs setVisibility, which stops scanning when Bluetooth
			// is off.
			DeviceConnector deviceConnector = UartDriver.getInstanceDeviceConnector();
			if (deviceConnector != null) {
				deviceConnector.setOnChangeStateBTListener(new DeviceConnector.OnChangeStateBTListener() {
					@Override
					public void onChangeStateBT(boolean enable) {
						setVisibility();
					}
				});
			}
			
			setVisibility();
		}
		
		// Runs even without a session so row states follow the current session and stored reports.
		mAdapter.notifyDataSetChanged();
		super.onResume();
		
	}
    
    
    
    @Override
    public void onStop() {

    	// The disconnected-dongle and Bluetooth-state listeners stay registered here; their
    	// callbacks go through setVisibility, which checks isAdded.
    	if(ActiveSession.getInstance()!=null){
	    	// Удалить слушатели
	    	ActiveSession.getInstance().setOnConnectedDongleListener(null);
	    	ActiveSession.getInstance().setOnConnectedMotoListener(null);
			MotoControl.getInstance().setOnSystemDetectErrorListener(null);
			stopScanning();
    	}
    	
    	super.onStop();
	}


	/**
	 * A null item is ignored. The adapter is stored in PreferencesManager, so later starts count
	 * it as registered and skip the unregistered search; scanning stops before connecting by
	 * address.
	 */
	private void ConnectDongle(BTDevice item){
		if(item!=null){
			String address = item.getDevice().getAddress();
			String name = item.getDevice().getName();
			Log.d(TAG, "Selected Adapter addr="+address+", name="+name+", RSSI="+item.getRssi());
			stopScanning();
			DeviceItem deviceItem = new DeviceItem(name, address);
			PreferencesManager preferencesManager = PreferencesManager.getInstance();
			preferencesManager.AddDevice(deviceItem);
			UartDriver.getInstanceDeviceConnector().StopScan();
			UartDriver.getInstance().connect(address);
			// A null text keeps the dialog's message; UpdateFirstConnectDialog also hides the
			// found section and connect button.
			UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connecting), null);
		}
	}
	
	/**
	 * Removing the disconnect listener first keeps a user-requested disconnect from triggering the
	 * auto-connect rescan in OnDisconnectedDongle; onResume sets it again.
	 */
	private void DisconnectDongle(){
		if(ActiveSession.IsDongleConnected()){
			ActiveSession.getInstance().setOnDisconnectedDongleListener(null);
			UartDriver.getInstance().disconnect();
		}
	}
	
	/**
	 * Both start methods cancel both runnables first, so at most one of the two timeouts is
	 * pending at a time.
	 */
	private void startTimeoutSystemDetection(){
		stopTimeoutSystemDetection();
		stopTimeoutAdapterDiscover();
		if(mHandlerTimeoutSystemDetection==null)mHandlerTimeoutSystemDetection = new Handler();
		mHandlerTimeoutSystemDetection.postDelayed(runnableTimeoutSystemDetection,TIMEOUT_WAITING_SYSTEM_DETECTION);
	}
	
	private void stopTimeoutSystemDetection(){
		if(mHandlerTimeoutSystemDetection!=null)mHandlerTimeoutSystemDetection.removeCallbacks(runnableTimeoutSystemDetection);
	}
	
	private void startTimeoutAdapterDiscover(){
		stopTimeoutSystemDetection();
		stopTimeoutAdapterDiscover();
		if(mHandlerTimeoutSystemDetection==null)mHandlerTimeoutSystemDetection = new Handler();
		mHandlerTimeoutSystemDetection.postDelayed(runnableTimeoutAdapterDiscover,TIMEOUT_WAITING_CONNECT);
	}
	
	private void stopTimeoutAdapterDiscover(){
		if(mHandlerTimeoutSystemDetection!=null)mHandlerTimeoutSystemDetection.removeCallbacks(runnableTimeoutAdapterDiscover);
	}
	
	/**
	 * Tears down in order: countdown timer, listeners, list (under the lock that addDevice and the
	 * timer task take), connector scan, then the first-start flag.
	 */
	private void stopScanning(){
		Log.d(TAG, "stopScanning");
		if(mScanTimer!=null){
			mScanTimer.cancel();
			mScanTimer = null;
		}
		// Removing both listeners before clearing the list stops late scan results from reaching
		// addDevice with a null list. Without a device connector there is no scan to stop.
		DeviceConnector deviceConnector = UartDriver.getInstanceDeviceConnector();
		if(deviceConnector!=null) deviceConnector.setOnScanResultListener(null);
		ActiveSession.getInstance().setOnTimeoutScanningFirstStartListener(null);
		synchronized (this) { deviceAvailableList = null; }
		if(deviceConnector!=null) deviceConnector.StopScan();
		// The next scan waits for its own first-start delay before acting on results.
		isFirstStartTimeout = false;
		super.onStop();
	}
	
	/**
	 * Does nothing while a dialog already exists, so a second call's text is dropped. The dialog
	 * is not cancelable; only its cancel button or code closes it.
	 */
	public void StartFirstConnectDialog(String textSearching){
		if(mFirstConnectDlg==null){
			//Создаем диалог начала работы
			mFirstConnectDlg = new Dialog(getActivity(), R.style.CustomDialog);
			mFirstConnectDlg.setContentView(R.layout.dialog_searching_result);
			mFirstConnectDlg.setTitle(getResources().getString(R.string.dlg_title_searching));
			mFirstConnectDlg.setCancelable(false);
			TextView tvSearching = (TextView) mFirstConnectDlg.findViewById(R.id.dialog_text);
			tvSearching.setText(textSearching);
			
			// The found section and connect button stay hidden until
			// UpdateTextFoundFirstConnectDialog reveals them for several adapters.
			mFoundLayoutFirstConnectDlg = (LinearLayout) mFirstConnectDlg.findViewById(R.id.found_layout);
			mFoundLayoutFirstConnectDlg.setVisibility(LinearLayout.GONE);
			
			mConnectButtonFirstConnectDlg = (Button) mFirstConnectDlg.findViewById(R.id.btn_connect);
			mConnectButtonFirstConnectDlg.setVisibility(Button.GONE);
			mConnectButtonFirstConnectDlg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Connects to the strongest-signal adapter in the current list; if Dongle
					// returns null the tap does nothing.
					BTDevice deviceBestRssi = new Dongle().getDongleWithBestRssi(deviceAvailableList);
					if(deviceBestRssi!=null){
						ConnectDongle(deviceBestRssi);
					}
				}
			});
			
			Button dlgCloseButton = (Button) mFirstConnectDlg.findViewById(R.id.btn_cancel);
			dlgCloseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel stops scanning and both timeouts, disconnects a connected dongle,
					// then closes the dialog.
					stopScanning();
					stopTimeoutSystemDetection();
					stopTimeoutAdapterDiscover();
					DisconnectDongle();
					CloseFirstConnectDialog();
				}
			});

			// Copies the window attributes, forces full width and applies them after show().
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(mFirstConnectDlg.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			
			mFirstConnectDlg.show();
			mFirstConnectDlg.getWindow().setAttributes(lp);
		}
	}
	
	/**
	 * Shows the no-vehicle error only with a dongle connected and no active session; isAdded
	 * guards getResources.
	 */
	private void openSystemDetectErrorDialog(){
		if(!ActiveSession.IsActiveSession()){
			if(ActiveSession.IsDongleConnected()){
				if(isAdded()){
					OpenErrorDialog(getResources().getString(R.string.dlg_no_connection_to_the_vehicle_title), getResources().getString(R.string.dlg_no_connection_to_the_vehicle_text));
				}
			}
		}
		
	}
	
	/**
	 * The first call builds the dialog with this title; later calls reuse it and only replace the
	 * message, keeping the first title. Work is posted to the UI thread.
	 */
	public void OpenErrorDialog(String title, String errorText){
		final String message = errorText;
		
		if(getActivity()!=null && isAdded()){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mErrorConnectDlg==null){
						mErrorConnectDlg = new Dialog(getActivity(), R.style.CustomDialogNoTitle);
						mErrorConnectDlg.setContentView(R.layout.dialog_searching_error);
						mErrorConnectDlg.setCancelable(false);
						TextView tvDialogText = (TextView) mErrorConnectDlg.findViewById(R.id.dialog_text);
						tvDialogText.setText(message);
						
						if(title!=null && !title.isEmpty()){
							TextView tvDialogTitle = (TextView) mErrorConnectDlg.findViewById(R.id.dialog_title);
							tvDialogTitle.setText(title);
						}
						
						
						Button dlgConnectButton = (Button) mErrorConnectDlg.findViewById(R.id.btn_connect);
						dlgConnectButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Retry depends on the dongle: when connected, vehicle
								// initialization restarts under the 60 s timeout; otherwise
								// scanning restarts under the 15 s adapter timeout.
								if(ActiveSession.IsDongleConnected()){
									// initCallbackScanResult restarts unregistered-adapter
									// collection only if the list is null and no adapters are
									// registered.
									initCallbackScanResult();
									if(ActiveSession.getInstance().getDongleType().equals("J1850")){
										UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connected), 
												getResources().getString(R.string.dlg_search_adapter_t_detecting_systems_of_vehicle_j1850));
									}else{
										UpdateFirstConnectDialog(getResources().getString(R.string.dlg_title_connected), 
												getResources().getString(R.string.dlg_search_adapter_t_detecting_systems_of_vehicle));	
									}
									MotoControl.getInstance().startMotoInitialize();
									startTimeoutSystemDetection();
									mErrorConnectDlg.dismiss();
								}else{
									initCallbackScanResult();
									ActiveSession.getInstance().StartScanControl();
									startTimeoutAdapterDiscover();
									mErrorConnectDlg.dismiss();
								}
								
							}
						});
						
						
						Button dlgCloseButton = (Button) mErrorConnectDlg.findViewById(R.id.btn_cancel);
						dlgCloseButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								stopTimeoutSystemDetection();
								// Closing disconnects a connected dongle and also closes the
								// search dialog.
								DisconnectDongle();
								mErrorConnectDlg.dismiss();
								CloseFirstConnectDialog();
							}
						});
					}else{
						// Reused dialog: only the message changes, so the title from the first
						// build stays.
						TextView tvDialogText = (TextView) mErrorConnectDlg.findViewById(R.id.dialog_text);
						tvDialogText.setText(message);
					}

					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(mErrorConnectDlg.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					mErrorConnectDlg.show();
					mErrorConnectDlg.getWindow().setAttributes(lp);
				}
			});
		}

	}
	
	/**
	 * Runs on the UI thread; a null discover keeps the current message. Hiding the found section
	 * and connect button means an old offer cannot be tapped once connecting or detection starts.
	 */
	public void UpdateFirstConnectDialog(String textTitle, String textDiscover){
		final String title = textTitle;
		final String discover = textDiscover;
		if(getActivity()!=null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mFirstConnectDlg!=null){
						mFirstConnectDlg.setTitle(title);
						if(discover!=null){
							TextView dlgTextDiscover = (TextView) mFirstConnectDlg.findViewById(R.id.dialog_text);
							dlgTextDiscover.setText(discover);
						}
						mFoundLayoutFirstConnectDlg.setVisibility(LinearLayout.GONE);
						mConnectButtonFirstConnectDlg.setVisibility(Button.GONE);
					}
				}
			});

		}
	}
	
	/**
	 * Touches views directly, without runOnUiThread, so it has to be called on the UI thread.
	 */
	public void UpdateTextFoundFirstConnectDialog(String textFound, String textNearestAdapter){
		
		if(mFirstConnectDlg!=null){
			TextView dlgTextFound = (TextView) mFirstConnectDlg.findViewById(R.id.dialog_text_found);
			dlgTextFound.setText(textFound);
			TextView dlgTextNearestAdapter = (TextView) mFirstConnectDlg.findViewById(R.id.dialog_text_nearest_adapter);
			dlgTextNearestAdapter.setText(textNearestAdapter);
		
			mFoundLayoutFirstConnectDlg.setVisibility(LinearLayout.VISIBLE);
			mConnectButtonFirstConnectDlg.setVisibility(Button.VISIBLE);
		}
	}
	
	/**
	 * Nulling the field lets StartFirstConnectDialog build a fresh dialog next time.
	 */
	public void CloseFirstConnectDialog(){
		if(mFirstConnectDlg!=null){
			mFirstConnectDlg.dismiss();
			mFirstConnectDlg = null;
		}
	}
	
	/**
	 * With an active session the search dialog closes and the list is dropped. Otherwise, with
	 * Bluetooth on, the first call starts the search; with Bluetooth off or no connector, scanning
	 * stops.
	 */
	private void setVisibility(){
		Log.d(TAG, "setVisibility");
		if(isAdded() && this.getListView()!=null){
			if(ActiveSession.IsActiveSession()){
				CloseFirstConnectDialog();
				deviceAvailableList = null;
			}else{
				DeviceConnector deviceConnector = UartDriver.getInstanceDeviceConnector();
				if(deviceConnector!=null && deviceConnector.IsEnabledBT()){
					if(isFirstStart){
						isFirstStart = false;
						initCallbackScanResult();

						PreferencesManager preferencesManager = PreferencesManager.getInstance();
						int amountRegAdapters = preferencesManager.GetAmountDevices();
						// Registered adapters get the 15 s discovery timeout; the unregistered
						// search relies on the first-start delay, whose OnTimeout handles an empty
						// result.
						if(amountRegAdapters>0){
							StartFirstConnectDialog(getResources().getString(R.string.dlg_search_adapter_t_searching_registered_adapters));
							startTimeoutAdapterDiscover();
						}else{
							StartFirstConnectDialog(getResources().getString(R.string.dlg_search_adapter_t_searching_available_adapters));
						}
					}
				}else{
					stopScanning();
				}
		
			}
		}
    }
    
	/**
	 * Disabled rows are ignored; each of the six listed positions opens DiagnosticActivity with
	 * the position in "KEY_MENU_POSITION", other positions do nothing.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "Click"+position);
		// Reads the enabled state cached by getView at the row's last draw.
		if(mAdapter.isEnabledItem(position)){
	
			switch(position){
				case DiagnosticActivity.MENU_FAULTCODESEARCH:
				case DiagnosticActivity.MENU_CLEARFAULTCODES:
				case DiagnosticActivity.MENU_VIEWLIVEDATAPARAMETERS:
				case DiagnosticActivity.MENU_VIEWECUINFORMATION:
				case DiagnosticActivity.MENU_BROWSEBYSYSTEM:
				case DiagnosticActivity.MENU_SAVEDREPORTS:
					final Intent i = new Intent(getActivity(), DiagnosticActivity.class);
					i.putExtra("KEY_MENU_POSITION", position);
					startActivity(i);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Does nothing until the first-start delay has passed and the list exists. One adapter is
	 * connected at once; several show the count, e.g. 3 gives "3 " plus the counter text, and the
	 * strongest one as "name (rssi)" over its address; zero does nothing.
	 */
	private void updateSearchingAvailableDongles() {
		if ((deviceAvailableList != null) && isFirstStartTimeout) {
			int foundDongles = deviceAvailableList.size();
			if(foundDongles==1){
				BTDevice deviceBestRssi = deviceAvailableList.get(0);
				ConnectDongle(deviceBestRssi);
			}else if(foundDongles>1){
				String textFound = foundDongles+" "+getResources().getString(R.string.counter_adapters_found);
				String address;
				String name;
				int rssi;
				BTDevice deviceBestRssi = new Dongle().getDongleWithBestRssi(deviceAvailableList);
				String textNearestAdapter = "";
				if(deviceBestRssi!=null){
					address = deviceBestRssi.getDevice().getAddress();
					name = deviceBestRssi.getDevice().getName();
					rssi = deviceBestRssi.getRssi();
					textNearestAdapter = name+" ("+rssi+")\n"+address;
				}
				UpdateTextFoundFirstConnectDialog(textFound, textNearestAdapter);
			}
				
		}
	}
	
	/**
	 * Only with no registered adapters and a null list does this create the list and start the
	 * scan listener, first-start timeout listener, scan control and countdown; a non-null list
	 * makes repeat calls no-ops. With registered adapters it stops the countdown and drops the
	 * list.
	 */
	private void initCallbackScanResult(){
		PreferencesManager preferencesManager = PreferencesManager.getInstance();
		int amountRegAdapters = preferencesManager.GetAmountDevices();
		if(amountRegAdapters==0){
			if((UartDriver.getInstanceDeviceConnector()!=null) && (deviceAvailableList == null)){
				deviceAvailableList = new ArrayList<BTDevice>();
				// Устанавливаем слушатель получения результатов о сканировании
				UartDriver.getInstanceDeviceConnector().setOnScanResultListener(new DeviceConnector.OnScanResultListener() {
					@Override
					public void onScanResult(BluetoothDevice dev, int rssi) {
						Log.d(TAG, "onScanResult");
						OutScanResult(dev, rssi);
					}
				});
	
		
				//			Запускаем отсчет времени первого после старта сканирования для получения результатов сканирования
				
				ActiveSession.getInstance().setOnTimeoutScanningFirstStartListener(new ActiveSession.OnTimeoutScanningFirstStartListener() {
					@Override
					public void OnTimeout() {
						Log.d(TAG, "Finish first start delay");
						isFirstStartTimeout = true;
						updateSearchingAvailableDongles();
						// If the first delay ends with no adapters, the discovery timeout runs at
						// once and may show the search error.
						if(deviceAvailableList!=null && deviceAvailableList.isEmpty()) runnableTimeoutAdapterDiscover.run();
					}
				});
	
				ActiveSession.getInstance().StartScanControl();
				StartScanTimer();
			}
		}else{
			// Если есть зарегистрированные адаптеры
			if(mScanTimer!=null){
				mScanTimer.cancel();
				mScanTimer = null;
			}
			deviceAvailableList = null;
		}
	}

	/**
	 * Wraps the scan result with its RSSI in a BTDevice before adding it.
	 */
	private void OutScanResult(BluetoothDevice device, int rssi) {	
		Log.d(TAG, "OutScanResult");
		BTDevice dev = new BTDevice(device, rssi);
		String address = dev.getDevice().getAddress();
		String name = dev.getDevice().getName();
		Log.d(TAG, "Device addr="+address+", name="+name);
		addDevice(dev, rssi);
	}
	
	/**
	 * Matches devices by address: a known one gets its scan counter restored and RSSI refreshed, a
	 * new one is appended and re-runs the connect-or-offer decision.
	 */
	private void addDevice(BTDevice dev, int rssi) {
		boolean deviceFound = false;
		
		// Locks the fragment, as the scan timer task does, so the two never touch
		// deviceAvailableList at the same time.
		synchronized (this){
			for (BTDevice listDev : deviceAvailableList) {
				if (listDev.getDevice().getAddress().equals(dev.getDevice().getAddress())) {
					deviceFound = true;
					listDev.restoreScanCounter();
					if (listDev.getRssi() != rssi) {
						listDev.updateRssi(rssi);
					}
					break;
				}
			}

			if (!deviceFound) {
				deviceAvailableList.add(dev);
				
				// This can reach ConnectDongle and stopScanning, which locks the same monitor
				// again; Java monitors are reentrant, so it does not block.
				updateSearchingAvailableDongles();
				
			}
		}
	}
	
	/**
	 * Does nothing if a countdown already runs. Ticks start at once and repeat every 1000 ms on
	 * the Timer thread; the handler is bound to the calling thread's looper.
	 */
	public void StartScanTimer(){
		if(mScanTimer==null){
	 		mScanTimer = new Timer();
		 	final Handler uiHandler = new Handler();
		    
	 		mScanTimer.schedule(new TimerTask() {
		 		// Lives in the TimerTask and is shared between the timer thread, which sets it,
		 		// and the posted runnable, which clears it.
		 		boolean refreshAvailableDeviceList = false;
		
		 		@Override
		 		public void run() {
		 			Log.d(TAG, "scanTimer");
		 			// countdown lost devices;
		 			synchronized (DiagnosticFragment.this) {
		 				// stopScanning may have cleared the list after this run was due; cancel()
		 				// does not stop a run already in progress.
		 				Iterator<BTDevice> iterator = (deviceAvailableList != null) ? deviceAvailableList.iterator() : Collections.<BTDevice>emptyIterator();
		 				while (iterator.hasNext()) {
		 					BTDevice device = iterator.next();
		 					// A device drops out when decrementScanCounter returns false, that
		 					// is, when addDevice has not seen it for the counter's run.
		 					if (device.decrementScanCounter() == false) {
		 						iterator.remove();
		 						refreshAvailableDeviceList = true;
		 					}
		 				}
		 			}
		
		 			// refresh UI if necessary
		 			uiHandler.post(new Runnable() {
		 				@Override
		 				public void run() {
		 					Log.d(TAG, "scanTimerUI");
		 					// Re-decides only when a device dropped out; e.g. if two adapters fall
		 					// to one, updateSearchingAvailableDongles connects the one left.
		 					if (refreshAvailableDeviceList) {
		 						refreshAvailableDeviceList = false;
		 						updateSearchingAvailableDongles();
		 					}
		 				}
		 			});
		 		}
		    }, 0, 1000);

		}

	}
	
	/**
	 * mIsEnabled holds each row's enabled state from its last getView; rows not yet drawn read
	 * false.
	 */
	private class ItemAdapter extends ArrayAdapter<String> {
		private String[] mItems;
		private boolean[] mIsEnabled;
		private LayoutInflater mInflater;
		
		private ItemAdapter(Context context, String[] items) {
			super(context, R.layout.diagnostic_simple_menu_item_adapter, items);
			mItems = items;
			mIsEnabled = new boolean[items.length]; 
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View rowView = convertView;
			
			if (rowView == null){
				rowView = mInflater.inflate(R.layout.diagnostic_simple_menu_item_adapter, parent, false);	
			}
			
			TextView textView = (TextView) rowView.findViewById(R.id.item_name);
			textView.setText(mItems[position]);
			
			// The last row depends only on stored reports; every other row is enabled only in an
			// active session. E.g. with seven items and no session, rows 0 to 5 are disabled and
			// row 6 follows IsStoredReports.
			boolean enabled = true;
			if(!ActiveSession.IsActiveSession()){
				if(mItems.length>0 && position!=mItems.length-1){
					enabled = false;
				}
			}
			if(mItems.length>0 && position==mItems.length-1){
				if(!Reports.getInstance().IsStoredReports()){
					enabled = false;
				}
			}
			textView.setEnabled(enabled);
			// Cached so onListItemClick can check the state without redrawing the row.
			mIsEnabled[position] = enabled;
			
			return rowView;
		}
		
		private boolean isEnabledItem(int item){
			return mIsEnabled[item];
		}
		
	}

}
