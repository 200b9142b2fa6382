/*
 * Shows the stored lecture list in an expanding list, scrolls it to the lecture that starts next
 * today, and lets the user run an attendance check on a lecture item. loadLectures reads the list
 * through LectureDbHelper, rebuilds the adapter in setupAdapter and picks the scroll position with
 * findNextLectureIndex; it needs bindViews, run from onCreateView, to have set the view fields
 * first. A click on an item opens a chooser that leads to one of two attendance dialogs, and both
 * send their results to updateAttendance, which edits matching items in the shared lectures list
 * and then writes the change to the database.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.View.ExpandingListView.ExpandingListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 출석체크 tab
 */
public class AttendanceCheckFragment
        extends BaseAttendanceFragment {

    /**
     * Rows for the adapter, set by loadLectures; updateAttendance edits its items in place and
     * then calls notifyDataSetChanged, and entries that are not AttendanceItem are skipped by both
     * the update and the next-lecture search.
     */
    private ArrayList<SelectableItem> lectures;

    /** 강의 목록 이 비어 있을 경우 */
    private RelativeLayout noLectureView;

    /** 강의 목록 view */
    private ExpandingListView lectureList;

    /** attendance list adapter */
    private AttendanceAdapter adapter;

    /** DB helper */
    private LectureDbHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so nothing is attached here and the fragment framework adds
        // the returned view; the views are bound before returning so later loadLectures calls can
        // use them.
        View rootView = inflater.inflate(R.layout.attendance_check_fragment, null);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper left by the most recent loadLectures or updateAttendance call, then
        // clears the field so a repeated destroy does not close it twice.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /***
     * 화면 요소 초기화
     * @param view
     */
    private void bindViews(View view) {
        // loadLectures and setupAdapter rely on these two fields, so they can only work after
        // onCreateView has run.
        lectureList = (ExpandingListView) view.findViewById(R.id.attendance_check_list);

        noLectureView = (RelativeLayout) view.findViewById(R.id.attendance_no_lecture_rl);
    }

    /**
     * 강의 목록 로딩
     */
    public void loadLectures(boolean checkLatest) {
        // Each load builds a new helper and stores it in the field, so onDestroyView closes the
        // latest one; the db_version string is parsed before the try block, so a non-numeric value
        // throws to the caller instead of being ignored.
        dbHelper = new LectureDbHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        // Any exception in these steps stops the remaining ones without any message or change to
        // the caller.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // checkLatest is passed through to getLectures unchanged; the database is closed as
            // soon as the list is read, before any view work.
            lectures = dbHelper.getLectures(db, checkLatest);
            db.close();

            // The adapter is rebuilt on every load, replacing any earlier adapter and its
            // listener.
            setupAdapter();

            // An empty result hides the list and shows the placeholder; otherwise the reverse, and
            // the list scrolls to the lecture starting soonest after now.
            if (lectures.size() == 0) {
                lectureList.setVisibility(View.GONE);
                noLectureView.setVisibility(View.VISIBLE);
            } else {
                lectureList.setVisibility(View.VISIBLE);
                noLectureView.setVisibility(View.GONE);
                lectureList.setSelection(findNextLectureIndex());
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    public int getItemCount() {
        // Returns 0 until loadLectures has stored a list.
        return (lectures != null ? lectures.size() : 0);
    }

    /**
     * 출석 정보 갱신
     * @param lectureNo 과목 코드
     * @param attendRequestType 출석요청 타입
     * @param attendStatus 출석요청 상태값
     * @param week 주차
     * @param classNo - 반
     */
    private void updateAttendance(int lectureNo, int attendRequestType, int attendStatus, int week, int classNo) {
        UserStore pref = UserStore.getInstance(getContext());
        // When the flag reads "N" in any letter case, nothing changes: neither the in-memory items
        // nor the database are touched.
        if (pref.getNewUnivVersionUserYn().equalsIgnoreCase("N")) {
            return;
        }

        if (lectures != null && lectures.size() > 0) {
            // The loop does not stop at the first hit, so every item matching lectureNo,
            // lectureWeek and classNo is changed, and the adapter is notified once per match.
            for (int i = 0; i < lectures.size(); i++) {
                if (lectures.get(i) instanceof AttendanceItem) {
                    AttendanceItem item = (AttendanceItem) lectures.get(i);

                    // step 1. update item object
                    if (item.lectureNo == lectureNo && item.lectureWeek == week && item.classNo == classNo) {
                        // 출석요청 타입에 따라 출석 상태 변경
                        switch (attendRequestType) {
                            // Types 1 and 4 both overwrite attendStatus with the given value as
                            // text.
                            case 1:
                                item.attendStatus = String.valueOf(attendStatus);
                                break;
                            case 2:
                                // Type 2 keeps a status already equal to "1" and otherwise sets
                                // "2", and stores the given value in attendType instead; for
                                // example status "1" with value 3 stays "1" and attendType becomes
                                // "3", while status "0" becomes "2".
                                if (TextUtils.isEmpty(item.attendStatus) ||
                                        !item.attendStatus.equalsIgnoreCase("1")) {
                                    item.attendStatus = "2";
                                }

                                item.attendType = String.valueOf(attendStatus);
                                break;
                            case 3:
                                // Type 3 changes only attendAuthType.
                                item.attendAuthType = String.valueOf(attendStatus);
                                break;
                            case 4:
                                item.attendStatus = String.valueOf(attendStatus);
                                break;
                            default:
                                // An unknown type leaves the item as it is apart from this log
                                // line, yet the adapter is still notified and the database update
                                // below still runs with that type.
                                AppLog.logDebug("출석 상태 기록 실패, attendRequestType : " + attendRequestType);
                                break;
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // step 2. update db
        dbHelper = new LectureDbHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        // Runs even when no item in memory matched or the list is null. The new helper replaces
        // the field that is closed in onDestroyView().
        dbHelper.updateAttendance(dbHelper.getWritableDatabase(), lectureNo, attendRequestType, attendStatus, week, classNo);
    }

    /***
     * 강의 목록에서 현재 시각 이후 가장 가까운 시작 시간의 강의 index 추출
     * @return 강의 index
     */
    private int findNextLectureIndex() {
        // Position 0 is returned when no lecture starts later today or when no start time can be
        // read.
        int lectureIndex = 0;
        if (lectures != null && lectures.size() > 0) {
            // Seconds are zeroed here and on every start time below, and each start time is placed
            // on today's date.
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(new Date());
            currentCal.set(Calendar.SECOND, 0);

            Date currentTime = new Date(currentCal.getTimeInMillis());
            // Smallest positive gap found so far, in milliseconds.
            long diff = Long.MAX_VALUE;

            for (int i = 0; i < lectures.size(); i++) {
                if (lectures.get(i) instanceof AttendanceItem) {
                    AttendanceItem item = (AttendanceItem) lectures.get(i);

                    if (TextUtils.isEmpty(item.startTime)) {
                        continue;
                    }

                    // startTime is read as hour and minute parts split at ":"; an empty or
                    // non-digit part skips the item.
                    String h = item.startTime.split(":")[0];
                    String m = item.startTime.split(":")[1];

                    if (TextUtils.isEmpty(h) || !TextUtils.isDigitsOnly(h) ||
                            TextUtils.isEmpty(m) || !TextUtils.isDigitsOnly(m)) {
                        continue;
                    }

                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(new Date());
                    startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(item.startTime.split(":")[0]));
                    startCal.set(Calendar.MINUTE, Integer.parseInt(item.startTime.split(":")[1]));
                    startCal.set(Calendar.SECOND, 0);


                    Date startTime = new Date(startCal.getTimeInMillis());
                    // Only starts strictly after now count, and a tie keeps the earlier index
                    // because newDiff must be smaller; at 10:30 with starts 09:00, 11:00 and
                    // 13:00, 09:00 is skipped, 11:00 gives 30 minutes and 13:00 gives 150, so
                    // index 1 is returned.
                    if (currentTime.before(startTime)) {
                        long newDiff = startTime.getTime() - currentTime.getTime();
                        if (newDiff < diff) {
                            diff = newDiff;
                            lectureIndex = i;
                        }
                    }
                }
            }
        }

        // The index counts every entry in lectures, including non-AttendanceItem ones, and goes
        // straight to setSelection.
        return lectureIndex;
    }

    /***
     * 어답터 생성
     */
    private void setupAdapter() {
        // Built over the current lectures; the listener routes item events back into this
        // fragment.
        adapter = new AttendanceAdapter(getContext(), lectures);
        adapter.setItemListener(new AttendanceAdapter.ItemListener() {
            @Override
            public void onLectureOpen(AttendanceItem attendItem) {
                showMessage(String.format(getResources().getString(R.string.tts_open_attend_block), attendItem.lectureName));
            }

            @Override
            public void onAttendClick(final int attendType, final AttendanceItem item) {
                // Lecture types 3 and 6 go to the else branch and only get the
                // cannot_attend_in_rest_tag message; all other types continue by attendType.
                if (item.lectureType != 3 && item.lectureType != 6) {
                    // attendType 1 and 2 open the same three-button chooser with different title
                    // and announcement strings; any other value does nothing.
                    switch (attendType) {
                        case 1:
                            showMessage(item.lectureName + getResources().getString(R.string.tts_try_first_attend));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getString(R.string.attendant_first_btn));
                            builder.setMessage(getString(R.string.msg_select_auth_type));
                            // The positive button leads to AttendanceDialog and the negative one
                            // to AttendanceCheckDialog; each is built on click with the same item
                            // and attendType, and both pass recorded results to updateAttendance.
                            builder.setPositiveButton(getString(R.string.btn_auto_auth_attend),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            AttendanceDialog auto = new AttendanceDialog(getContext(), getString(R.string.attendant_first_btn),
                                                    item, attendType);

                                            auto.setAttendanceListener(new AttendanceDialog.AttendanceListener() {
                                                @Override
                                                public void onAttendanceMessage(int attendType, String message) {
                                                    showMessage(message);
                                                }

                                                @Override
                                                public void onAttendanceRecorded(int lectureNo, int attendRequestType, int attendStatus, int classNo, int week) {
                                                    AppLog.logError("출석체크 완료, lno : " + lectureNo + " attendType : " + attendStatus);
                                                    // AttendanceDialog delivers classNo before week, so
                                                    // the arguments are reordered here to fit
                                                    // updateAttendance.
                                                    updateAttendance(lectureNo, attendRequestType, attendStatus, week, classNo);
                                                }
                                            });

                                            // show() is skipped when getActivity() reports finishing or the
                                            // dialog is already up.
                                            if (!getActivity().isFinishing() && !auto.isShowing()) {
                                                auto.show();
                                            }
                                        }
                                    });

                            builder.setNegativeButton(getString(R.string.btn_code_auth_attend),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            AttendanceCheckDialog manual = new AttendanceCheckDialog(getContext(),
                                                    getString(R.string.attendant_authcode_long_btn),
                                                    item, attendType);

                                            manual.setAttendListener(new AttendanceCheckDialog.AttendListener() {
                                                @Override
                                                public void onAttendStatus(int lectureNo, String message) {
                                                    showMessage(message);
                                                }

                                                @Override
                                                public void onAttendResult(int lectureNo, int attendRequestType, int attendStatus, int week, int classNo) {
                                                    AppLog.logError("출석체크 완료, lno : " + lectureNo + " attendType : " + attendStatus);
                                                    // AttendanceCheckDialog already delivers week before
                                                    // classNo, matching updateAttendance's order.
                                                    updateAttendance(lectureNo, attendRequestType, attendStatus, week, classNo);
                                                }
                                            });

                                            // Cancelling the code dialog reports the ok string
                                            // through showMessage.
                                            manual.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    showMessage(getResources().getString(R.string.ok));
                                                }
                                            });

                                            // The code dialog also requires isAdded(); the automatic
                                            // dialog does not check it.
                                            if (isAdded() &&
                                                    !getActivity().isFinishing() && !manual.isShowing()) {
                                                manual.show();
                                            }
                                        }
                                    });

                            // The cancel button has no listener, so it only dismisses the chooser.
                            builder.setNeutralButton(getString(R.string.cancel_btn), null);
                            // The chooser itself is shown only while the activity is not
                            // finishing.
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                            break;
                        // Same flow as case 1, with the half-attendance title and announcement
                        // strings.
                        case 2:
                            showMessage(item.lectureName + getResources().getString(R.string.tts_try_half_attend));
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                            builder2.setTitle(getString(R.string.attendant_half_btn));
                            builder2.setMessage(getString(R.string.msg_select_auth_type));
                            builder2.setPositiveButton(getString(R.string.btn_auto_auth_attend),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AttendanceDialog auto = new AttendanceDialog(getContext(), getString(R.string.attendant_half_btn),
                                                    item, attendType);

                                            auto.setAttendanceListener(new AttendanceDialog.AttendanceListener() {
                                                @Override
                                                public void onAttendanceMessage(int attendType, String message) {
                                                    showMessage(message);
                                                }

                                                @Override
                                                public void onAttendanceRecorded(int lectureNo, int attendRequestType, int attendStatus, int classNo, int week) {
                                                    AppLog.logError("출석체크 완료, lno : " + lectureNo + " attendType : " + attendStatus);
                                                    // Same classNo and week reordering as in case 1.
                                                    updateAttendance(lectureNo, attendRequestType, attendStatus, week, classNo);
                                                }
                                            });

                                            if (!getActivity().isFinishing() && !auto.isShowing()) {
                                                auto.show();
                                            }
                                        }
                                    });

                            builder2.setNegativeButton(getString(R.string.btn_code_auth_attend),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            AttendanceCheckDialog manual = new AttendanceCheckDialog(getContext(),
                                                    getString(R.string.attendant_authcode_long_btn),
                                                    item, attendType);

                                            manual.setAttendListener(new AttendanceCheckDialog.AttendListener() {
                                                @Override
                                                public void onAttendStatus(int lectureNo, String message) {
                                                    showMessage(message);
                                                }

                                                @Override
                                                public void onAttendResult(int lectureNo, int attendRequestType, int attendStatus, int week, int classNo) {
                                                    AppLog.logError("출석체크 완료, lno : " + lectureNo + " attendType : " + attendStatus);
                                                    updateAttendance(lectureNo, attendRequestType, attendStatus, week, classNo);
                                                }
                                            });

                                            manual.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    showMessage(getResources().getString(R.string.ok));
                                                }
                                            });

                                            if (isAdded() &&
                                                    !getActivity().isFinishing() && !manual.isShowing()) {
                                                manual.show();
                                            }
                                        }
                                    });

                            builder2.setNeutralButton(getString(R.string.cancel_btn), null);

                            if (!getActivity().isFinishing()) {
                                builder2.show();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // The same string goes both to showMessage and to a short Toast.
                    showMessage(getString(R.string.cannot_attend_in_rest_tag));
                    Toast.makeText(getContext(), getString(R.string.cannot_attend_in_rest_tag), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The adapter is attached only after its listener is set, so the first clicks already
        // reach it.
        lectureList.setAdapter(adapter);
    }
}
