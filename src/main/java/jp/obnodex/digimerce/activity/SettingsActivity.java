/*
 * Activity whose only work on creation is to show the activity_settings layout.
 */
package jp.obnodex.digimerce.activity;

import android.app.Activity;
import android.os.Bundle;

import jp.obnodex.digimerce.R;

public class SettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}
}
