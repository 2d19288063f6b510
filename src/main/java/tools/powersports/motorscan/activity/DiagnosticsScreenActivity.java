/*
 * Main screen with a navigation drawer that swaps full-screen fragments in one container.
 * Diagnostics, settings, dashboard and help are created on first selection and then reused, while
 * the demo entry opens a separate activity. Every switch goes through updateScreen, which replaces
 * whatever the container holds and tags the new fragment so onBackPressed can tell whether
 * diagnostics is showing. Back closes an open drawer first, leaves the activity only from
 * diagnostics, and otherwise returns to diagnostics. Support-library fragments are tracked
 * separately and removed before each platform fragment is shown.
 */
package tools.powersports.motorscan.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.fragment.DiagnosticFragment;
import tools.powersports.motorscan.fragment.HelpFragment;
import tools.powersports.motorscan.fragment.SettingsFragment;
import tools.powersports.motorscan.fragment.dashboard.DashboardFragment;
import tools.powersports.motorscan.helper.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DiagnosticsScreenActivity extends AppCompatActivity {

    private static final String TAG = DiagnosticsScreenActivity.class.getSimpleName();

    /**
     * mCurrentFragment and mCurrentTagFragment record the last fragment handed to updateScreen and
     * its tag. mCurrentFragmentV4 holds a support-library fragment, which RemoveFragmentV4 removes
     * whenever it is set.
     */
    Fragment mCurrentFragment;
    android.support.v4.app.Fragment mCurrentFragmentV4;
    String mCurrentTagFragment;
    /**
     * The diagnostics fragment shared by onCreate, the drawer and back handling, so the same
     * instance is reused.
     */
    Fragment mMainFragment;

    private NavigationView.OnNavigationItemSelectedListener navigationItemListener = new NavigationView.OnNavigationItemSelectedListener() {

        // Cached inside the listener so each screen is built once and reused on later selections;
        // a recreated activity gets a new listener with empty caches.
        Fragment mSettingsFragment, mDashboardFragment, mHelpFragment;
        android.support.v4.app.Fragment mDemoFragment;


        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Handle navigation view item clicks here.
            int id = item.getItemId();

            if (id == R.id.nav_diagnostic) {
                // Each branch first removes any support-library fragment, since updateScreen only
                // replaces platform fragments in the container.
                RemoveFragmentV4();

                if (mMainFragment == null) mMainFragment = new DiagnosticFragment();

                mCurrentTagFragment = "DIAGNOSTIC";
                mCurrentFragment = mMainFragment;
                updateScreen(mCurrentFragment, mCurrentTagFragment);
            } else if (id == R.id.nav_settings) {
                RemoveFragmentV4();

                if (mSettingsFragment == null) mSettingsFragment = new SettingsFragment();

                mCurrentTagFragment = "SETTINGS";
                mCurrentFragment = mSettingsFragment;
                updateScreen(mCurrentFragment, mCurrentTagFragment);
            } else if (id == R.id.nav_dashboard) {
                RemoveFragmentV4();

                if (mDashboardFragment == null) mDashboardFragment = new DashboardFragment();

                mCurrentTagFragment = "DASHBOARD";
                mCurrentFragment = mDashboardFragment;
                updateScreen(mCurrentFragment, mCurrentTagFragment);
            } else if (id == R.id.Help) {
                RemoveFragmentV4();

                if (mHelpFragment == null) mHelpFragment = new HelpFragment();

                mCurrentTagFragment = "HELP";
                mCurrentFragment = mHelpFragment;
                updateScreen(mCurrentFragment, mCurrentTagFragment);
            } else if (id == R.id.nav_demo) {
                // The demo opens in its own activity, so the current fragment and its tag stay as
                // they were.
                startDemoActivity();
            }

            // The drawer closes after any choice, including the demo, and returning true marks the
            // item as handled.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.diagnostics_drawer_layout);
            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics_screen_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.diagnostics_toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.diagnostics_drawer_layout);
        if (drawer != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        LinearLayout feedback_layout = (LinearLayout) findViewById(R.id.send_feedback_layout);
        if (feedback_layout != null) {
            feedback_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.sendFeedback(v.getContext());
                }
            });
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(navigationItemListener);
        }

        // Status bar colouring needs API 21 or later. The system-bar-background flag must be on
        // and the translucent flag off for setStatusBarColor to take effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // clear FLAG_TRANSLUCENT_STATUS flag:
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStatusBar));
        }

        // On recreation the fragment manager restores the last fragment, so diagnostics is added
        // only on first creation; mMainFragment then stays null until the drawer or back handler
        // creates it.
        if (savedInstanceState == null) {
            mMainFragment = new DiagnosticFragment();

            mCurrentTagFragment = "DIAGNOSTIC";
            mCurrentFragment = mMainFragment;
            updateScreen(mCurrentFragment, mCurrentTagFragment);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font configured in the
        // application to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.diagnostics_drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The fragment is looked up by tag, so this also works after recreation. Back leaves
            // the activity only when diagnostics is visible; any other screen returns to
            // diagnostics instead.
            Fragment fragment = getFragmentManager().findFragmentByTag("DIAGNOSTIC");
            if (fragment != null && fragment.isVisible()) {
                super.onBackPressed();
            }
            else
            {
                RemoveFragmentV4();

                mCurrentTagFragment = "DIAGNOSTIC";
                mCurrentFragment = mMainFragment;
                // mMainFragment is null after the activity is recreated, as in the drawer's handler.
                if (mMainFragment == null) mMainFragment = new DiagnosticFragment();
                updateScreen(mMainFragment, mCurrentTagFragment);
            }
        }
    }

    /**
     * Removes the tracked platform fragment and clears both tracking fields; it does nothing when
     * no fragment is tracked.
     */
    private void RemoveFragment()
    {
        if (mCurrentFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(mCurrentFragment);
            transaction.commit();

            mCurrentTagFragment = null;
            mCurrentFragment = null;
        }
    }

    private void RemoveFragmentV4()
    {
        if (mCurrentFragmentV4 != null) {
            android.support.v4.app.FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            transaction.remove(mCurrentFragmentV4);
            transaction.commit();

            mCurrentTagFragment = null;
            mCurrentFragmentV4 = null;
        }
    }

    /**
     * replace drops every fragment currently in the container before adding the new one, so no
     * separate removal is needed. A null fragment results in an empty transaction being committed.
     */
    private void updateScreen(Fragment nextFragment, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (nextFragment != null) {
            transaction.replace(R.id.fragmentCont, nextFragment, tag);
        }
        transaction.commit();
    }

    /**
     * Starts the demo on top of this activity, which stays in the back stack.
     */
    private void startDemoActivity() {
        Intent intent = new Intent(this, DemoActivity.class);
        startActivity(intent);
    }

}
