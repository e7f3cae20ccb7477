package com.norravo.picwriter.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen, showing SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}
}
