/*
 * Lists stored fault reports and opens one as a fault page. onActivityCreated loads the reports
 * into the list, and a click collects that report's faults into a SystemItemFaults. The report and
 * its system are then handed to a FaultsReportFragment through the arguments Bundle. The clear
 * button deletes all reports and leaves the screen, and onResume closes the activity whenever no
 * reports remain stored.
 */
package tools.powersports.motorscan.fragment;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ErrorItem;
import tools.powersports.motorscan.adapter.ReportsItemAdapter;
import tools.powersports.motorscan.adapter.SystemItemFaults;
import tools.powersports.motorscan.helper.Item;
import tools.powersports.motorscan.helper.Reports;

public class SavedReportsFragment extends ListFragment {
    private static final String TAG = SavedReportsFragment.class.getSimpleName();

    public static final String REPORT_ITEM = "REPORT_ITEM";
    /**
     * The stored key string differs from the constant's name, so readers must use the constant
     * rather than a literal.
     */
    public static final String SYSTEM_ITEM = "SYSTEM_ITEM_FAULTS";

    private List<Item> mReportsList = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        mReportsList = Reports.getInstance().GetReportsList();
        // A null list leaves the fragment without an adapter, and the clear button's clear call
        // then runs on the empty list assigned at the field.
        if(mReportsList != null) {
            ReportsItemAdapter listAdapter = new ReportsItemAdapter(this.getActivity(), mReportsList);
            setListAdapter(listAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state){
        //Here we inflate the fragment from our saved_reports_fragment .xml
        View view = inflater.inflate(R.layout.saved_reports_fragment, container, false);

        Button clearReportsBtn = (Button) view.findViewById(R.id.clear_reports_button);
        clearReportsBtn.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v){
               // After deleting, the screen pops back if there is a back-stack entry and otherwise
               // finishes the activity, since an empty report screen has nothing to show.
               Reports.getInstance().CleanReportsList();
               mReportsList.clear();
               Toast.makeText(getActivity(), R.string.deleted_all_fault_reports, Toast.LENGTH_LONG).show();
               if(getFragmentManager().getBackStackEntryCount() > 0)
                   getFragmentManager().popBackStack();
               else
                   getActivity().finish();
           }
        });
        clearReportsBtn.setEnabled(true);
        return view;
    }

    @Override
    public void onResume() {
        // This runs on every resume, including a return from the fault page, so the activity
        // closes once no reports are stored.
        if (!Reports.getInstance().IsStoredReports()) {
            getActivity().finish();
        }
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "Click" + position);

        Item report = (Item) l.getItemAtPosition(position);
        // Report faults are looked up by the report's name, and each FaultReport's fault becomes
        // one row of the page in stored order.
        Reports.FaultReport[] faults = Reports.getInstance().GetFaultReport(report.name);
        SystemItemFaults system = new SystemItemFaults(report.system, report.systemName);
        List<ErrorItem> page = new ArrayList<>();
        for (Reports.FaultReport item : faults) {
            page.add(item.fault);
        }
        system.setErrorList(page);
        ListFragment nextFragment = new FaultsReportFragment();
        this.updateScreen(report, system, nextFragment);
    }

    //Stores the item so it can be used by another screen
    private void updateScreen(Item report, SystemItemFaults system, ListFragment next) {
        // This fragment's own arguments Bundle is reused, so it must have been created with
        // arguments. The next fragment gets the same Bundle object with the two items added.
        Bundle bundle = this.getArguments();
        bundle.putSerializable(SYSTEM_ITEM, system);
        bundle.putSerializable(REPORT_ITEM, report);
        next.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentCont, next);
        // Adding to the back stack lets Back return to this list and lets the clear button's
        // popBackStack check find an entry.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
