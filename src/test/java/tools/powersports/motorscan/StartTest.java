package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import tools.powersports.motorscan.activity.DiagnosticsScreenActivity;
import tools.powersports.motorscan.activity.SplashScreenActivity;
import tools.powersports.motorscan.fragment.DiagnosticFragment;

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
}
