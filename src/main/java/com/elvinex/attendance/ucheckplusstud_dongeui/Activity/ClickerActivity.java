/*
 * Runs the clicker screen, passing the lecture and class numbers from the intent to a
 * PopQuizInsertFragment. The screen tag switches between two strings whenever the fragment's
 * insert form is toggled. The back key closes an open form before it can leave the screen. The
 * refresh menu item reloads the fragment, and each resume speaks the screen name.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.PopQuizInsertFragment;

public class ClickerActivity extends BaseFragmentActivity {

    private PopQuizInsertFragment clickerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getActionBar().setTitle(getString(R.string.menu_clicker));
        setScreenTag(getString(R.string.its_clicker_tag1));
        
        // Missing LECTURE_NUMBER or CLASS_NO extras reach the fragment as -1.
        clickerFragment = new PopQuizInsertFragment(getIntent().getIntExtra("LECTURE_NUMBER", -1), getIntent().getIntExtra("CLASS_NO", -1));
        showFragment(clickerFragment);
        
        // The listener keeps the screen tag in step with the form: tag2 while the insert form is
        // shown, tag1 otherwise.
        clickerFragment.setOnInsertListener(new PopQuizInsertFragment.OnInsertListener() {
			@Override
			public void onInsertVisibilityChanged(boolean isToggled) {
				if (isToggled)
					setScreenTag(getString(R.string.its_clicker_tag2));
				else
					setScreenTag(getString(R.string.its_clicker_tag1));
			}
        });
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
			speak(getResources().getString(R.string.reload));
			// Unlike the detail screen, reload is requested here without a isReloadable check.
			clickerFragment.reload();
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the insert form is open, super.onKeyDown is skipped, so back only hides the form
		// instead of closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && clickerFragment.isInsertShown()) {
			clickerFragment.hideInsertForm();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	public void onResume() {
		super.onResume();
		speak(String.format(getResources()
						.getString(R.string.tts_move_to_screen),
				getResources().getString(R.string.menu_clicker)));
	}
}
