/*
 * Preference screen built wholly from the settings XML resource. The tests store port and
 * columnCount as strings in the default shared preferences it writes to.
 */
package ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.braladex.taxi.R;

/** Column count of the regions screen, the dispatch server's host and port, the driver's number. */
public class Settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
