/*
 * The start command's launcher, not part of the app: runs the app in Robolectric as its users start it
 * (stand-ins installed: dongle, account server, firmware host; Bluetooth on, permission granted, launcher
 * activity started, main looper run), prints the texts on screen and saves a screenshot under target/.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepare();
        AccountServer.start();
        FirmwareHost.start();
        DongleStandIn.install(DongleStandIn.DEFAULT);
        Host.launch();
        String shown = "";
        for (long t = 0; t <= Long.getLong("motorscan.run", 15000); t += 250) {
            String screen = "== " + Host.current().getClass().getSimpleName() + "\n" + Host.screenText();
            if (!screen.equals(shown)) System.out.println(shown = screen);
            Host.run(250);
        }
        File shot = new File("target/screenshot.png");
        Host.screenshot(shot);
        System.out.println("== screenshot: " + shot.getPath());
    }
}
