/*
 * Hosts a SpecialViewingFragment for viewing special lectures. It sets the action bar title and a
 * screen tag from string resources and leaves the base title and home button as they are. The
 * refresh menu item always speaks a reload cue and reloads the fragment. onResume only speaks the
 * screen announcement.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.SpecialViewingFragment;

/**
 * 특강 열람하기 화면
 */
public class SpecialLectureViewingActivity extends BaseFragmentActivity {
    /**
     * Assigned in onCreate; the refresh handler calls it without a null check.
     */
    private SpecialViewingFragment lectureFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(getString(R.string.menu_special_viewing_attendance));
        // The screen tag comes from a separate resource than the title.
        setScreenTag(getString(R.string.its_special_attend_status_tag));

        lectureFragment = new SpecialViewingFragment();
        showFragment(lectureFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        // Returning true makes the refresh menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_menu_item:
                // Unlike the other screens, there is no isReloadable check, so every refresh tap
                // reloads.
                speak(getString(R.string.reload));
                lectureFragment.reload();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        // Announces the screen with the same string used for the title.
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.menu_special_viewing_attendance)));
    }
}
