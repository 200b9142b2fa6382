/*
 * Hosts an AttendTimeTableFragment under the beacon-check title with the call and menu buttons
 * hidden. It announces the screen by speech on each resume.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.AttendTimeTableFragment;

public class BeaconScanActivity extends BaseFragmentActivity {

	private AttendTimeTableFragment beaconScanFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setTitle(getString(R.string.menu_checkrssi));
		setCallButtonVisibility(View.GONE);
		setMenuButtonVisibility(View.GONE);

		beaconScanFragment = new AttendTimeTableFragment();
		showFragment(beaconScanFragment);
	}

	@Override
	public void onResume() {
		// Unlike the other screens here, the spoken announcement is issued before
		// super.onResume().
		speak(String.format(getResources()
						.getString(R.string.tts_move_to_screen),
				getResources().getString(R.string.menu_checkrssi)));
		super.onResume();
	}

}
