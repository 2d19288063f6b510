/*
 * Talks to DfuBaseService only through local broadcasts of BROADCAST_ACTION carrying an
 * EXTRA_ACTION code. Creating the fragment sends pause. Abort sends the abort code and then calls
 * onCancelUpload on the parent FWUpdateDialogFragment. Continue cancels the dialog, and its
 * onCancel sends resume. Pressing back also cancels the dialog, so the upload resumes in that case
 * too.
 */
package tools.powersports.motorscan.dfu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;
import tools.powersports.motorscan.R;
import tools.powersports.motorscan.fragment.FWUpdateDialogFragment;

/**
 * Pauses the running DFU upload while it asks whether to abort it; the answer aborts or resumes.
 */
public class DfuUploadCancelFragment extends DialogFragment {

    public static DfuUploadCancelFragment getInstance() {
        return new DfuUploadCancelFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent from onCreate, so every creation of the fragment, recreation included, sends a
        // pause.
        sendAction(DfuBaseService.ACTION_PAUSE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dfu_title)
                .setMessage(R.string.dfu_upload_dialog_cancel_message)
                .setPositiveButton(R.string.dfu_action_abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The abort broadcast goes out before the parent is told, and the cast
                        // requires this dialog to be shown as a child of FWUpdateDialogFragment.
                        sendAction(DfuBaseService.ACTION_ABORT);
                        ((FWUpdateDialogFragment) getParentFragment()).onCancelUpload();
                    }
                })
                .setNegativeButton(R.string.dfu_action_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses cancel rather than dismiss, so that onCancel runs and sends the
                        // resume action.
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendAction(DfuBaseService.ACTION_RESUME);
    }

    private void sendAction(int action) {
        final Intent intent = new Intent(DfuBaseService.BROADCAST_ACTION);
        intent.putExtra(DfuBaseService.EXTRA_ACTION, action);
        // Only receivers registered with LocalBroadcastManager in this process receive it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
