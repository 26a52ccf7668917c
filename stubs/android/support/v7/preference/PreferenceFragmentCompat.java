// Stand-in for the support library's PreferenceFragmentCompat: the framework's PreferenceFragment,
// whose onCreate calls onCreatePreferences to add the preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    /** Adds the preferences; rootKey names the screen to start at, or null for the root. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
