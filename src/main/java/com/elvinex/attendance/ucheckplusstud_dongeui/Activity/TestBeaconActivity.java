/*
 * Opens the beacon signal check for one lecture. onCreate hides the call and menu buttons, reads
 * the lecture item from the intent, and hands it together with this activity to a
 * TestBeaconFragment. If the item is missing, the activity shows a toast and finishes before any
 * fragment is created. onResume only announces the screen name.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList.AttendLectureViewingItem;

import unnamed.TestBeaconFragment;

/**
 * 강좌 하나의 비콘 신호 확인 화면. 강좌는 "ATTEND_LEC_ITEM" parcelable extra로 받는다.
 * 전화와 메뉴 버튼은 숨긴다.
 */
public class TestBeaconActivity extends BaseFragmentActivity {

    private TestBeaconFragment testBeaconFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(getString(R.string.menu_checkrssi));
        setCallButtonVisibility(View.GONE);
        setMenuButtonVisibility(View.GONE);

        AttendLectureViewingItem lectureItem = readLectureItem(getIntent());
        if (lectureItem == null) {
            Toast.makeText(getAppContext(), getString(R.string.send_no_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        testBeaconFragment = new TestBeaconFragment(lectureItem, this);
        showFragment(testBeaconFragment);
    }

    /**
     * Returns null when there is no intent, no extras, or no "ATTEND_LEC_ITEM" entry, so onCreate
     * needs only one null check for all three cases.
     */
    private AttendLectureViewingItem readLectureItem(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        return intent.getExtras().getParcelable("ATTEND_LEC_ITEM");
    }

    @Override
    public void onResume() {
        super.onResume();
        speak(String.format(getResources()
                        .getString(R.string.tts_move_to_screen),
                getResources().getString(R.string.menu_checkrssi)));
    }
}
