/*
 * Shows a list of vehicle systems with their fault counts. During an active diagnostic session it
 * fills that list either from a system array passed in the arguments, or by building the systems
 * and starting a FaultsReader that reads them. Reader callbacks refresh the adapter, and when
 * reading finishes they stop the refresh animation and enable the clear button, which stays
 * disabled while reading. A refresh, or a returned erase flag, rebuilds the fragment by detaching
 * and reattaching it, which reruns onCreateView and then onActivityCreated. The arguments Bundle
 * is handed on to FaultsOutFragment, so flags that fragment writes into it are seen here in
 * onResume.
 */
package tools.powersports.motorscan.fragment;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.SystemItemFaults;
import tools.powersports.motorscan.adapter.SystemItemNumberFaultsAdapter;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.Faults;
import tools.powersports.motorscan.helper.FaultsClearHelper;
import tools.powersports.motorscan.helper.FaultsReader;

public class FaultsGlobalDashboardFragment extends ListFragment {
	private static final String TAG = FaultsGlobalDashboardFragment.class.getSimpleName();
	/**
	 * The systems shown in the list; the adapter and the reader are given this same array, and
	 * onResume compares its length with the reader's progress.
	 */
	private SystemItemFaults[] SystemItems;
	private tools.powersports.motorscan.adapter.SystemItemNumberFaultsAdapter mErrorItemAdapter = null;
	
	FaultsReader mFaultsReader;
	Faults mFaultsHelper;
	private FaultsClearHelper mFaultsClearHelper;
	private ImageView mRefreshButton;
	private Button mClearButton;
	/**
	 * Set only when this fragment starts a read, so that stopRefreshing knows to stop the reader;
	 * isRefreshing() asks the reader itself instead.
	 */
	boolean isRefreshing;
	public static final String IS_SYSTEM_FAULTS_ERASED = "IS_SYSTEM_FAULTS_ERASED";
	public static final String SYSTEMS = "SYSTEMS";
	public static final String SYSTEM_ITEM = "SYSTEM_ITEM_FAULTS";
	/**
	 * Delay in milliseconds before the screen is left after faults are cleared.
	 */
	public static final int TIMEOUT_REFRESH_AFTER_CLEARING = 1000;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (ActiveSession.IsActiveSession()) {
			mFaultsHelper = new Faults(getActivity());
			Bundle bundle = getArguments();
			SystemItems = null;
			// A SYSTEMS entry is present after returning from FaultsOutFragment, because
			// updateScreen stores the array there. It is shown again without a new read and then
			// removed, so the next rebuild, such as a refresh, reads the systems afresh.
			if(bundle.containsKey(SYSTEMS)){
				try {
					SystemItems = (SystemItemFaults[]) bundle.getSerializable(SYSTEMS);
					bundle.remove(SYSTEMS);
					if (SystemItems != null && SystemItems.length>0) {
						mErrorItemAdapter = new tools.powersports.motorscan.adapter.SystemItemNumberFaultsAdapter(getActivity(), SystemItems);
						setListAdapter(mErrorItemAdapter);
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			} else {
				// With no stored array the systems are built and then read; the reader is created
				// only when at least one system exists.
				SystemItems = mFaultsHelper.CreateSystems();
				if (SystemItems != null && SystemItems.length>0) {
					mErrorItemAdapter = new tools.powersports.motorscan.adapter.SystemItemNumberFaultsAdapter(getActivity(), SystemItems);
					setListAdapter(mErrorItemAdapter);
					mFaultsReader = new FaultsReader(getActivity());
					initFaultsReaderListeners(mFaultsReader);
					isRefreshing = true;
					
					mFaultsReader.startRefreshingFaults(SystemItems, mFaultsHelper);
				}
			}
		}
		// The button cannot be used while the reader runs; the completion listener enables it
		// again.
		if (isRefreshing()) {
			mClearButton.setEnabled(false);
		} else {
			mClearButton.setEnabled(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faults_dashboard_fragment, container, false);
		setHasOptionsMenu(true);
		
		mClearButton = (Button) view.findViewById(R.id.clear_faults_button);
		mClearButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FaultsClearHelper.OnOperationCompleteListener operationComplete = new FaultsClearHelper.OnOperationCompleteListener() {
					
					@Override
					public void OnOperationComplete() {
						operationComplete();
					}
				};
				
				if(getView() != null && getView().getContext() != null){
					mFaultsClearHelper = new FaultsClearHelper(getView().getContext(), operationComplete);
					mFaultsClearHelper.openClearFaultsDialogBySystemItem(null);
				}
			}
			
		});
		
		// Reset on each view creation, so a rebuild has no read to stop until onActivityCreated
		// starts one.
		isRefreshing = false;
		
		return view;
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		
		super.onStart();
	}
	
	@Override
	public void onResume(){
		Log.d(TAG, "onResume");
		Bundle bundle = getArguments();
    	
    	// Rebuilds when FaultsOutFragment has flagged an erase in the shared arguments, or when a
    	// reader exists whose system index differs from the number of systems. For example, a read
    	// of 5 systems stopped by onStop at index 2 gives 2 != 5.
    	if(bundle != null && bundle.containsKey(IS_SYSTEM_FAULTS_ERASED) && bundle.getBoolean(IS_SYSTEM_FAULTS_ERASED) || (mFaultsReader != null && mFaultsReader.getSystemIdx() != SystemItems.length)){
    		// Skipped while reading, so a read in progress is not restarted.
    		if(!isRefreshing()){
				// The erased report is handled by this rebuild, so later resumes don't repeat it.
				if (bundle != null) bundle.putBoolean(IS_SYSTEM_FAULTS_ERASED, false);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
			    ft.detach(this).attach(this).commit();
    		}
		}
		
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		stopRefreshing();
		
		if(mFaultsClearHelper != null){
			mFaultsClearHelper.onDestroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		// Stops the reader whenever the fragment leaves the screen; onResume may then rebuild and
		// read again.
		stopRefreshing();
		super.onStop();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.diagnostic_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem item = menu.findItem(R.id.refresh);
        item.setActionView(R.layout.iv_refresh);
        // The action view takes over the menu item's normal click handling, so its click is routed
        // to onOptionsItemSelected by hand.
        mRefreshButton = (ImageView)item.getActionView().findViewById(R.id.refreshButton);
    	mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(item);
			}
		});
    	// Creating the menu during a read starts the spinning icon; it is cleared on completion,
    	// on stop and when a detail screen opens.
    	if(isRefreshing()){
    		Animation rotation = AnimationUtils.loadAnimation(getView().getContext(), R.anim.rotate_refresh);
            mRefreshButton.startAnimation(rotation);
    	}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh is ignored while reading. Otherwise detach and attach rerun the view and data
		// setup, which builds and reads the systems again when no SYSTEMS entry is stored.
		if (item.getItemId() == R.id.refresh && !isRefreshing()) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
		    ft.detach(this).attach(this).commit();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	    public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "Click" + position);
		SystemItemFaults system = (SystemItemFaults)l.getItemAtPosition(position);
		// While reading, only rows before the reader's system index can open; with index 3, for
		// example, rows 0 to 2 can open. A system with no faults never opens.
		if(!isRefreshing() || position < mFaultsReader.getSystemIdx()){
			if(system.getErrorListSize()>0){
				ListFragment nextFragment = new FaultsOutFragment();
				updateScreen(system, nextFragment);
			}
		}
	}
	
	public boolean isRefreshing(){
		return mFaultsReader != null && mFaultsReader.isRefreshing();
	}
	
	private void initFaultsReaderListeners(FaultsReader faultsReader) {

		faultsReader.setOnDataChangedListener(new FaultsReader.OnDataChangedListener() {
			@Override
			public void OnChanged() {
				// Posted through runOnUiThread so the adapter and buttons are touched on the UI
				// thread, whichever thread the reader calls from.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						mErrorItemAdapter.notifyDataSetChanged();
					}
				});
			}
		});
 		
		faultsReader.setOnDataReceiveCompletedListener(new FaultsReader.OnDataReceiveCompletedListener() {
			@Override
			public void OnCompleted(boolean status) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mRefreshButton != null)
							mRefreshButton.clearAnimation();
						mClearButton.setEnabled(true);
					}
				});
				}
		});
	}

	private void stopRefreshing() {
		if(mRefreshButton != null)
			mRefreshButton.clearAnimation();
		
		if(isRefreshing){
			if (mFaultsReader != null)
				mFaultsReader.stopRefreshing();
			isRefreshing = false;
		}
	}
	
	private void updateScreen(SystemItemFaults system,
			ListFragment nextFragment) {
		if(mRefreshButton != null)
			mRefreshButton.clearAnimation();
		
		// The fragment's own arguments Bundle is reused rather than a new one, so the erase flag
		// that FaultsOutFragment later sets reaches onResume here.
		Bundle newBundle = getArguments();
        
		newBundle.putSerializable(SYSTEM_ITEM, system);
		newBundle.putSerializable(SYSTEMS, SystemItems);
		// Cleared so that returning without an erase does not trigger a rebuild on the flag alone.
		newBundle.putBoolean(IS_SYSTEM_FAULTS_ERASED, false);
        nextFragment.setArguments(newBundle);   
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentCont, nextFragment);
        // The back stack lets back return here, which calls onResume again.
        transaction.addToBackStack(null);

        transaction.commit();
	}
	
	/**
	 * After faults are cleared the read stops. After TIMEOUT_REFRESH_AFTER_CLEARING the previous
	 * screen is shown, or the activity finishes when the back stack is empty.
	 */
	private void operationComplete() {
		stopRefreshing();
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Guards against the fragment having left its activity during the delay.
				if(getFragmentManager()!=null&&getFragmentManager().getBackStackEntryCount()>0){
					getFragmentManager().popBackStack();
				}
				else{
					if(getActivity() != null){
						getActivity().finish();
					}
				}
			}
		}, TIMEOUT_REFRESH_AFTER_CLEARING);
	}
}
