/*
 * Shows the attendance detail for one lecture. The detail arrives as a parcelable intent extra and
 * is shown in an AttendanceDetailFragment hosted by the base activity. onCreate either builds the
 * fragment or closes the screen. The refresh menu item and each resume then ask that fragment to
 * reload, but only when it reports itself reloadable.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList.AttendLectureViewingItem;

import unnamed.AppLog;
import unnamed.AttendanceDetailFragment;

public class AttendanceViewingDetailActivity extends BaseFragmentActivity {

	private AttendanceDetailFragment detailFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCallButtonVisibility(View.GONE);
		getActionBar().setTitle(getString(R.string.attendant_viewing_detail_title));

		// getExtras() is dereferenced directly, so this expects the launching intent to carry
		// extras under the key ATTEND_LEC_ITEM.
		AttendLectureViewingItem viewingItem = getIntent().getExtras()
				.getParcelable("ATTEND_LEC_ITEM");
		if (viewingItem != null) {
			detailFragment = new AttendanceDetailFragment(viewingItem);
			showFragment(detailFragment);
		} else {
			Toast.makeText(getAppContext(), getString(R.string.send_no_data), Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh_menu_item) {
			if (detailFragment.isReloadable()) {
				speak(getResources()
						.getString(R.string.reload));
				detailFragment.reload();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		speak(String.format(
				getResources()
						.getString(R.string.tts_move_to_screen),
				getResources().getString(R.string.menu_viewing_and_time_table)));

		// Reloading on every resume, and not only after creation, refreshes the detail when the
		// user returns from another screen.
		if (detailFragment.isReloadable()) {
			AppLog.logDebug("새로고침");
			detailFragment.reload();
		}
	}
}
