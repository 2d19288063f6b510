/*
 * Hosts a single diagnostic screen, chosen by the menu position passed in the launching intent. On
 * first creation it builds the matching list fragment and gives it either a MENU_ITEM ordinal or,
 * for the fault dashboard, the whole intent extras, then adds it to the container. The screen
 * title is kept in a static field and applied in onResume, which also installs a handler that
 * restarts scanning and closes the activity when the dongle disconnects. The shared no-answer
 * dialog from MotoControl is shown on start if it is hidden and dismissed on destroy.
 */
package tools.powersports.motorscan.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.fragment.BrowseBySystemsFragment;
import tools.powersports.motorscan.fragment.ClearFaultCodesFragment;
import tools.powersports.motorscan.fragment.ECUGlobalFragment;
import tools.powersports.motorscan.fragment.FaultCodeSearchFragment;
import tools.powersports.motorscan.fragment.FaultsGlobalDashboardFragment;
import tools.powersports.motorscan.fragment.LiveDataParametersFragment;
import tools.powersports.motorscan.fragment.SavedReportsFragment;
import tools.powersports.motorscan.helper.ActiveSession;

public class DiagnosticActivity extends CommonActivity {
    /**
     * Static, so it holds whatever title the most recently created instance picked, even across
     * recreation; onResume applies it.
     */
    private static String mTitle;
    public static final String KEY_MENU_POSITION        = "KEY_MENU_POSITION";

    /**
     * Values expected under KEY_MENU_POSITION in the intent extras; each selects one fragment in
     * onCreate.
     */
    public static final int MENU_FAULTCODESEARCH        = 0;
    public static final int MENU_CLEARFAULTCODES        = 1;
    public static final int MENU_VIEWLIVEDATAPARAMETERS = 2;
    public static final int MENU_VIEWECUINFORMATION     = 3;
    public static final int MENU_BROWSEBYSYSTEM         = 4;
    public static final int MENU_SAVEDREPORTS           = 5;
    public static final int MENU_FAULTCODEDASHBOARD     = 6;

    public static final String TAG_FRAGMENT_FAULTCODEDASHBOARD = "FAULTCODEDASHBOARD";

    public final static String MENU_ITEM = "MENU_ITEM";

    /**
     * Fragments receive an ordinal of this enum under MENU_ITEM, so reordering the constants
     * changes the values they read. There is no constant for the dashboard, which reuses
     * FaultCodeSearch.
     */
    public enum MENU_ITEMS {
        FaultCodeSearch,
        ClearFaultCodes,
        ViewLiveDataParameters,
        ViewECUInformation,
        BrowseBySystem,
        SavedReports};

    private static final String TAG = DiagnosticActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would stack a second copy.
        if ((findViewById(R.id.fragmentCont) != null) && savedInstanceState == null) {
            ListFragment nextFragment = null;
            String tagFragment = "";
            MENU_ITEMS menuItem = null;
            Bundle b = getIntent().getExtras();
            // If the key is absent, getInt returns 0, which opens fault code search.
            int position = b.getInt(KEY_MENU_POSITION);

            switch (position) {
                case MENU_FAULTCODESEARCH:
                    nextFragment = new FaultCodeSearchFragment();
                    menuItem = MENU_ITEMS.FaultCodeSearch;
                    mTitle = getResources().getString(R.string.title_fault_code_search_screen);
                    break;
                case MENU_CLEARFAULTCODES:
                    nextFragment = new ClearFaultCodesFragment();
                    menuItem = MENU_ITEMS.ClearFaultCodes;
                    mTitle = getResources().getString(R.string.title_clear_fault_codes_screen);
                    break;
                case MENU_VIEWLIVEDATAPARAMETERS:
                    nextFragment = new LiveDataParametersFragment();
                    menuItem = MENU_ITEMS.ViewLiveDataParameters;
                    mTitle = getResources().getString(R.string.title_view_live_data_parameters_screen);
                    break;
                case MENU_VIEWECUINFORMATION:
                    nextFragment = new ECUGlobalFragment();
                    menuItem = MENU_ITEMS.ViewECUInformation;
                    mTitle = getResources().getString(R.string.title_view_ecu_information);
                    break;
                case MENU_BROWSEBYSYSTEM:
                    nextFragment = new BrowseBySystemsFragment();
                    menuItem = MENU_ITEMS.BrowseBySystem;
                    mTitle = getResources().getString(R.string.title_browse_by_system_screen);
                    break;
                case MENU_SAVEDREPORTS:
                    nextFragment = new SavedReportsFragment();
                    menuItem = MENU_ITEMS.SavedReports;
                    mTitle = getResources().getString(R.string.title_activity_saved_reports);
                    break;
                // The dashboard shares the fault-search title and enum value, but it is added with
                // a tag so onBackPressed can find it.
                case MENU_FAULTCODEDASHBOARD:
                    nextFragment = new FaultsGlobalDashboardFragment();
                    menuItem = MENU_ITEMS.FaultCodeSearch;
                    tagFragment = TAG_FRAGMENT_FAULTCODEDASHBOARD;
                    mTitle = getResources().getString(R.string.title_fault_code_search_screen);
                    break;
                // An unknown position clears the title and adds no fragment, leaving the container
                // empty.
                default:
                    mTitle = null;
            }
            if (nextFragment != null && menuItem != null) {

                Bundle bundle;

                // The dashboard gets the intent extras unchanged, so it can read values beyond the
                // menu position. The other screens get only the ordinal; for example
                // MENU_BROWSEBYSYSTEM gives MENU_ITEM = 4.
                if (position == MENU_FAULTCODEDASHBOARD) {
                    bundle = b;
                } else {
                    bundle = new Bundle();
                    bundle.putInt(MENU_ITEM, menuItem.ordinal());
                }

                nextFragment.setArguments(bundle);

                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .add(R.id.fragmentCont, nextFragment, tagFragment)
                        .commit();
            }
        }

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        ActionBar bar = getSupportActionBar();
        if (bar != null && mTitle != null) {
            // The title is wrapped in an HTML font tag to force white text in the action bar.
            bar.setTitle(Html.fromHtml("<font color='#ffffff'>" + mTitle + "</font>"));
        }

        // The listener is set again on each resume so the session calls back into the activity now
        // in front. On disconnect it restarts scanning with false and finishes this screen.
        if(ActiveSession.getInstance() != null) {
            ActiveSession.getInstance().setOnDisconnectedDongleListener(
                    new ActiveSession.OnDisconnectedDongleListener() {
                        @Override
                        public void OnDisconnectedDongle() {
                            Log.d(TAG, "Disconnected");

                            ActiveSession.getInstance().StartScan(false);

                            finish();
                        }
                    });
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Removes the tagged dashboard fragment only while it is visible, then lets the default
        // back handling run as well.
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_FAULTCODEDASHBOARD);
        if (fragment != null && fragment.isVisible()) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-shows a no-answer dialog that MotoControl left hidden when this screen starts. Since
        // onStart is already on the UI thread, runOnUiThread runs the block at once.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if(MotoControl.mNoAnswerDialog != null
                        && MotoControl.mNoAnswerDialog.isShowing() == false)
                    MotoControl.mNoAnswerDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismisses the shared dialog so it is not left showing over a destroyed screen; a later
        // onStart shows it again while MotoControl still holds it.
        if(MotoControl.mNoAnswerDialog != null && MotoControl.mNoAnswerDialog.isShowing())
            MotoControl.mNoAnswerDialog.dismiss();
    }

}
