/*
 * Inflates the help layout and, on every resume, sets the title of the host's action bar to the
 * help label.
 */
package tools.powersports.motorscan.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tools.powersports.motorscan.R;

public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.help_fragment, container, false);
    }

    @Override
    public void onResume() {
        // The cast requires an AppCompatActivity host; when the host has no support action bar,
        // the title is left unchanged.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.label_nav_help);
        }
        super.onResume();
    }
}
