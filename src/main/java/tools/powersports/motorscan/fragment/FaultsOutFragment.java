/*
 * Lists the faults of the single system passed under SYSTEM_ITEM and lets the user clear that
 * system's faults or save them as a report for the current VIN. Clearing empties the system's
 * error list and sets IS_SYSTEM_FAULTS_ERASED in the arguments Bundle it shares with
 * FaultsGlobalDashboardFragment. After a delay it pops back, so the dashboard rebuilds itself in
 * onResume.
 */
package tools.powersports.motorscan.fragment;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ErrorItem;
import tools.powersports.motorscan.adapter.ErrorItemAdapter;
import tools.powersports.motorscan.adapter.SystemItemFaults;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.FaultsClearHelper;
import tools.powersports.motorscan.helper.Reports;

public class FaultsOutFragment extends ListFragment {
	private static final String TAG = FaultsOutFragment.class.getSimpleName();
	private ErrorItemAdapter mErrorItemAdapter = null;
	/**
	 * Starts empty and is replaced by the system's error list; the save button stores whatever
	 * list this holds.
	 */
	private List<ErrorItem> mErrorList = new ArrayList<ErrorItem>();
	private SystemItemFaults mSystem = null;
	private FaultsClearHelper mFaultsClearHelper;
	private Button mClearButton;
	private Button mSaveReportBtn;
	
	private String mVIN;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = this.getArguments();
		mSystem = (SystemItemFaults) bundle.getSerializable(FaultsGlobalDashboardFragment.SYSTEM_ITEM);
		// The header and adapter are set only when a view exists; otherwise mErrorItemAdapter
		// stays null.
		if(getView() != null){
			TextView header = (TextView) getView().findViewById(R.id.system_name);
			header.setText(mSystem.getText());
			mErrorList = mSystem.getErrorList();
			mErrorItemAdapter = new ErrorItemAdapter(getActivity(), mErrorList);
			
			setListAdapter(this.mErrorItemAdapter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faults_fragment, container, false);
		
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
				
				// The clear dialog gets a one-element array holding only this system.
				SystemItemFaults[] systems = new SystemItemFaults[]{mSystem};
				if(getView() != null){
					mFaultsClearHelper = new FaultsClearHelper(getView().getContext(), operationComplete);
					mFaultsClearHelper.openClearFaultsDialog(systems);
				}
			}
			
		});
		
		mSaveReportBtn = (Button)view.findViewById(R.id.save_report_button);
		
		// The VIN is read once, when the view is created; without one the save button stays
		// disabled.
		mVIN = ActiveSession.GetMotoVIN();
		
		if (mVIN != null) {	
			
			mSaveReportBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Reports rr = Reports.getInstance();
					boolean result = rr.SaveFaultsReport(mVIN, mSystem.getId(), mSystem.getText(), mErrorList);
					if (result) {
						// Disabled after a successful save so the same report is not stored twice
						// from this screen; on failure only an error is logged and the button
						// stays usable.
						mSaveReportBtn.setEnabled(false);
						Toast.makeText(getActivity(), R.string.stored_fault_report, Toast.LENGTH_LONG)
							.show();
					} else {
						Log.e(TAG, "SaveFaultsReport ERROR");
					}
				}
				
			});
			mSaveReportBtn.setEnabled(true);
		} else {
			mSaveReportBtn.setEnabled(false);
		}
		
		return view;
	}
	
	private void operationComplete() {
		// The list is emptied and the adapter notified first, so the screen shows no faults during
		// the delay before popping back.
		mSystem.clearErrorList();
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mErrorItemAdapter.notifyDataSetChanged();
				}
			});
		}
		
		// Written into the same Bundle the dashboard uses as its arguments, which it checks in
		// onResume.
		getArguments().putBoolean(FaultsGlobalDashboardFragment.IS_SYSTEM_FAULTS_ERASED, true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = getFragmentManager();
				// Pops only while a fragment manager is still reachable and a back stack entry
				// exists; otherwise this screen stays.
				if(fm!=null &&getFragmentManager().getBackStackEntryCount()>0){
					getFragmentManager().popBackStack();
				}
			}
		}, FaultsGlobalDashboardFragment.TIMEOUT_REFRESH_AFTER_CLEARING);
		
	}
	
	@Override
	public void onDestroy() {
		if(mFaultsClearHelper != null){
			mFaultsClearHelper.onDestroy();
		}
		
		super.onDestroy();
	}
}
