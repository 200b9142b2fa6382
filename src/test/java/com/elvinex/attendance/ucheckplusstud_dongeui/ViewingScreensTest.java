/*
 * Checks the timetable, a lecture's attendance history and the special-lecture list against the
 * stub server's seed data. setUp starts the server, chooses a university and signs the seed
 * student in before every test. Each test then opens home through TestEnv.openHome, which waits
 * for the lectures to be stored, and reaches the screens through the base menu. The expected
 * values are computed from Data directly and compared with what the adapters bind.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.SpecialLectureViewingActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.SpecialViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.TimeTableActivity;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.UserStore;

/** Issue 8: the timetable, a lecture's attendance history, the special lectures. */
@RunWith(RobolectricTestRunner.class)
public class ViewingScreensTest {
    /** The count boxes with their counts, in the order of attend_type "1".."7", after the total. */
    private static final int[][] BOXES = {
            {R.id.attend_viewing_detail_total_block_ll, R.id.attend_viewing_detail_total_cnt_tv},
            {R.id.attend_viewing_detail_attended_block_ll, R.id.attend_viewing_detail_attended_cnt_tv},
            {R.id.attend_viewing_detail_lateness_block_ll, R.id.attend_viewing_detail_lateness_cnt_tv},
            {R.id.attend_viewing_detail_early_leave_block_ll, R.id.attend_viewing_detail_early_leave_cnt_tv},
            {R.id.attend_viewing_detail_not_attended_block_ll, R.id.attend_viewing_detail_not_attended_cnt_tv},
            {R.id.attend_viewing_detail_rest_lecture_block_ll, R.id.attend_viewing_detail_rest_lecture_cnt_tv},
            {R.id.attend_viewing_detail_half_attended_block_ll, R.id.attend_viewing_detail_half_attended_cnt_tv},
            {R.id.attend_viewing_detail_cant_lecture_block_ll, R.id.attend_viewing_detail_cant_lecture_cnt_tv}};

    /**
     * Stopped in tearDown, and once mid-test to make a refresh fail.
     */
    private StubServer server;
    /**
     * The server's live data. Lectures added or tokens invalidated here are seen by the app's next
     * request.
     */
    private Data data;

    @Before
    public void setUp() {
        server = TestEnv.startServer();
        data = server.data();
        TestEnv.chooseUniversity(server);
        TestEnv.signIn(server, TestEnv.STUDENT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void timetableShowsTheWeekAndALectureOpensItsHistoryWhoseBoxesFilter() {
        AttendanceCheckActivity home = TestEnv.openHome().get();
        Activity timetable = TestEnv.openFromMenu(home, R.string.menu_viewing_and_time_table, TimeTableActivity.class).get();

        Map<String, List<View>> days = TestEnv.timetable(timetable, data);
        // One row for each day of the week.
        assertEquals(7, days.size());
        // The list starts at today, not at Monday.
        assertEquals(TestEnv.dayName(LocalDate.now().getDayOfWeek()), days.keySet().iterator().next());

        Data.Lecture lecture = data.lecture(101);
        TestEnv.lectureRow(days, lecture.name).performClick();
        // Turning the phone builds the history screen again, for the same lecture.
        Activity history = TestEnv.follow(timetable, AttendanceViewingDetailActivity.class).recreate().get();
        RecyclerView list = history.findViewById(R.id.attendance_viewing_detail_list);
        // The history arrives from the server after the screen is built, so the test waits for
        // rows.
        TestEnv.idleUntil(() -> list.getAdapter().getItemCount() > 0);

        int[] counts = new int[8];
        for (Data.AttendRecord r : data.records(TestEnv.STUDENT, lecture.lectureNo)) {
            // Records with requestType 3 are left out of every count, since the screen is expected
            // to leave them out.
            if (r.requestType == 3) {
                continue;
            }
            // Index 0 is the total, and indexes 1 to 7 follow attendType, in BOXES order. For
            // example, two records of type 3 and one with requestType 3 give counts[0] = 2 and
            // counts[3] = 2.
            counts[0]++;
            counts[r.attendType]++;
        }
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals("box " + i, String.valueOf(counts[i]), text(history, BOXES[i][1]));
            // Clicking a box filters the list to that box's records. The total box brings all of
            // them back.
            history.findViewById(BOXES[i][0]).performClick();
            assertEquals("rows of box " + i, counts[i], list.getAdapter().getItemCount());
        }
        // After the lateness filter, every bound row must show the lateness label.
        history.findViewById(R.id.attend_viewing_detail_lateness_block_ll).performClick();
        for (View row : TestEnv.rows(list)) {
            assertEquals("지각", TestEnv.text(row, R.id.attend_viewing_detail_attend_state_tv));
        }
    }

    @Test
    public void specialLecturesNewestFirstRefreshAndOneOpensItsHistory() {
        AttendanceCheckActivity home = TestEnv.openHome().get();
        Activity specials = TestEnv.openFromMenu(home, R.string.menu_special_viewing_attendance,
                SpecialLectureViewingActivity.class).get();
        RecyclerView list = specials.findViewById(R.id.special_viewing_list);
        // The list is loaded from the server after the screen opens.
        TestEnv.idleUntil(() -> list.getAdapter().getItemCount() > 0);

        List<Data.Lecture> mine = new ArrayList<>();
        for (Data.Lecture l : data.lectures()) {
            if (l.isSpecial() && l.students.contains(TestEnv.STUDENT)) {
                mine.add(l);
            }
        }
        // The expected order is the student's special lectures, newest date first.
        mine.sort((a, b) -> b.date.compareTo(a.date));
        assertEquals(names(mine), specialNames(list));

        Data.Lecture added = new Data.Lecture();
        added.name = "새 특강";
        added.teacher = "홍길동";
        added.roomCd = "A100";
        added.lectureType = 4;
        added.sLectureType = "1";
        // The test expects this lecture first, so its date must be newer than every seeded
        // special.
        added.date = LocalDate.now().plusDays(20);
        added.students.add(TestEnv.STUDENT);
        // One meeting, on the weekday of its own date.
        added.meetings.add(new Data.Meeting(1, added.date.getDayOfWeek(), LocalTime.of(10, 0), LocalTime.of(11, 0)));
        data.addLecture(added);
        // The refresh requests the list again, which now includes the added lecture.
        shadowOf(specials).clickMenuItem(R.id.refresh_menu_item);
        // Waits for exactly one more row than before.
        TestEnv.idleUntil(() -> list.getAdapter().getItemCount() == mine.size() + 1);
        assertEquals(added.name, specialNames(list).get(0));

        // In newest-first order the oldest lecture is last, so its row is the last one bound.
        Data.Lecture oldest = mine.get(mine.size() - 1);
        List<View> rows = TestEnv.rows(list);
        rows.get(rows.size() - 1).findViewById(R.id.special_viewing_row_ll).performClick();
        // Clicking a detached bound row still starts the detail screen. recreate rebuilds it as a
        // rotation would.
        Activity detail = TestEnv.follow(specials, SpecialViewingDetailActivity.class).recreate().get();
        TestEnv.idleUntil(() -> ((RecyclerView) detail.findViewById(R.id.attendance_viewing_detail_list))
                .getAdapter().getItemCount() > 0);
        assertEquals(oldest.name, text(detail, R.id.attendance_viewing_lecture_detail_unit_name_tv));
        // The detail's total counts every record of the lecture, with no requestType filter.
        assertEquals(String.valueOf(data.records(TestEnv.STUDENT, oldest.lectureNo).size()),
                text(detail, R.id.attend_viewing_detail_total_cnt_tv));

        // A refresh that cannot reach the server leaves no row of the old list on screen.
        server.stop();
        shadowOf(specials).clickMenuItem(R.id.refresh_menu_item);
        TestEnv.idleUntil(() -> specials.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        // The list is cleared, not left showing the old rows.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void anExpiredTokenSendsTheStudentToRegistration() {
        AttendanceCheckActivity home = TestEnv.openHome().get();
        Activity timetable = TestEnv.openFromMenu(home, R.string.menu_viewing_and_time_table, TimeTableActivity.class).get();

        // Kills all of the student's tokens on the server; the app still holds one.
        data.invalidateTokens(TestEnv.STUDENT);
        TestEnv.lectureRow(TestEnv.timetable(timetable, data), data.lecture(101).name).performClick();
        assertSignedOut(TestEnv.follow(timetable, AttendanceViewingDetailActivity.class).get());

        // A fresh token is stored and then killed too, so the second screen meets its own refused
        // token.
        TestEnv.signIn(server, TestEnv.STUDENT);
        data.invalidateTokens(TestEnv.STUDENT);
        assertSignedOut(TestEnv.openFromMenu(timetable, R.string.menu_special_viewing_attendance,
                SpecialLectureViewingActivity.class).get());
    }

    private static void assertSignedOut(Activity screen) {
        // A screen that gets its token refused finishes itself.
        TestEnv.idleUntil(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        // Registration opens with CLEAR_TASK, so no earlier screen stays behind it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The stored token is cleared as part of the sign-out.
        assertEquals("", UserStore.getInstance(TestEnv.app()).getEncryptedToken());
    }

    private static String text(Activity screen, int id) {
        // Looks in the whole window, so boxes outside the list are found as well.
        return TestEnv.text(screen.getWindow().getDecorView(), id);
    }

    private static List<String> names(List<Data.Lecture> lectures) {
        List<String> names = new ArrayList<>();
        for (Data.Lecture l : lectures) {
            names.add(l.name);
        }
        return names;
    }

    private static List<String> specialNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : TestEnv.rows(list)) {
            names.add(TestEnv.text(row, R.id.special_viewing_lecture_unit_name_tv));
        }
        return names;
    }
}
