/*
 * Hosts a PushSettingFragment under an action bar titled with the push-settings string and hides
 * the base title and home button. The refresh menu item speaks a reload cue and reloads the
 * fragment. Each onResume speaks a screen-entry announcement and reloads the fragment only when it
 * reports itself reloadable.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.PushSettingFragment;

public class PushSettingActivity extends BaseFragmentActivity {

    /**
     * Created once in onCreate; the null checks guard the menu and resume callbacks.
     */
    private PushSettingFragment settingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleVisibility(View.GONE);
        this.setHomeButtonVisibility(View.GONE);

        getActionBar().setTitle(getString(R.string.menu_push_setting));
        settingFragment = new PushSettingFragment();
        showFragment(settingFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_menu_item:
                if (settingFragment != null) {
                    speak(getString(R.string.reload));
                    settingFragment.reload();
                }
                break;
        }

        // Always returns the base class result, including after refresh has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        // tts_move_to_screen is a format string; the screen name is passed in as its argument.
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.menu_push_setting)));

        if (settingFragment != null) {
            // onResume also runs right after onCreate, so isReloadable keeps an unneeded reload
            // from happening at that point.
            if (settingFragment.isReloadable()) {
                settingFragment.reload();
            }
        }
    }
}
