/*
 * Shows attendance detail for one special lecture. onCreate reads the SpecialLectureViewingItem
 * from the launching intent. If it is missing, the activity shows a toast and finishes; otherwise
 * it copies the item into an AttendLectureViewingItem and passes that to AttendanceDetailFragment
 * through its constructor. The refresh menu item and every onResume call reload on that fragment,
 * but only when isReloadable returns true, so the fragment decides when a new load may start.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture.SpecialLectureViewingItem;

import unnamed.AppLog;
import unnamed.AttendanceDetailFragment;

/**
 * 특강 하나의 출석 상세 화면. 특강은 "SPECIAL_LEC_ITEM" parcelable extra로 받고,
 * 출석 상세 Fragment가 읽는 강좌 항목으로 바꾸어 넘긴다.
 */
public class SpecialViewingDetailActivity extends BaseFragmentActivity {

    private AttendanceDetailFragment detailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCallButtonVisibility(View.GONE);
        getActionBar().setTitle(getString(R.string.attendant_viewing_detail_title));

        SpecialLectureViewingItem specialItem = null;
        if (getIntent().getExtras() != null) {
            specialItem = getIntent().getExtras().getParcelable("SPECIAL_LEC_ITEM");
        }
        // A missing extras bundle and an absent item both end here. The return after finish stops
        // the rest of onCreate, so detailFragment stays null, and the later null checks in the
        // menu and onResume handlers rely on that.
        if (specialItem == null) {
            Toast.makeText(getAppContext(), getString(R.string.send_no_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        detailFragment = new AttendanceDetailFragment(toLectureItem(specialItem));
        showFragment(detailFragment);
    }

    /**
     * 특강 항목을 출석 상세 Fragment가 읽는 강좌 항목으로 옮긴다.
     * (a 강좌번호, c 과목명, d 교수명, e 강의실, f 시작, g 종료)
     */
    private AttendLectureViewingItem toLectureItem(SpecialLectureViewingItem specialItem) {
        // Only six fields are copied. lectureType and classNo stay 0, and dayWeek,
        // beaconAddresses, beaconCodes and roomCode stay null. The special lecture's date,
        // statusCode and viewType are not carried over.
        AttendLectureViewingItem lectureItem = new AttendLectureViewingItem();
        lectureItem.lectureNo = specialItem.lectureNo;
        lectureItem.unitName = specialItem.unitName;
        lectureItem.profName = specialItem.profName;
        lectureItem.location = specialItem.location;
        lectureItem.startTime = specialItem.startTime;
        lectureItem.endTime = specialItem.endTime;
        return lectureItem;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh_menu_item) {
            // Uses the same guard as onResume. When the fragment refuses a reload, nothing is
            // spoken, whereas PopQuizListActivity speaks before the fragment decides.
            if (detailFragment != null && detailFragment.isReloadable()) {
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
        // onResume also runs right after the first onCreate. The announcement and the reload check
        // below therefore apply on first display as well as on every return to this screen.
        speak(String.format(
                getResources()
                        .getString(R.string.tts_move_to_screen),
                getResources().getString(R.string.menu_special_viewing_attendance)));

        // 화면으로 돌아올 때마다, Fragment가 허락하면 출석 내역을 다시 읽는다.
        if (detailFragment != null && detailFragment.isReloadable()) {
            AppLog.logDebug("새로고침");
            detailFragment.reload();
        }
    }
}
