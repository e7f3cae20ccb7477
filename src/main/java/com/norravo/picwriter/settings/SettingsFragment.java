/*
 * Shows the preference screen from XML and keeps the summaries of text size, line thickness and
 * gesture thickness showing their stored integer values. onCreate writes the first summaries from
 * stored values. While the fragment is resumed it is registered as a shared-preference listener,
 * so onSharedPreferenceChanged rewrites a summary whenever its key changes. Keys and summary
 * prefixes come from string resources through the Activity, so these lookups need the fragment to
 * be attached.
 */
package com.norravo.picwriter.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.norravo.picwriter.R;

public class SettingsFragment extends PreferenceFragment implements
	SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "SettingsFrag";

    /**
     * Fallbacks used only for the summary text when no value is stored under a key.
     */
    private static final int DEFAULT_TEXT_SIZE = 12;
    private static final int DEFAULT_LINE_THICKNESS = 12;
    private static final int DEFAULT_GESTURE_THICKNESS = 12;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
 
        // This is the store the preference widgets on this screen write to, so the summaries match
        // what the screen edits.
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

        // Set up the summary for Text size
        int textSize = preferences.getInt(getTextSizeKey(), DEFAULT_TEXT_SIZE);
        Preference textSizePref = findPreference(getTextSizeKey());
        // The null check lets the XML leave out this preference without failing here.
        if (textSizePref != null) {
        	textSizePref.setSummary(String.format("%s is %d", getTextSizeSummary(), textSize));
        }
        
        // Set up the summary for line thickness
        int lineThickness = preferences.getInt(getLineThicknessKey(), DEFAULT_LINE_THICKNESS);
        Preference lineThicknessPref = findPreference(getLineThicknessKey());
        if (lineThicknessPref != null) {
        	lineThicknessPref.setSummary(String.format("%s is %d", getLineThicknessSummary(), lineThickness));
        }
        
        // Set up the summary for gesture thickness
        int gestureThickness = preferences.getInt(getGestureThicknessKey(), DEFAULT_GESTURE_THICKNESS);
        Preference gestureThicknessPref = findPreference(getGestureThicknessKey());
        if (gestureThicknessPref != null) {
        	gestureThicknessPref.setSummary(String.format("%s is %d", getGestureThicknessSummary(), gestureThickness));
        }
    }
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// Can be null for a key not on this screen; it is only used inside the branches for the
    	// three known keys, and any other key is ignored.
    	Preference aPref = findPreference(key);
    	
    	if (key.equals(getTextSizeKey())) {
    		int value = sharedPreferences.getInt(key, DEFAULT_TEXT_SIZE);
    		aPref.setSummary(String.format("%s is %d", getTextSizeSummary(), value));
    	} else if (key.equals(getLineThicknessKey())) {
    		int value = sharedPreferences.getInt(key, DEFAULT_LINE_THICKNESS);
    		aPref.setSummary(String.format("%s is %d", getLineThicknessSummary(), value));
    	} else if (key.equals(getGestureThicknessKey())) {
    		int value = sharedPreferences.getInt(key, DEFAULT_GESTURE_THICKNESS);
    		aPref.setSummary(String.format("%s is %d", getGestureThicknessSummary(), value));
    	} 
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so summaries only follow live changes while the fragment is in the
        // foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this); 
    }

    @Override
    public void onPause() {
        super.onPause();
        // Changes made while paused are not picked up by this listener; the summaries are only
        // rebuilt from storage in onCreate.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this); 
    }
	
    
	/**
	 * Each helper resolves a string through getActivity(), so it must only be called while the
	 * fragment is attached.
	 */
	private String getTextSizeSummary() {
		return getActivity().getResources().getString(R.string.pref_text_size_summary);
	}
	
	private String getTextSizeKey() {
		return getActivity().getResources().getString(R.string.pref_text_size_key);
	}
	
	private String getLineThicknessSummary() {
		return getActivity().getResources().getString(R.string.pref_line_thickness_summary);
	}
	
	private String getLineThicknessKey() {
		return getActivity().getResources().getString(R.string.pref_line_thickness_key);
	}
	
	private String getGestureThicknessSummary() {
		return getActivity().getResources().getString(R.string.pref_gesture_thickness_summary);
	}
	
	private String getGestureThicknessKey() {
		return getActivity().getResources().getString(R.string.pref_gesture_thickness_key);
	}
}
