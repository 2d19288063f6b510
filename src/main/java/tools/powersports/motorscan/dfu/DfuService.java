/*
 * Extends the DFU library's base service so that its progress notification opens
 * NotificationActivity when tapped.
 */
package tools.powersports.motorscan.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService
{
    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        return NotificationActivity.class;
    }
}
