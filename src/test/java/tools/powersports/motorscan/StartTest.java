/*
 * Checks start-up from the launcher: the splash leads to the main screen with its drawer and
 * diagnostic fragment, a location grant with Bluetooth off asks to turn Bluetooth on, and an
 * adapter service that cannot be bound leaves an error on the splash. The last two tests set their
 * permission, Bluetooth or binding state next to DongleConnectTest's freshProcess so the splash
 * starts under those conditions.
 */
package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import tools.powersports.motorscan.activity.DiagnosticsScreenActivity;
import tools.powersports.motorscan.activity.SplashScreenActivity;
import tools.powersports.motorscan.fragment.DiagnosticFragment;
import tools.powersports.motorscan.obdhd.uart.UartService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsToTheMainScreenWithItsDrawer() {
        Host.reset();
        Host.prepare();
        assertTrue(Host.launch() instanceof SplashScreenActivity);
        DiagnosticsScreenActivity main = Host.await(DiagnosticsScreenActivity.class, 5000);
        assertNotNull(main.findViewById(R.id.nav_view));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.diagnostics_drawer_layout);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_diagnostic));
        assertNotNull(drawer);
        assertTrue(main.getFragmentManager().findFragmentByTag("DIAGNOSTIC") instanceof DiagnosticFragment);
        assertEquals(6, main.getResources().getStringArray(R.array.tasks_array).length);
    }

    @Test
    public void grantingTheLocationPermissionWithBluetoothOffAsksToTurnItOn() throws Exception {
        new DongleConnectTest().freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Location starts denied and Bluetooth off before the splash launches.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashScreenActivity splash = (SplashScreenActivity) Host.launch();
        // The grant is made in the shadow first and then delivered through the splash's own result
        // callback, as the system would after its dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        splash.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        // Any intent sent out of the app asking to enable Bluetooth counts; the failure message
        // lists all of them.
        assertTrue(Host.outside.toString(), Host.outside.stream().anyMatch(i -> BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())));
    }

    @Test
    public void anAdapterServiceThatDoesNotStartIsReportedOnTheSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declared before the fresh process so every bind of UartService fails from the start.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UartService.class));
        new DongleConnectTest().freshProcess();
        Host.launch();
        // Six seconds is longer than the 5000 ms main-screen wait in the first test, so still
        // being on the splash shows start-up stopped there.
        Host.run(6000);
        assertTrue(Host.current() instanceof SplashScreenActivity);
        assertTrue(Host.screenText(), Host.screenText().contains(app.getString(R.string.error_no_uart_service)));
    }
}
