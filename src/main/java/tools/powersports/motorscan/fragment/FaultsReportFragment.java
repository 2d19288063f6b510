/*
 * Shows a stored fault report: the system passed under SYSTEM_ITEM and its error list, with
 * buttons that delete the report file or share its contents as text. Nothing is shown unless both
 * REPORT_ITEM and SYSTEM_ITEM are in the arguments, and the buttons are wired only when the report
 * has a file name.
 */
package tools.powersports.motorscan.fragment;

import android.app.ListFragment;
import android.os.Bundle;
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
import tools.powersports.motorscan.helper.Item;
import tools.powersports.motorscan.helper.Reports;
import tools.powersports.motorscan.helper.Utils;

public class FaultsReportFragment extends ListFragment {
	private static final String TAG = FaultsReportFragment.class.getSimpleName();

	/**
	 * The share listener reads this field when clicked, by which time it holds the system's error
	 * list assigned below rather than this empty list.
	 */
	private List<ErrorItem> mErrorList = new ArrayList<ErrorItem>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle bundle = this.getArguments();
		Item reportItem = (Item)bundle.getSerializable("REPORT_ITEM");
		SystemItemFaults mSystem = (SystemItemFaults) bundle.getSerializable(FaultsGlobalDashboardFragment.SYSTEM_ITEM);
		
		if ((reportItem != null) && (mSystem != null)) {
			String nameFile = reportItem.name;
			long repTime = reportItem.timeInMillis;
			String vin = reportItem.vin;
			String systemName = reportItem.systemName;
			
			if (nameFile != null) {			    
			    // The view from onCreateView already exists when onActivityCreated runs, so
			    // getView is used directly.
			    final Button deleteReportBtn = (Button) getView().findViewById(R.id.delete_report_button);
			    deleteReportBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Reports r = Reports.getInstance();
						if (r.DeleteReport(nameFile)) {
							deleteReportBtn.setEnabled(false);
							Toast.makeText(getActivity(), R.string.deleted_fault_report, Toast.LENGTH_LONG)
								.show();
							// Once no stored report is left the activity finishes; otherwise the
							// previous screen returns from the back stack.
							if (!Reports.getInstance().IsStoredReports()) {
								getActivity().finish();
							} else if (getFragmentManager().getBackStackEntryCount() > 0) {
								getFragmentManager().popBackStack();
							}
						}
					}
				});
			    
			    deleteReportBtn.setEnabled(true);
			    
			    // share report
				Button shareReportBtn = (Button) getView().findViewById(R.id.share_report_button);
			    shareReportBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The report text is built from the time, the system name and the errors;
						// the time, VIN and system name also go to shareReport alongside that
						// text.
						Utils.shareReport(getActivity().getBaseContext(), repTime, vin, systemName, 
								Utils.convertFaultReportToText(getActivity().getBaseContext(), repTime, systemName, mErrorList));
						
					}
				});
			    
			    shareReportBtn.setEnabled(true);
			}
			
			TextView header = (TextView) getView().findViewById(R.id.system_name);
			header.setText(mSystem.getText());
			// Assigned after the listeners are set, which is fine because they only read the field
			// on click.
			mErrorList = mSystem.getErrorList();

			ErrorItemAdapter mErrorItemAdapter = new ErrorItemAdapter(getActivity(), mErrorList);
			setListAdapter(mErrorItemAdapter);
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fault_report_fragment, container, false);
	}
}
