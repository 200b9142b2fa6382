/*
 * Shows a fixed help web page inside a SitinWebFragment and tags the screen with the FAQ tag. The
 * refresh menu item speaks a reload notice and reloads the page. Each resume announces the help
 * screen by speech.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.SitinWebFragment;

public class HelpBookActivity extends BaseFragmentActivity {

	private SitinWebFragment helpBookFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setTitle(getString(R.string.menu_helpbook));
		setScreenTag(getString(R.string.its_faq_tag));

		helpBookFragment = new SitinWebFragment("http://help.example/intro/stu_help.html", true);

		showFragment(helpBookFragment);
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
			// The fragment is set in onCreate, so this check only guards a menu event that arrives
			// before creation has finished.
			if (helpBookFragment != null) {
				speak(getResources().getString(R.string.reload));
				helpBookFragment.reload();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		speak(String.format(getResources()
						.getString(R.string.tts_move_to_screen),
				getResources().getString(R.string.menu_helpbook)));
	}
}
