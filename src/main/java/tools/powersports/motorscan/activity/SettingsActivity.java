/*
 * Chooses which settings fragment to host from the integer extra under
 * SettingsFragment.MENU_POSITION and places it in the fragmentCont container of the
 * activity_diagnostic layout. The up arrow on the toolbar acts as the back button.
 */
package tools.powersports.motorscan.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.fragment.ConnectionManagerFragment;
import tools.powersports.motorscan.fragment.MotorcyclesFragment;
import tools.powersports.motorscan.fragment.SettingsFragment;

/**
 * Hosts the settings screen chosen by SettingsFragment.MENU_POSITION; the fragments set the title.
 */
public class SettingsActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = null;
            // A missing extra reads as -1, which, like any other unknown value, falls to default
            // and leaves the container empty.
            switch (getIntent().getIntExtra(SettingsFragment.MENU_POSITION, -1)) {
                case SettingsFragment.MENU_POSITION_CONNECTION_MANAGER:
                    fragment = new ConnectionManagerFragment();
                    break;
                case SettingsFragment.MENU_POSITION_VEHICLES:
                    fragment = new MotorcyclesFragment();
                    break;
                default:
            }
            if (fragment != null) {
                getFragmentManager().beginTransaction()
                        .add(R.id.fragmentCont, fragment)
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back and returns to whichever screen opened this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
