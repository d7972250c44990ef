/*
 * Builds the settings screen from the settings XML resource and wires two preferences to actions.
 * After the activity exists, setupPreferences caches the default SharedPreferences and attaches
 * click listeners. One listener deletes every row behind the suggestions content URI. The other
 * flips the stored clear-cache boolean. On each resume the fragment asks MainActivity to highlight
 * the settings entry in the drawer.
 */
package it.norvevia.android.fragments;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.widget.Toast;

import it.norvevia.android.MainActivity;
import it.norvevia.android.NavigationDrawerItem;
import it.norvevia.android.R;
import it.norvevia.android.Util;

/**
 * Will build the Settings Screen
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Default SharedPreferences, cached in setupPreferences and read later by the clear-cache
     * listener.
     */
    private SharedPreferences prefs;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onResume() {
        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        super.onResume();
        //Tell the MainActivity to highlight the SettingsFragment item in the NavigationDrawerItem list
        ((MainActivity) getActivity()).highlightItem(NavigationDrawerItem.SETTINGS);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate because it needs getActivity() for the preferences and
        // the content resolver.
        setupPreferences();
    }

    /**
     * Locate and register the listener for some particular Preference
     */
    private void setupPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Preference deleteSearchHistory = findPreference(Util.PREF_DELETE_HISTORY);
        deleteSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("content://it.norvevia.android.SuggestionProvider/suggestions");
                // The null selection and arguments ask the provider to delete every row; the
                // result is the number of rows removed.
                int deleted = getActivity().getContentResolver().delete(uri, null, null);
                // The toast appears only when something was removed, so an empty history gives no
                // feedback.
                if (deleted > 0) {
                    Toast.makeText(getActivity(), R.string.txt_history_deleted, Toast
                            .LENGTH_SHORT).show();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        Preference clearCache = findPreference(Util.PREF_CLEAR_CACHE);
        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean currentPref = prefs.getBoolean(Util.PREF_CLEAR_CACHE, false);
                // Stores the opposite of the current value, which defaults to false, so successive
                // clicks alternate true, false, true; commit writes synchronously.
                prefs.edit().putBoolean(Util.PREF_CLEAR_CACHE, !currentPref).commit();
                return true;
            }
        });
    }

}
