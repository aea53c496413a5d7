/*
 * Builds its only view in code: a TextView with the app name, then the build's version name.
 */
package texttemp.ps.texttemplates;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version. The app reads no preference, so there is none to set.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView versionText = new TextView(this);
        // BuildConfig.VERSION_NAME comes from the build configuration, not from a resource.
        versionText.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        setContentView(versionText);
    }
}
