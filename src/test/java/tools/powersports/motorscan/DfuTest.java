/*
 * Runs the dongle firmware update end to end. The package is downloaded from FirmwareHost, the DFU
 * service finds the dongle's DfuBootloader and sends the image, and the dongle is expected to
 * reconnect afterwards. setUp starts both servers, adds an activated account and starts a fresh
 * process. tearDown restores the bootloader's flash delay, dismisses any leftover update dialog
 * and checks that no dongle remains. The service and its timers run in real time, so waits use
 * this file's own wall-clock until.
 */
package tools.powersports.motorscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import stubs.AccountServer;
import stubs.DfuBootloader;
import stubs.DongleSim;
import stubs.DongleStandIn;
import stubs.FirmwareHost;
import stubs.Host;
import tools.powersports.motorscan.activity.SettingsActivity;
import tools.powersports.motorscan.dfu.DfuService;
import tools.powersports.motorscan.dfu.DfuUploadCancelFragment;
import tools.powersports.motorscan.helper.ActiveSession;

/** The dongle's firmware update, from Settings > Adapters' context menu to the stand-in dongle's bootloader. */
@RunWith(RobolectricTestRunner.class)
public class DfuTest {

    @Before
    public void setUp() throws Exception {
        FirmwareHost.start();
        AccountServer.start();
        AccountServer.addUser("rider@example.com", "s3cret", "Activated");
        new DongleConnectTest().freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // runningUploadIsCancelled raises this static delay; restoring it keeps the stall from
        // reaching later tests.
        DfuBootloader.flashMillis = 50;
        // The update dialog is always tagged "Sample Fragment"; fwUpdate looks it up by the same
        // tag.
        DialogFragment dialog = (DialogFragment) Host.current().getFragmentManager().findFragmentByTag("Sample Fragment");
        if (dialog != null) dialog.dismiss();
        new DongleConnectTest().noDongleLeft();
    }

    @Test
    public void canDongleIsUpdatedToCompletionAndComesBack() throws Exception {
        updatedToCompletion("can", "obdhd_6pin_fw_1.0.zip", "DFU HD6", "C0:FF:EE:CA:00:03");
    }

    @Test
    public void j1850DongleIsUpdatedToCompletionAndComesBack() throws Exception {
        updatedToCompletion("j1850", "obdhd_micro_fw_1.1.zip", "DFU H-D", "C0:FF:EE:18:50:02");
    }

    /**
     * Shared body for both dongles: the simulated dongle's name, its firmware package and the
     * bootloader name and address it must advertise.
     */
    private void updatedToCompletion(String name, String pkg, String bootloaderName, String bootloaderAddress) throws Exception {
        DongleSim bike = GarageTest.connected(name);
        DialogFragment dialog = fwUpdate(bike, pkg);
        final List<Integer> percents = new ArrayList<>();
        DfuProgressListener progress = new DfuProgressListenerAdapter() {
            @Override
            public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int part, int parts) {
                percents.add(percent);
            }
        };
        // Progress is collected for the bootloader's address; the last value reported must be 100.
        DfuServiceListenerHelper.registerProgressListener(Host.current(), progress, bootloaderAddress);
        start(dialog);
        final DfuBootloader bootloader = DongleStandIn.get(name).bootloader;
        assertEquals(bootloaderName, bootloader.name);
        assertEquals(bootloaderAddress, bootloader.address);
        until("success", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(getString(R.string.dfu_success));
            }
        });
        assertTrue(Host.screenText().contains(getString(R.string.dfu_status_completed)));
        DfuServiceListenerHelper.unregisterProgressListener(Host.current(), progress);
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // The bootloader must hold exactly the bytes FirmwareHost serves for this package.
        assertArrayEquals(FirmwareHost.image(pkg), bootloader.image);
        // The exact sequence of nine operations the bootloader recorded during a full upload.
        assertEquals("[6 1, 2 0, 1 1, 3, 4, 6 2, 1 2, 3, 4]", bootloader.log.toString());
        // The app switched the dongle into DFU mode with this command before the bootloader
        // appeared.
        assertTrue(bike.log.contains("SETP OBDHD_HOST_MODE_DFU_START 1"));
        assertTrue(Host.screenText().contains(getString(R.string.dfu_action_upload_close)));
        // The same start view now reads close; clicking it removes the dialog, after which the
        // dongle must be identified again at its old address.
        click(dialog);
        assertFalse(dialog.isAdded());
        GarageTest.identified(bike);
        assertEquals(bike.address, ActiveSession.GetAddessDongle());
        assertFalse(bootloader.isConnected());
        assertEquals(0, running());
    }

    @Test
    public void updateWhileTheDongleIsDisconnectedEndsInItsErrorMessage() throws Exception {
        DongleSim bike = GarageTest.connected("j1850");
        DialogFragment dialog = fwUpdate(bike, "obdhd_micro_fw_1.1.zip");
        // The dongle leaves range before the upload starts: no DFU command is sent and no
        // bootloader is ever created.
        DongleStandIn.get("j1850").leaveRange();
        until("disconnected", new Callable<Boolean>() {
            public Boolean call() {
                return !ActiveSession.IsDongleConnected();
            }
        });
        click(dialog);
        shows(dialog, getString(R.string.dfu_error_label) + ": " + getString(R.string.dfu_error_adapter_disconnected));
        assertFalse(bike.log.contains("SETP OBDHD_HOST_MODE_DFU_START 1"));
        assertNull(DongleStandIn.get("j1850").bootloader);
        // The second click on the same view closes the dialog after the error.
        click(dialog);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void closingTheDialogWhileItLooksForTheBootloaderStopsTheSearch() throws Exception {
        DongleSim bike = GarageTest.connected("j1850");
        DialogFragment dialog = fwUpdate(bike, "obdhd_micro_fw_1.1.zip");
        start(dialog);
        assertTrue(Host.screenText().contains(getString(R.string.dfu_scanning_label)));
        dialog.getDialog().onBackPressed();
        Host.idle();
        assertFalse(dialog.isAdded());
        // Nine seconds of app time let any pending search timers fire; afterwards no service runs
        // and no bootloader connection remains.
        Host.run(9000);
        assertEquals(0, running());
        assertFalse(DongleStandIn.get("j1850").bootloader.isConnected());
    }

    /**
     * A slow J1850 update runs on after its dialog is closed; the user connects the CAN dongle and starts its update:
     * the app offers to cancel the running upload (pausing it) and the user aborts it.
     */
    @Test
    public void runningUploadIsCancelled() throws Exception {
        // With a huge flash delay the upload stalls waiting on execute; 9 log entries is the full
        // sequence checked in updatedToCompletion.
        DfuBootloader.flashMillis = 600000;
        DongleSim j1850 = GarageTest.connected("j1850");
        DialogFragment first = fwUpdate(j1850, "obdhd_micro_fw_1.1.zip");
        start(first);
        final DfuBootloader slow = DongleStandIn.get("j1850").bootloader;
        until("the image sent and its execute waiting", new Callable<Boolean>() {
            public Boolean call() {
                return slow.log.size() == 9;
            }
        });
        assertEquals(1, running());
        // The service's notification leads back to SettingsActivity, where the first dialog is
        // closed while the upload carries on.
        Notification n = shadowOf((NotificationManager) Host.current().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DfuService.NOTIFICATION_ID);
        n.contentIntent.send();
        Host.idle();
        assertTrue(Host.current() instanceof SettingsActivity);
        first.getDialog().onBackPressed();
        Host.idle();
        assertFalse(first.isAdded());

        DongleSim can = GarageTest.switchTo("can");
        DialogFragment second = fwUpdate(can, "obdhd_6pin_fw_1.0.zip");
        start(second);
        until("cancel question", new Callable<Boolean>() {
            public Boolean call() {
                return Host.screenText().contains(getString(R.string.dfu_upload_dialog_cancel_message));
            }
        });
        // The cancel question is the first child fragment of the second dialog.
        DfuUploadCancelFragment cancel = (DfuUploadCancelFragment) second.getChildFragmentManager().getFragments().get(0);
        ((AlertDialog) cancel.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(getString(R.string.dfu_status_aborting), ((TextView) second.getDialog().findViewById(R.id.progress_status)).getText());
        until("aborted", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(getString(R.string.dfu_aborted));
            }
        });
        // Aborting disconnects the stalled bootloader without an image, stops the service and
        // never sends the CAN update.
        assertFalse(slow.isConnected());
        assertNull(slow.image);
        assertEquals(0, running());
        assertNull(DongleStandIn.get("can").bootloader.image);
    }

    /** Opens the update from the connected dongle's context menu and waits for the package download. */
    private static DialogFragment fwUpdate(DongleSim bike, String pkg) throws Exception {
        // Reuses the paired list when Settings is already open, otherwise opens it through
        // GarageTest.
        ListView paired = Host.current() instanceof SettingsActivity ? (ListView) Host.current().findViewById(R.id.paired_devices_list)
                : GarageTest.open(1, R.id.paired_devices_list);
        // Picks entry 3 of the dongle row's context menu.
        GarageTest.pick(GarageTest.menu(paired, GarageTest.row(paired, bike.address)), 3);
        final DialogFragment dialog = (DialogFragment) Host.current().getFragmentManager().findFragmentByTag("Sample Fragment");
        assertTrue(Host.screenText().contains(getString(R.string.dfu_title)));
        final File file = new File(Host.current().getDir("firmware", Context.MODE_PRIVATE), pkg);
        final byte[] served = FirmwareHost.zip(pkg);
        until("download", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The length check comes first, so the file is read only once its size matches the
                // served package.
                return file.length() == served.length && Arrays.equals(served, FileUtils.readFileToByteArray(file));
            }
        });
        return dialog;
    }

    private static void start(DialogFragment dialog) throws Exception {
        assertTrue(Host.screenText().contains(getString(R.string.dfu_action_start)));
        click(dialog);
    }

    private static void click(DialogFragment dialog) {
        // R.id.start is the dialog's single action view: start, then close once finished or
        // failed.
        dialog.getDialog().findViewById(R.id.start).performClick();
        Host.idle();
    }

    private static void shows(final DialogFragment dialog, final String text) throws Exception {
        until("\"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return Host.screenText().contains(text);
            }
        });
    }

    private static int running() {
        // Asks for at most 10 running services; the tests expect 0 or 1.
        return ((ActivityManager) Host.current().getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(10).size();
    }

    /** Runs the app until done, for up to 30 s on the wall clock, as the DFU service and timers work in real time meanwhile. */
    static void until(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Each round runs 100 of app time and sleeps 20 ms of real time; after 30 s it fails with
        // the current screen text.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("no " + what + " after 30 s; on screen: " + Host.screenText());
            Host.run(100);
            Thread.sleep(20);
        }
    }

    private static String getString(int id) {
        return Host.current().getString(id);
    }
}
