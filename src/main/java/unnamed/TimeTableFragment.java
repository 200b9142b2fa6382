/*
 * Shows the locally stored lecture timetable as seven day rows starting from today, or a
 * no-schedule message when the database holds no lectures. onCreateView opens LectureDbHelper
 * before initViews, which configures the list and calls loadData. loadData reads and closes the
 * database, then showTimetable builds the rows. Lectures whose dayWeek is not one of the seven day
 * codes are logged and left out. Tapping a lecture opens the special lecture detail screen when
 * its lectureType is 4 and the attendance detail screen otherwise, each with a view item copied
 * from the timetable entry.
 */
package unnamed;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.SpecialViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture.SpecialLectureViewingItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeTableFragment extends BaseAttendanceFragment {

    private TimeTableAdapter adapter;

    private RecyclerView timetableList;
    /**
     * Shown in place of the list when the database returns an empty lecture list.
     */
    private TextView noScheduleText;
    /**
     * Backing list for the adapter: cleared and refilled with seven day rows only when at least
     * one lecture exists.
     */
    private ArrayList<TimeTableItem> rows;

    private LectureDbHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before initViews because loadData reads from it right away. It is released in
        // onDestroyView().
        dbHelper = new LectureDbHelper(getContext(),
                "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        // With a null parent, the inflated root's layout_ parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.time_table_fragment, null);

        initViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the helper means a later onCreateView builds a fresh one, and loadData must not
        // run after this point.
        if (dbHelper != null){
            dbHelper.close();
            dbHelper = null;
        }
    }

    private void initViews(View view){
        noScheduleText = view.findViewById(R.id.no_schedule_tv);
        timetableList = view.findViewById(R.id.attendance_timetable_list);

        rows = new ArrayList<TimeTableItem>();

        timetableList.setLayoutManager(new LinearLayoutManager(getContext()));
        timetableList.setItemAnimator(new DefaultItemAnimator());
        timetableList.addItemDecoration(new DividerItemDecoration(getContext()));

        // Runs synchronously, so the list or the empty message is set up before onCreateView
        // returns.
        loadData();
    }

    // 시간표를 불러온다.
    private void loadData(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<TimeTableLectureItem> lectures = dbHelper.getLectures(db);
        // The database is closed as soon as getLectures returns, so no connection stays open while
        // the rows are built.
        db.close();

        // 리스트 화면에 보여준다.
        showTimetable(lectures);
    }

    /**
     * 현재 요일을 기준으로 시간표 요일순을 재구성한다.
     *
     * @param days 전체 시간표 요일을 정렬한 리스트
     * @return 현재 요일 기준으로 시간표 요일순을 맞춘 리스트 (예 SELECT {2,3,4,5} {5,2,3,4})
     */
    private ArrayList<String> reorderByToday(ArrayList<String> days){
        ArrayList<String> reorderedDays = new ArrayList<String>();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String todayOfWeek = String.valueOf(cal.get(Calendar.DAY_OF_WEEK)); // 오늘 요일

        // -1 means today's code has not been seen yet, so entries before it are skipped in the
        // first pass and added in the second.
        int todayIndex = -1;
        for (int i=0; i<days.size(); i++){
            if(days.get(i).equalsIgnoreCase(todayOfWeek)){
                // 오늘 요일이면 해당 index에 추가 후 todayIndex를 갱신한다.
                reorderedDays.add(days.get(i));
                todayIndex = i;
            } else {
                // todayIndex가 -1이면 아직 오늘 요일 이전이므로 건너뛴다.
                if(todayIndex == -1){
                    continue;
                } else {
                    reorderedDays.add(days.get(i));
                }
            }
        }

        // 오늘요일 이전요일 넣기
        for (int i=0; i<todayIndex; i++){
            reorderedDays.add(days.get(i));
        }

        return reorderedDays;
    }

    private void showTimetable(ArrayList<TimeTableLectureItem> lectures){
        // A null result changes nothing on screen, neither the list nor the empty message.
        if(lectures == null){
            return;
        }

        // An empty list skips row building entirely, so rows and any earlier adapter are left as
        // they were, just hidden.
        if(lectures.size() > 0){
            // 월요일부터 일요일까지의 요일 값
            ArrayList<String> days = new ArrayList<String>();
            // These are Calendar.DAY_OF_WEEK numbers as strings (Sunday 1 through Saturday 7),
            // listed from Monday. Lecture dayWeek values are matched against them with equals.
            days.add("2");
            days.add("3");
            days.add("4");
            days.add("5");
            days.add("6");
            days.add("7");
            days.add("1");

            // 오늘요일이 먼저 나오는 요일 리스트
            ArrayList<String> reorderdDays = reorderByToday(days);

            rows.clear();

            // 7일치 요일 아이템 생성
            for (int i=0; i<reorderdDays.size(); i++){
                TimeTableDayItem dayItem = new TimeTableDayItem();
                dayItem.level = 0;
                // The title holds the numeric day code, not a day name.
                dayItem.title = reorderdDays.get(i);

                rows.add(dayItem);
            }

            // day_week에 맞춰서 해당 요일 아이템의 리스트에 강의 넣기
            for (int i=0; i<lectures.size(); i++){
                if(lectures.get(i) instanceof TimeTableLectureItem){
                    TimeTableLectureItem lecItem = lectures.get(i);
                    // Guards the lookup: a dayWeek outside "1" to "7" would give -1, so that
                    // lecture is logged and skipped instead.
                    if(reorderdDays.indexOf(lecItem.dayWeek)>=0) {
                        TimeTableDayItem dayItem = (TimeTableDayItem) rows.get(reorderdDays.indexOf(lecItem.dayWeek));
                        dayItem.children.add(lecItem);
                    } else {
                        AppLog.logDebug("[오류] 요일값이 없습니다." + " 포지션 : " + i + " day_week : " + lecItem.dayWeek);
                    }
                }
            }

            // A new adapter is built over the same rows list each time lectures are shown.
            adapter = new TimeTableAdapter(getContext(), rows);
            adapter.setListener(new TimeTableAdapter.TimeTableItemClickListener() {
                @Override
                public void onItemClick(int position, int viewType, TimeTableItem item) {
                    if (viewType == 0 && item instanceof TimeTableLectureItem){
                        TimeTableLectureItem lecItem = (TimeTableLectureItem)item;
                        Intent intent;

                        // When lectureType is 4, the item is converted and opens the special lecture detail
                        // screen. Every other value opens the regular attendance detail screen.
                        if(lecItem.lectureType == 4){
                            // 특강인 경우 Item을 변환합니다.
                            SpecialLectureViewingItem data = new SpecialLectureViewingItem();
                            data.lectureNo = lecItem.lectureNo;         // 강의 번호
                            data.unitName = lecItem.unitName;         // 강의 이름
                            data.location = lecItem.location;         // 강의실
                            data.profName = lecItem.profName;         // 교수이름
                            data.startTime = lecItem.startTime;         // 시작시간
                            data.endTime = lecItem.endTime;         // 강의 종료시간
                            data.statusCode = "1";               // 특강타입

                            // 특강 강의 조회 화면으로 이동
                            intent = new Intent(TimeTableFragment.this.getContext(), SpecialViewingDetailActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("SPECIAL_LEC_ITEM", data);
                            TimeTableFragment.this.startActivity(intent);

                            // 액티비티 전환 애니메이션 지정
                            TimeTableFragment.this.getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                        }else {
                            // The regular detail item carries roomCode and the class and day
                            // fields that the special item does not.
                            AttendLectureViewingItem data = new AttendLectureViewingItem();
                            data.lectureNo = lecItem.lectureNo;
                            data.lectureType = lecItem.lectureType;
                            data.classNo = lecItem.classNo;
                            data.startTime = lecItem.startTime;
                            data.endTime = lecItem.endTime;
                            data.unitName = lecItem.unitName;
                            data.dayWeek = lecItem.dayWeek;
                            data.location = lecItem.location;
                            data.profName = lecItem.profName;
                            data.roomCode = lecItem.roomCode;

                            intent = new Intent(TimeTableFragment.this.getContext(), AttendanceViewingDetailActivity.class);
                            // If the detail activity is already in the back stack, the activities
                            // above it are removed and that instance receives this intent.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("ATTEND_LEC_ITEM", data);
                            TimeTableFragment.this.startActivity(intent);

                            // 액티비티 전환 애니메이션 지정
                            TimeTableFragment.this.getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                        }
                    }
                }
            });
            timetableList.setAdapter(adapter);

            AppLog.logDebug("시간표 데이터 존재");

            // 시간표 데이터 존재할때
            timetableList.setVisibility(View.VISIBLE);
            noScheduleText.setVisibility(View.GONE);
        } else {
            AppLog.logDebug("시간표 데이터가 한 건도 없다.");

            // 시간표 데이터가 없을때
            timetableList.setVisibility(View.GONE);
            noScheduleText.setVisibility(View.VISIBLE);
        }
    }

}
