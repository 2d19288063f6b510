/*
 * Base activity whose attachBaseContext wraps every incoming base context with
 * CalligraphyContextWrapper before passing it on.
 */
package tools.powersports.motorscan.activity;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CommonActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
