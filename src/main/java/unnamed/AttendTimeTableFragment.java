/*
 * Shows the locally stored lecture timetable as seven day rows, starting from today, with each row
 * holding that day's lectures. A tapped lecture opens a beacon test screen after the user
 * confirms. onCreateView opens LectureDbHelper, then initViews sets up the RecyclerView and calls
 * loadData, which reads the lectures, closes the database and passes them to showTimetable.
 * showTimetable orders the day codes with reorderByToday, refills the shared rows list and
 * attaches a new TimeTableAdapter on every call. reload takes the same path, so it only works
 * while dbHelper is open, from onCreateView until onDestroyView.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.TestBeaconActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList.AttendLectureViewingItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AttendTimeTableFragment extends BaseAttendanceFragment {

    private TimeTableAdapter adapter;

    private RecyclerView timetableList;
    /**
     * Backing list for the adapter, reused across loads: showTimetable clears it and refills it
     * with seven TimeTableDayItem rows in reorderByToday order.
     */
    private ArrayList<TimeTableItem> rows;

    private LectureDbHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opened here, before initViews, because loadData reads from it right away. It is closed
        // in onDestroyView().
        dbHelper = new LectureDbHelper(getContext(),
                "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        // With a null parent, the inflated root's layout_ parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.time_table_fragment, null);

        initViews(view);

        // 블루투스가 꺼져 있으면 활성화
        if(!BluetoothScanManager.getInstance().getAdapter().isEnabled()){
            BluetoothScanManager.getInstance().getAdapter().enable();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the helper means a later onCreateView builds a fresh one, and loadData or reload
        // must not run after this point.
        if (dbHelper != null){
            dbHelper.close();
            dbHelper = null;
        }
    }

    private void initViews(View view){
        timetableList = view.findViewById(R.id.attendance_timetable_list);

        rows = new ArrayList<TimeTableItem>();

        timetableList.setLayoutManager(new LinearLayoutManager(getContext()));
        timetableList.setItemAnimator(new DefaultItemAnimator());
        timetableList.addItemDecoration(new DividerItemDecoration(getContext()));

        // Loading is synchronous on the calling thread, so the list is filled before onCreateView
        // returns the view.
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

        // With the seven-code input from showTimetable, the result always holds all seven codes,
        // because every DAY_OF_WEEK value from 1 to 7 is present.
        return reorderedDays;
    }

    private void showTimetable(ArrayList<TimeTableLectureItem> lectures){
        // A null result leaves the previous rows and adapter on screen unchanged.
        if(lectures == null){
            return;
        }

        // 월요일부터 일요일까지의 요일 값
        ArrayList<String> days = new ArrayList<String>();
        // These are Calendar.DAY_OF_WEEK numbers as strings (Sunday 1 through Saturday 7), listed
        // from Monday. A lecture's dayWeek must equal one of them exactly for indexOf to find it.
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

                // The position of dayWeek in reorderdDays is also the position of its day row,
                // because the rows were added in that same order.
                TimeTableDayItem dayItem = (TimeTableDayItem) rows.get(reorderdDays.indexOf(lecItem.dayWeek));
                dayItem.children.add(lecItem);
            }
        }

        // A new adapter is built on each load over the same rows list.
        adapter = new TimeTableAdapter(getContext(), rows);
        adapter.setListener(new TimeTableAdapter.TimeTableItemClickListener() {
            @Override
            public void onItemClick(int position, int viewType, TimeTableItem item) {
                if (viewType == 0 && item instanceof TimeTableLectureItem){
                    TimeTableLectureItem lecItem = (TimeTableLectureItem)item;

                    // Declared final so the anonymous dialog listener below can capture it and
                    // pass it in the intent.
                    final AttendLectureViewingItem data = new AttendLectureViewingItem();
                    data.lectureNo = lecItem.lectureNo;
                    data.lectureType = lecItem.lectureType;
                    data.classNo = lecItem.classNo;
                    data.startTime = lecItem.startTime;
                    data.endTime = lecItem.endTime;
                    data.unitName = lecItem.unitName;
                    data.dayWeek = lecItem.dayWeek;
                    data.location = lecItem.location;
                    data.profName = lecItem.profName;
                    data.beaconAddresses = lecItem.beaconAddresses;
                    data.beaconCodes = lecItem.beaconCodes;

                    showMessage(AttendTimeTableFragment.this.getString(R.string.test_beacon_start_confirm_tag));

                    AlertDialog.Builder confirmAlert = new AlertDialog.Builder(AttendTimeTableFragment.this.getContext());
                    confirmAlert.setTitle(AttendTimeTableFragment.this.getString(R.string.dialog_tag));
                    confirmAlert.setMessage(AttendTimeTableFragment.this.getString(R.string.test_beacon_start_confirm_tag));
                    confirmAlert.setPositiveButton(AttendTimeTableFragment.this.getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMessage(AttendTimeTableFragment.this.getString(R.string.confirm_btn));

                            // 테스트 비콘 화면으로 이동
                            Intent intent = new Intent(AttendTimeTableFragment.this.getContext(), TestBeaconActivity.class);
                            // If TestBeaconActivity is already in the back stack, the activities
                            // above it are removed and that instance receives this intent instead
                            // of a new one being created.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("ATTEND_LEC_ITEM", data);
                            AttendTimeTableFragment.this.startActivity(intent);

                            // 액티비티 전환 애니메이션 지정
                            AttendTimeTableFragment.this.getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                        }
                    });
                    confirmAlert.setNegativeButton(AttendTimeTableFragment.this.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMessage(AttendTimeTableFragment.this.getString(R.string.cancel_btn));
                        }
                    });
                    // The dialog is shown only while the host activity is not finishing, so it is
                    // never attached to a window that is being torn down.
                    if(!AttendTimeTableFragment.this.getActivity().isFinishing()) {
                        confirmAlert.show();
                    }

                }
            }
        });

        timetableList.setAdapter(adapter);
    }

    /**
     * Rebuilds rows and the adapter from the database. It depends on dbHelper, so it only works
     * between onCreateView and onDestroyView.
     */
    public void reload() {
        // 시간표 데이터 불러오기
        loadData();
    }
}
