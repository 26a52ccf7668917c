// Stand-in for the support library's PreferenceFragmentCompat: the framework's PreferenceFragment,
// whose onCreate calls the obfuscated hook a() that adds the preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Adds the preferences. */
    public abstract void a();
}
