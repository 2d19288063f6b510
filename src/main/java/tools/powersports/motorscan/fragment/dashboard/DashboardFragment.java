/*
 * Runs the dashboard screen: two animated needles, six value fields, four progress rings and a
 * check-engine icon. On each resume it applies the units preference, sweeps both needles and
 * starts a fault read over the session's systems. When the read completes, the icon is shown if
 * any fault was found. A successful read also creates a CommandsHandler that streams live values
 * into the widgets, while a failed read starts the fault read again. The widget lists are built
 * once in onCreateView, and CommandsHandler indexes them in that order.
 */
package tools.powersports.motorscan.fragment.dashboard;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.ArrayList;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.DiagnosticActivity;
import tools.powersports.motorscan.adapter.SystemItemFaults;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.Faults;
import tools.powersports.motorscan.helper.FaultsReader;
import tools.powersports.motorscan.helper.PreferencesManager;

public class DashboardFragment extends Fragment {

    /**
     * Scale limits for each unit system; setUnits swaps the metric and imperial pairs, and each
     * imperial limit is its metric one converted, for example 239 °C × 1.8 + 32 = 462.2 °F and -16
     * °C gives 3.2 °F.
     */
    static float SPEEDOMETER_KPH_MAX_VALUE = 240;
    static float SPEEDOMETER_MPH_MAX_VALUE = 140;
    static float TACHOMETER_MAX_VALUE = 8000;
    static float TEMP_C_MAX_VALUE = 239;
    static float TEMP_C_MIN_VALUE = -16;
    static float TEMP_F_MAX_VALUE = 462.2F;
    static float TEMP_F_MIN_VALUE = 3.2F;
    static float BATTERY_MAX_VALUE = 25.5F;
    static float PRESSURE_KPA_MAX_VALUE = 104.4F;
    static float PRESSURE_PSI_MAX_VALUE = 15.14194F;

    private static final String TAG = DashboardFragment.class.getSimpleName();

    ImageView mFaultEngine;
    Faults mFaultsHelper;
    FaultsReader mFaultsReader;
    /**
     * Fault systems of the current session; null until a session is active, and passed to
     * DiagnosticActivity when the icon is tapped.
     */
    private SystemItemFaults[] SystemItems;

    /**
     * Created only after a successful fault read, so it is null before then, which is why onPause
     * and onDestroy check it.
     */
    private CommandsHandler commandsHandler;

    ArrayList<DashboardArrow> mArrows;
    ArrayList<DashboardDigits> mDigits;
    ArrayList<DashboardIndicator> mIndicators;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_fragment_grid, container, false);

        // Must run before onResume, which uses all three lists.
        init(view);

        mFaultEngine = (ImageView) view.findViewById(R.id.iv_dashboard_check_engine);
        mFaultEngine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, " click");
                openFaultsGlobalDashboardFragment();
            }
        });

        // The hosting activity must be an AppCompatActivity, or this cast throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.title_activity_dashboard_screen);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(ActiveSession.getInstance() != null) {
            // Set on the session singleton so that a later connection runs the resume flow again.
            ActiveSession.getInstance().setOnConnectedMotoListener(new ActiveSession.OnConnectedMotoListener() {
                @Override
                public void OnConnectedMoto() {
                    // A connection event re-runs the resume logic, which redoes the units, needle
                    // sweep and fault refresh, while this fragment is on its activity.
                    if (isAdded()) onResume();
                }
            });

            // Without an active session, SystemItems stays null and onResume tries to create it
            // again.
            if(ActiveSession.IsActiveSession()) {

                mFaultsHelper = new Faults(getActivity());
                SystemItems = mFaultsHelper.CreateSystems();
                if (SystemItems != null && SystemItems.length > 0) mFaultsReader = new FaultsReader(getActivity());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // Initializing the lists
    private void init(View view) {
        mArrows = new ArrayList<>();
        // Both needles reach 252.5 degrees at full scale; the speedometer uses the KPH limit until
        // setUnits runs.
        mArrows.add(new DashboardArrow((ImageView) view.findViewById(R.id.iv_dashboard_arrow_speedometer), 252.5F, SPEEDOMETER_KPH_MAX_VALUE));
        mArrows.add(new DashboardArrow((ImageView) view.findViewById(R.id.iv_dashboard_arrow_tachometer), 252.5F, TACHOMETER_MAX_VALUE));

        mDigits = new ArrayList<>();
        // Digit order 0 to 5 is speed, rpm, engine temperature, battery, air temperature and
        // pressure, the order CommandsHandler.updateDashboard relies on.
        mDigits.add(new DashboardDigits((TextView) view.findViewById(R.id.tv_valueSpeedometer), 0, SPEEDOMETER_KPH_MAX_VALUE));
        mDigits.add(new DashboardDigits((TextView) view.findViewById(R.id.tv_valueTachometer), 0, TACHOMETER_MAX_VALUE));
        mDigits.add(new DashboardDigits((TextView) view.findViewById(R.id.tv_valueEngineTemp), TEMP_C_MIN_VALUE, TEMP_C_MAX_VALUE));
        mDigits.add(new DashboardDigits((TextView) view.findViewById(R.id.tv_valueBattery), 0, BATTERY_MAX_VALUE));
        mDigits.add(new DashboardDigits((TextView) view.findViewById(R.id.tv_valueAirTemp), TEMP_C_MIN_VALUE, TEMP_C_MAX_VALUE));
        mDigits.add(new DashboardDigits((TextView) view.findViewById(R.id.tv_valuePressure), 0, PRESSURE_KPA_MAX_VALUE));

        mIndicators = new ArrayList<>();
        // Indicator order 0 to 3 is engine temperature, battery, air temperature and pressure.
        mIndicators.add(new DashboardIndicator((DonutProgress) view.findViewById(R.id.pv_engineTemp),
                TEMP_C_MIN_VALUE, TEMP_C_MAX_VALUE));
        mIndicators.add(new DashboardIndicator((DonutProgress) view.findViewById(R.id.pv_battery), 0,
                BATTERY_MAX_VALUE));
        mIndicators.add(new DashboardIndicator((DonutProgress) view.findViewById(R.id.pv_airTemp),
                TEMP_C_MIN_VALUE, TEMP_C_MAX_VALUE));
        mIndicators.add(new DashboardIndicator((DonutProgress) view.findViewById(R.id.pv_pressure), 0,
                PRESSURE_KPA_MAX_VALUE));
    }

    // Installing icons and maximum values depending on the units (metric or imperial)
    void setUnits() {
        // Any preference value other than UNIT_METRIC gets the imperial icons and limits.
        boolean isMetric = PreferencesManager.getInstance().getUnits().equals(PreferencesManager.UNIT_METRIC);
        ((ImageView) getActivity().findViewById(R.id.iv_dashboard_speedometer)).setImageResource(
                isMetric ? R.drawable.ic_dashboard_speedometer_kph : R.drawable.ic_dashboard_speedometer_mph);

        mArrows.get(0).setMaxValue(isMetric ? SPEEDOMETER_KPH_MAX_VALUE : SPEEDOMETER_MPH_MAX_VALUE);
        ((ImageView) getActivity().findViewById(R.id.iv_dashboard_engine_temp)).setImageResource(
                isMetric ? R.drawable.ic_dashboard_engine_temp_c : R.drawable.ic_dashboard_engine_temp_f);
        // In imperial mode this ring spans 3.2 to 462.2 °F instead of -16 to 239 °C.
        mIndicators.get(0).setMaxValue(isMetric ? TEMP_C_MAX_VALUE : TEMP_F_MAX_VALUE);
        mIndicators.get(0).setMinValue(isMetric ? TEMP_C_MIN_VALUE : TEMP_F_MIN_VALUE);

        mIndicators.get(2).setMaxValue(isMetric ? TEMP_C_MAX_VALUE : TEMP_F_MAX_VALUE);
        mIndicators.get(2).setMinValue(isMetric ? TEMP_C_MIN_VALUE : TEMP_F_MIN_VALUE);

        mDigits.get(2).setMaxValue(isMetric ? TEMP_C_MAX_VALUE : TEMP_F_MAX_VALUE);
        mDigits.get(2).setMinValue(isMetric ? TEMP_C_MIN_VALUE : TEMP_F_MIN_VALUE);

        ((ImageView) getActivity().findViewById(R.id.iv_dashboard_air_temp)).setImageResource(
                isMetric ? R.drawable.ic_dashboard_air_temp_c : R.drawable.ic_dashboard_air_temp_f);

        mIndicators.get(2).setMaxValue(isMetric ? TEMP_C_MAX_VALUE : TEMP_F_MAX_VALUE);
        mIndicators.get(2).setMinValue(isMetric ? TEMP_C_MIN_VALUE : TEMP_F_MIN_VALUE);
        mDigits.get(4).setMaxValue(isMetric ? TEMP_C_MAX_VALUE : TEMP_F_MAX_VALUE);
        mDigits.get(4).setMinValue(isMetric ? TEMP_C_MIN_VALUE : TEMP_F_MIN_VALUE);

        ((ImageView) getActivity().findViewById(R.id.iv_dashboard_pressure)).setImageResource(
                isMetric ? R.drawable.ic_dashboard_pressure_kpa : R.drawable.ic_dashboard_pressure_psi
        );

        // In imperial mode the pressure ring tops out at 15.14194 psi instead of 104.4 kPa.
        mIndicators.get(3).setMaxValue(isMetric ? PRESSURE_KPA_MAX_VALUE : PRESSURE_PSI_MAX_VALUE);
    }

    // Arrow rotation forward and back
    void rotateBackAndForth(final DashboardArrow mArrow, final float degrees) {
        // The Handler binds to the calling thread, which is the UI thread when called from
        // onResume, so the sweep starts after the current resume work.
        Handler handler = new Handler();

        handler.post(new Runnable() {

            public void run() {

                final RotateAnimation animRotate = new RotateAnimation(
                        0, degrees,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                animRotate.setDuration(1000);
                animRotate.setFillAfter(true);
                animRotate.setInterpolator(new LinearInterpolator());

                mArrow.getArrow().startAnimation(animRotate);
                animRotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the 1 s outward sweep ends, a second 1 s animation brings the
                        // needle back to 0; this path does not go through DashboardArrow.rotate,
                        // so the arrow's stored end angle is left unchanged.
                        RotateAnimation animRotate = new RotateAnimation(
                                degrees, 0,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);

                        animRotate.setDuration(1000);
                        animRotate.setFillAfter(true);
                        animRotate.setInterpolator(new LinearInterpolator());

                        mArrow.getArrow().startAnimation(animRotate);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // setUnits finds views through getActivity(), so it needs the fragment attached and its
        // view created.
        setUnits();

        // run completion animation arrows
        if(mArrows != null) {
            rotateBackAndForth(mArrows.get(0), 252.5F);
            rotateBackAndForth(mArrows.get(1), 252.5F);
        }

        // A vehicle that connected after this screen was created has no systems yet.
        if (SystemItems == null && ActiveSession.IsActiveSession()) {
            mFaultsHelper = new Faults(getActivity());
            SystemItems = mFaultsHelper.CreateSystems();
        }

        // Refresh faults for check engine when the screen appears
        if (SystemItems != null && SystemItems.length > 0) {
            // The reader can be null here when the systems were only just created in the block
            // above.
            if(mFaultsReader == null) mFaultsReader = new FaultsReader(getActivity());
            // The icon stays hidden until the read completes and sets its visibility.
            mFaultEngine.setVisibility(View.GONE);
            // Listeners are attached again on every resume, before the read starts.
            initFaultsReaderListeners(mFaultsReader);
            mFaultsReader.startRefreshingFaults(SystemItems, mFaultsHelper);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling; a new handler is created after the next successful fault read.
        if(commandsHandler != null) commandsHandler.onPause();
    }

    @Override
    public void onDestroy() {
        // Hides the value widgets and sends the needles back to 0 before the fragment goes away.
        if (commandsHandler != null) commandsHandler.onDestroy();
        super.onDestroy();
    }

    private void initFaultsReaderListeners(final FaultsReader faultsReader) {
            faultsReader.setOnDataReceiveCompletedListener(new FaultsReader.OnDataReceiveCompletedListener() {

                @Override
                public void OnCompleted(final boolean status) {
                    Log.d(TAG, "OnCompleted");
                    if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (faultsReader.getCountFaults() > 0) mFaultEngine.setVisibility(View.VISIBLE);
                        else mFaultEngine.setVisibility(View.GONE);

                        // Call to command handler if fault reading successful
                        if(status) {
                            // Each successful read builds a new handler, which registers its
                            // listeners on MotoControl and starts polling live values.
                            commandsHandler = new CommandsHandler(getActivity(),
                                    mArrows, mDigits, mIndicators);
                        }
                        else {
                            // Read faults again if reading failed
                            mFaultsReader.startRefreshingFaults(SystemItems, mFaultsHelper);
                        }
                    }
                });
                }
        });
    }

    /**
     * Passes SystemItems as a serializable extra; it is still null if no session was ever active.
     */
    private void openFaultsGlobalDashboardFragment()
    {
        Intent mIntentDiagnosticActivity = new Intent(getActivity(), DiagnosticActivity.class);
        // KEY_MENU_POSITION tells DiagnosticActivity which menu entry to open.
        mIntentDiagnosticActivity.putExtra("KEY_MENU_POSITION", DiagnosticActivity.MENU_FAULTCODEDASHBOARD);
        Bundle arguments = new Bundle();
        arguments.putSerializable("SYSTEMS", SystemItems);

        mIntentDiagnosticActivity.putExtras(arguments);
        startActivity(mIntentDiagnosticActivity);
    }
}
