/*
 * Shows a FingerPrintFragment full screen, with the title bar, call and menu buttons hidden and
 * the drawer disabled. The fragment receives the NEXT_ACTIVITY_ID extra.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.os.Bundle;
import android.view.View;

import unnamed.FingerPrintFragment;

public class FingerPrintCheckActivity extends BaseFragmentActivity {

	private FingerPrintFragment fingerPrintFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleBarVisibility(View.GONE);
		setCallButtonVisibility(View.GONE);
		setMenuButtonVisibility(View.GONE);

		disableDrawer();

		// The value is null when the extra is absent, and it is passed on unchanged.
		String nextActivityId = getIntent().getStringExtra("NEXT_ACTIVITY_ID");
		fingerPrintFragment = new FingerPrintFragment(nextActivityId);
		showFragment(fingerPrintFragment);
	}

}
