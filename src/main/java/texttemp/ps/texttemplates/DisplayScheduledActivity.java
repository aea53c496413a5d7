/*
 * Hosts the scheduled messages list as the whole content of an activity, placing a new
 * DisplayScheduledFragment into android.R.id.content on first creation only.
 */
package texttemp.ps.texttemplates;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows DisplayScheduledFragment, opened from the drawer of FolderNavActivity.
 */
public class DisplayScheduledActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, DisplayScheduledFragment.newInstance()).commit();
    }
}
