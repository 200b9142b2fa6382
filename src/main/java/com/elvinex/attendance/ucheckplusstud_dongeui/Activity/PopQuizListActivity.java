/*
 * Shows the clicker list screen. onCreate sets the action bar title and installs one
 * PopQuizListFragment through showFragment, keeping a reference so that the refresh menu item can
 * call reload on that same fragment. onResume speaks the screen name each time the activity comes
 * to the front.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.PopQuizListFragment;

/**
 * 클리커 화면: 오늘 강좌 목록을 보여주고, 강좌를 누르면 그 강좌의 클리커(ClickerActivity)로 간다.
 */
public class PopQuizListActivity extends BaseFragmentActivity {

    private PopQuizListFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(getString(R.string.menu_clicker));

        listFragment = new PopQuizListFragment();
        showFragment(listFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 목록을 읽는 중이면 Fragment가 새로고침을 무시한다.
            case R.id.refresh_menu_item:
                // The field is assigned only in onCreate. If it is still null, the spoken notice
                // and the reload are both skipped.
                if (listFragment != null) {
                    speak(getString(R.string.reload));
                    listFragment.reload();
                }
                break;
        }
        // Every item, refresh included, is still passed to the superclass, and its result is what
        // this method returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.menu_clicker)));
    }
}
