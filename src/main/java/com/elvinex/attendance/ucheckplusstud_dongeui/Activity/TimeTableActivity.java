/*
 * Shows the timetable screen by installing a TimeTableFragment. Unlike the other list screens,
 * refresh does not call a reload method. It replaces the field with a brand new fragment and shows
 * it, so any state held by the old fragment is dropped. onResume announces the screen name.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.TimeTableFragment;

/**
 * 열람 및 시간표 화면. 로컬 DB의 주간 시간표를 보여주고, 강좌를 누르면 출석 상세 화면으로 간다.
 */
public class TimeTableActivity extends BaseFragmentActivity {

    private TimeTableFragment timeTableFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(getString(R.string.menu_viewing_and_time_table));

        timeTableFragment = new TimeTableFragment();
        showFragment(timeTableFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 시간표는 화면을 만들 때 로컬 DB에서 읽으므로, 새로고침은 Fragment를 새로 만들어 다시 읽게 한다.
            case R.id.refresh_menu_item:
                speak(getString(R.string.reload));
                // Reassigning the field keeps it pointing at the newest fragment, which the next
                // refresh replaces in turn.
                timeTableFragment = new TimeTableFragment();
                showFragment(timeTableFragment);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.menu_viewing_and_time_table)));
    }
}
