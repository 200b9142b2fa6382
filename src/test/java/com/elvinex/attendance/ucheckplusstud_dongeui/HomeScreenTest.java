/*
 * Exercises the home attendance screen, started from the launcher through the intro screen,
 * against a stub server. Before each test, a university is chosen on that server and the student
 * is signed in. Helpers read back what the screen shows, such as list rows as name|time|state
 * strings and shown dialogs by title. They compare it with an expectation built from the stub's
 * data for the same day and term. A refresh within 30 seconds of the last is refused, so
 * refreshLater shifts the default time zone a minute ahead instead of waiting. tearDown puts back
 * the zone captured when the test object was made.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Gcm.RegistrationIntentService;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.SettingsStore;
import unnamed.UserStore;

/** The home screen against the stub server, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /** The states a row shows for attend_type 1..7. */
    private static final String[] TYPES = {"", "출석", "지각", "결석", "출석 인정", "휴강", "조퇴", "출석 불가"};

    /**
     * Captured when the test instance is created, before refreshLater shifts the default zone, so
     * tearDown can restore it for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StubServer server;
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
        TimeZone.setDefault(zone);
        server.stop();
    }

    @Test
    public void homeShowsTodaysLecturesWithTimesAndStates() {
        // Starting now means it meets today, so it appears among the expected rows.
        Data.Lecture first = data.addLectureStartingNow(TestEnv.STUDENT, "E301");
        // A record for this week and class 1 with attendType 2 makes that row show TYPES[2]
        // instead of the no-record text.
        Data.AttendRecord late = new Data.AttendRecord();
        late.userNo = TestEnv.STUDENT;
        late.lectureNo = first.lectureNo;
        late.classNo = 1;
        late.week = data.currentWeek();
        late.attendType = 2;
        data.addRecord(late);

        AttendanceCheckActivity home = openHome();
        // The expected rows are computed from the stub's data rather than written out, so seeded
        // lectures meeting today count as well.
        assertEquals(todays(data.currentTerm()), rows(home));
        // Opening the home screen also starts the push registration service.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refreshWithin30sSaysToWaitAndAfterwardsReloads() {
        AttendanceCheckActivity home = openHome();
        // Added after the first load, so it can only appear once a reload is accepted.
        Data.Lecture added = data.addLectureStartingNow(TestEnv.STUDENT, "E301");

        shadowOf(home).clickMenuItem(R.id.refresh_menu_item);
        // The %s in the wait message becomes a digit pattern because the number of seconds left
        // varies.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(
                home.getString(R.string.prevent_ddos).replace("%s", "\\d+")));
        // The refused refresh loads nothing, so the new lecture's name is absent.
        assertFalse(rows(home).toString().contains(added.name));

        refreshLater(home);
        answered(home);
        assertEquals(todays(data.currentTerm()), rows(home)); // with the added lecture
    }

    @Test
    public void yearTermSwitchListsTermsAndLoadsTheChosenOne() {
        AttendanceCheckActivity home = openHome();
        // Term 1 moves the new lecture into the other term, so it only appears after switching to
        // that term.
        data.addLectureStartingNow(TestEnv.STUDENT, "E301").term = 1;

        shadowOf(home).clickMenuItem(R.id.switching_menu_item);
        String title = home.getString(R.string.switching_year_term_title);
        TestEnv.idleUntil(() -> dialogTitled(title) != null);
        AlertDialog terms = dialogTitled(title);
        // Terms are listed newest first; item 1 is the earlier term clicked below.
        assertArrayEquals(new String[]{"2026년 2학기", "2026년 1학기"}, shadowOf(terms).getItems());

        shadowOf(terms).clickOnItem(1);
        answered(home);
        assertEquals(todays(data.term(2026, 1)), rows(home)); // with the lecture added to it
        // The chosen term is saved as the last lecture term.
        assertEquals("1", UserStore.getInstance(home).getLastLectureTerm());
    }

    @Test
    public void noticeInItsWindowShowsOnceAndDontShowAgainKeepsItAway() {
        AttendanceCheckActivity home = openHome();
        // The server sends every notice; of the seed's three, one is in its window.
        List<String> current = List.of(data.currentNotices().get(0).title);
        assertEquals(current, shownNotices());

        // Robolectric keeps every shown dialog in getShownDialogs, so if the notice appeared again
        // after the reload, its title would be listed twice.
        dialogTitled(current.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        refreshLater(home);
        answered(home);
        assertEquals(current, shownNotices());
    }

    @Test
    public void tokenTheServerNoLongerKnowsSendsTheUserToRegistration() {
        AttendanceCheckActivity home = openHome();
        // Dropping every token of the student makes the next request fail as an unknown token.
        data.invalidateTokens(TestEnv.STUDENT);

        refreshLater(home);
        TestEnv.idleUntil(home::isFinishing);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK removes the home screen from the back stack under registration.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", UserStore.getInstance(home).getEncryptedToken());
    }

    @Test
    public void homeScreenErrorPaths() {
        AttendanceCheckActivity home = openHome();

        // A day without lectures comes without daydata: an empty list, no error alert.
        for (Data.Lecture l : data.lectures()) {
            l.students.remove(TestEnv.STUDENT);
        }
        refreshLater(home);
        answered(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.attendance_no_lecture_rl).getVisibility());
        // No alert titled with the error string was shown for the empty day.
        assertNull(dialogTitled(home.getString(R.string.error)));

        // The year/term switch with no server: the progress goes away.
        server.stop();
        // With the server stopped the term request fails; only the progress indicator being hidden
        // again is checked.
        shadowOf(home).clickMenuItem(R.id.switching_menu_item);
        View progress = home.findViewById(R.id.base_progress_pb);
        TestEnv.idleUntil(() -> progress.getVisibility() == View.GONE);
    }

    /** From the launcher to the home screen and its first getInfo.do answer. */
    private AttendanceCheckActivity openHome() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The intro screen moves on after a delay; each poll advances the main looper 200 ms until
        // it has started the next Activity.
        TestEnv.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(intro).peekNextStartedActivity() != null;
        });
        AttendanceCheckActivity home = TestEnv.follow(intro, AttendanceCheckActivity.class).get();
        answered(home);
        return home;
    }

    /** Refresh once the 30 s have passed: the phone's clock (its zone) moves a minute on. */
    private static void refreshLater(AttendanceCheckActivity home) {
        // The offset is in whole minutes plus one. For example, 9 hours is 540, which gives 541
        // and GMT+09:01. Minus 5 hours is -300, which gives -299 and GMT-04:59. Either way local
        // time reads a minute later.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000 + 1;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)));
        shadowOf(home).clickMenuItem(R.id.refresh_menu_item);
    }

    /** Until a getInfo.do answer is shown (it stores the server time). */
    private static void answered(AttendanceCheckActivity home) {
        // An empty last-update date means no getInfo.do answer has been handled yet.
        TestEnv.idleUntil(() -> !SettingsStore.getInstance(home).getLastUpdateDate().isEmpty());
    }

    /** "name|HH:mm ~ HH:mm|state" of each row. */
    private static List<String> rows(AttendanceCheckActivity home) {
        ListView list = home.findViewById(R.id.attendance_check_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asking the adapter with no recycled view builds every row, including those that are
            // not on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.attendance_row_lecture_name_tv) + "|" + text(row, R.id.attendance_row_time_tv)
                    + "|" + text(row, R.id.attendance_row_state_tv));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String rowText(Data.Lecture l, Data.Meeting m, String state) {
        return l.name + "|" + m.start + " ~ " + m.end + "|" + state;
    }

    /** The student's lectures of the term meeting today, with this week's state, by start time. */
    private List<String> todays(Data.Term term) {
        LocalDate today = data.today();
        List<String> rows = new ArrayList<>();
        for (Data.Lecture l : data.lecturesOf(TestEnv.STUDENT, term)) {
            for (Data.Meeting m : l.meetings) {
                // A lecture with a date only counts on that date; one without counts on every
                // matching weekday.
                if (m.day == today.getDayOfWeek() && (l.date == null || l.date.equals(today))) {
                    // The record is looked up for the term's week containing today, the same week
                    // the screen shows.
                    Data.AttendRecord r = data.record(TestEnv.STUDENT, l.lectureNo, m.classNo, term.weekOf(today), 1);
                    rows.add(rowText(l, m, r == null
                            ? TestEnv.app().getString(R.string.attendance_row_state_none)
                            : TYPES[r.attendType]));
                }
            }
        }
        // The time column is "HH:mm ~ HH:mm", so sorting it as text orders rows by start time.
        rows.sort(Comparator.comparing(row -> row.split("\\|")[1]));
        return rows;
    }

    private List<String> shownNotices() {
        List<String> shown = new ArrayList<>();
        // Every shown dialog is checked against every notice title, so a notice shown twice is
        // counted twice.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            for (Data.Notice n : data.notices()) {
                if (n.title.equals(String.valueOf(shadowOf(d).getTitle()))) {
                    shown.add(n.title);
                }
            }
        }
        return shown;
    }

    private static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            if (d instanceof AlertDialog && title.contentEquals(String.valueOf(shadowOf(d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
