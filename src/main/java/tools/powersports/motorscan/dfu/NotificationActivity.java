package tools.powersports.motorscan.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tools.powersports.motorscan.activity.DiagnosticsScreenActivity;

/**
 * Target of the DFU notification: brings the app up if it is not running, otherwise only returns
 * to the task as it was.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Being task root means nothing else of the app is in this task, so the app is started
        // with the notification's extras. Otherwise finishing reveals the existing screen.
        if (isTaskRoot()) {
            final Intent intent = new Intent(this, DiagnosticsScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(getIntent());
            startActivity(intent);
        }

        finish();
    }
}
