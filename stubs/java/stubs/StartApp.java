/*
 * The start command's launcher, not part of the app: runs the app in Robolectric as its users start it
 * (stand-ins installed, Bluetooth on, permission granted, launcher activity started, main looper run),
 * prints the texts on screen and saves a screenshot under target/.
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
        DongleStandIn.install(DongleStandIn.DEFAULT);
        Host.launch();
        System.out.println("== " + Host.current().getClass().getSimpleName() + "\n" + Host.screenText());
        Host.run(Long.getLong("motorscan.run", 15000));
        System.out.println("== " + Host.current().getClass().getSimpleName() + "\n" + Host.screenText());
        File shot = new File("target/screenshot.png");
        Host.screenshot(shot);
        System.out.println("== screenshot: " + shot.getAbsolutePath());
    }
}
