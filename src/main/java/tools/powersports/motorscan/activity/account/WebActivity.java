/*
 * Sets the title from the requested page name and loads that page from the app assets into a
 * WebView. The up arrow on the toolbar acts as the back button.
 */
package tools.powersports.motorscan.activity.account;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.CommonActivity;

/**
 * Shows the bundled page assets/<intent>.html, where the "intent" extra is "license_agreement" or
 * "privacy".
 */
public class WebActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String page = getIntent().getStringExtra("intent");
        // Any value other than "privacy", null included, gets the license agreement title, yet the
        // URL is still built from the value itself.
        if ("privacy".equals(page)) {
            setTitle(R.string.activity_registration_privacy_policy);
        } else {
            setTitle(R.string.activity_registration_license_agreement);
        }

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl("file:///android_asset/" + page + ".html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns to the caller just as back does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
