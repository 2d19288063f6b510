/*
 * Shows the settings menu, one row per entry of settings_array, each with a summary drawn from
 * preferences or the active session. Row indexes must match the MENU_POSITION_* constants, because
 * onListItemClick and getSummary switch on the position. Clicks either start another activity or
 * open a single-choice dialog. The dialog listeners save the choice and refresh that row's
 * summary, and onResume refreshes every summary after returning from other screens.
 */
package tools.powersports.motorscan.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.SettingsActivity;
import tools.powersports.motorscan.activity.account.ProfileActivity;
import tools.powersports.motorscan.activity.account.WebActivity;
import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.adapter.SettingItem;
import tools.powersports.motorscan.adapter.SettingsItemAdapter;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.LocaleHelper;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.TinyDB;

public class SettingsFragment extends ListFragment {

    /**
     * These values are list positions, so reordering settings_array without changing them sends
     * clicks and summaries to the wrong rows.
     */
    public static final int MENU_POSITION_ACCOUNT = 0;
    public static final int MENU_POSITION_CONNECTION_MANAGER = 1;
    public static final int MENU_POSITION_VEHICLES = 2;
    public static final int MENU_POSITION_LANGUAGE = 3;
    public static final int MENU_POSITION_UNITS = 4;
    public static final int MENU_POSITION_TOS = 5;
    public static final int MENU_POSITION_PRIVACY = 6;

    /**
     * Intent extra key SettingsActivity receives, telling it which section to open.
     */
    public static final String MENU_POSITION = "MENU_POSITION";

    private static final String TAG = HelpFragment.class.getSimpleName();
    private SettingItem[] mSettings;
    SettingsItemAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        String[] menu = getActivity().getResources().getStringArray(R.array.settings_array);
        mSettings = new SettingItem[menu.length];
        String summary;
        SettingItem item;
        for (int i = 0; i < mSettings.length; i++) {
            // getSummary returns "" for positions without a case, such as the terms and privacy
            // rows.
            summary = getSummary(i);
            item = new SettingItem(menu[i], summary);
            mSettings[i] = item;
        }
        mAdapter = new SettingsItemAdapter(this.getActivity(), mSettings);
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        //Here we inflate the fragment from our diagnostic_simple_menu .xml
        return inflater.inflate(R.layout.diagnostic_simple_menu, null);
    }

    @Override
    public void onResume() {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.title_activity_settings_screen);
        }
        // Summaries are rebuilt on every resume, so account, adapter or vehicle changes made in
        // the started activities show up on return.
        updateSummary();
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "Click" + position);
        Dialog dialog = null;
        switch (position) {
            case MENU_POSITION_ACCOUNT:
                this.startLoginScreenActivity();
                break;
            case MENU_POSITION_CONNECTION_MANAGER:
                this.startSettingsActivity(MENU_POSITION_CONNECTION_MANAGER);
                break;
            case MENU_POSITION_VEHICLES:
                this.startSettingsActivity(MENU_POSITION_VEHICLES);
                break;
            case MENU_POSITION_LANGUAGE:
                // The dialog opens with the stored value checked, or the first entry when nothing
                // matches.
                dialog = onCreateSingleChoiceDialog(getPositionLanguage(), R.string.language, R.array.languages, languageOnClickListener);
                break;
            case MENU_POSITION_UNITS:
                dialog = onCreateSingleChoiceDialog(getPositionUnit(), R.string.units, R.array.units, unitOnClickListener);
                break;
            case MENU_POSITION_TOS:
                this.startWebActivity("license_agreement");
                break;
            case MENU_POSITION_PRIVACY:
                this.startWebActivity("privacy");
                break;
            default:
                return;
        }

        if (dialog != null)
            dialog.show();
    }

    // Starts the account profile screen
    private void startLoginScreenActivity() {
        startActivity(new Intent(getActivity(), ProfileActivity.class));
    }

    // Starts the settings activity at the given menu position
    private void startSettingsActivity(int menuPosition) {
        Intent i = new Intent(getActivity(), SettingsActivity.class);
        i.putExtra(MENU_POSITION, menuPosition);
        startActivity(i);
    }

    // Dialog onClick listeners
    final DialogInterface.OnClickListener languageOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // saveLanguage recreates the activity, so this fragment is rebuilt and its summaries
            // are read again from preferences.
            saveLanguage(which);
            mSettings[MENU_POSITION_LANGUAGE].Summary = getSummary(MENU_POSITION_LANGUAGE);
            mAdapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    };

    final DialogInterface.OnClickListener unitOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            saveUnit(which);
            mSettings[MENU_POSITION_UNITS].Summary = getSummary(MENU_POSITION_UNITS);
            mAdapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    };

    private Dialog onCreateSingleChoiceDialog(int position, int titleId, int arrayId, DialogInterface.OnClickListener onClickListener) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The single-choice listener fires on the tap itself, with no confirm button, so a choice
        // is saved as soon as it is picked.
        builder.setTitle(titleId)
                .setSingleChoiceItems(arrayId, position, onClickListener);

        return builder.create();
    }

    //Index of the stored value in the choice list, 0 if not found
    private int getPositionLanguage() {
        PreferencesManager man = PreferencesManager.getInstance();
        // The stored value must equal an array entry exactly; a null or unmatched value selects
        // position 0.
        int ret = 0;
        String value = man.GetLanguage();
        if (value != null) {
            String[] menu = getActivity().getResources().getStringArray(R.array.languages);
            for (int i = 0; i < menu.length; i++) {
                if (menu[i] != null && menu[i].equals(value)) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    private void saveLanguage(int position) {
        String[] menu = getActivity().getResources().getStringArray(R.array.languages);
        // Positions outside the array are only logged, and nothing is saved.
        if (position < menu.length) {
            String language = menu[position];
            PreferencesManager.getInstance().SetLanguage(language);
            // The locale code is the first two letters of the entry in lowercase, so an entry
            // "English" would give "en"; an entry shorter than two characters would throw.
            LocaleHelper.setLocale(getActivity(), language.toLowerCase().substring(0, 2));
            getActivity().recreate();
        } else {
            Log.e(TAG, "saveLanguage() Error ");
        }
    }

    /**
     * Same lookup as getPositionLanguage but over the units array, with 0 when nothing matches.
     */
    private int getPositionUnit() {
        PreferencesManager man = PreferencesManager.getInstance();
        int ret = 0;
        String value = man.GetUnits();
        if (value != null) {
            String[] menu = getActivity().getResources().getStringArray(R.array.units);
            for (int i = 0; i < menu.length; i++) {
                if (menu[i] != null && menu[i].equals(value)) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    private void saveUnit(int position) {
        String[] menu = getActivity().getResources().getStringArray(R.array.units);
        if (position < menu.length) {
            String units = menu[position];
            // The new units are saved only here; ParametersGlobalFragment reads them when it next
            // builds its parameter list.
            PreferencesManager.getInstance().SetUnits(units);
        } else {
            Log.e(TAG, "saveUnit() Error ");
        }
    }

    //For the summary texts
    private String getSummary(int position) {
        PreferencesManager man = PreferencesManager.getInstance();
        String ret = "";
        switch (position) {
            case MENU_POSITION_ACCOUNT:
                TinyDB tinyDB = TinyDB.getInstance(getActivity());
                String sessionID = tinyDB.getString("Motorscan.sessionID");
                // The account row shows the saved email once a session ID is stored, and the
                // default account summary otherwise.
                if (sessionID.equals("")) {
                    ret = getActivity().getResources().getString(R.string.settings_frg_summary_account);
                } else {
                    ret = tinyDB.getString("Motorscan.email");
                }
                break;
            case MENU_POSITION_CONNECTION_MANAGER:
                // When a dongle is connected the row shows its address; otherwise it shows the
                // adapters prompt.
                if (ActiveSession.IsDongleConnected()) {
                    ret = ActiveSession.GetAddessDongle();
                } else {
                    ret = getActivity().getResources().getString(R.string.settings_frg_summary_adapters);
                }
                break;
            case MENU_POSITION_VEHICLES:
                // With an active session the row shows the vehicle's name and VIN, or only the VIN
                // when the name equals the fixed string below. If the VIN has no stored
                // motorcycle, the summary stays "".
                if (ActiveSession.IsActiveSession()) {
                    String vin = ActiveSession.GetMotoVIN();
                    PreferencesManager prefs = PreferencesManager.getInstance();
                    MotoItem motorcycle = prefs.GetMoto(vin);
                    if (motorcycle != null) {
                        String name = motorcycle.getName();
                        ret = name.equals("Harley-Davidson") ? vin : name +" - " + vin;
                    }
                } else {
                    ret = getActivity().getResources().getString(R.string.settings_frg_summary_vehicle);
                }
                break;
            case MENU_POSITION_LANGUAGE:
                ret = man.GetLanguage();
                break;
            case MENU_POSITION_UNITS:
                ret = man.GetUnits();
                break;
            default:
                break;
        }
        return ret;
    }

    public void updateSummary() {
        // Before onActivityCreated has set mAdapter this does nothing, so it is safe to call at
        // any point in the lifecycle.
        if (mAdapter != null) {
            if (mSettings == null) {
                return;
            }
            for (int i = 0; i < mSettings.length; i++) {
                mSettings[i].Summary = getSummary(i);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The "intent" extra names the page WebActivity is to show, such as "license_agreement" or
     * "privacy".
     */
    public void startWebActivity(String intent) {
        Intent i = new Intent(getActivity(), WebActivity.class);
        i.putExtra("intent", intent);
        startActivity(i);
    }
}
