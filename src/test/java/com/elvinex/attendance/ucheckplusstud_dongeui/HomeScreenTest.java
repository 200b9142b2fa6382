package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.AppUtils;
import unnamed.AttendanceDialog;
import unnamed.AttendanceRecord;
import unnamed.CryptoUtils;
import unnamed.KeyMaterialProvider;
import unnamed.LogDbHelper;
import unnamed.SettingsStore;
import unnamed.UniversityStore;
import unnamed.UserStore;

/** The home screen against the stub server, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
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
        server.stop();
    }

    @Test
    public void homeShowsTodaysLecturesWithTimesAndStates() {
        Data.Lecture first = data.addLectureStartingNow(TestEnv.STUDENT, "E301");
        Data.AttendRecord late = new Data.AttendRecord();
        late.userNo = TestEnv.STUDENT;
        late.lectureNo = first.lectureNo;
        late.classNo = 1;
        late.week = data.currentWeek();
        late.attendType = 2;
        data.addRecord(late);

        AttendanceCheckActivity home = openHome();
        assertEquals(todays(data.currentTerm()), rows(home));
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refreshWithin30sSaysToWaitAndAfterwardsReloads() {
        AttendanceCheckActivity home = openHome();
        Data.Lecture added = data.addLectureStartingNow(TestEnv.STUDENT, "E301");

        shadowOf(home).clickMenuItem(R.id.refresh_menu_item);
        assertTrue(ShadowToast.getTextOfLatestToast().matches(
                home.getString(R.string.prevent_ddos).replace("%s", "\\d+")));
        assertFalse(rows(home).toString().contains(added.name));

        refreshLater(home);
        answered(home);
        assertEquals(todays(data.currentTerm()), rows(home)); // with the added lecture
    }

    @Test
    public void yearTermSwitchListsTermsAndLoadsTheChosenOne() {
        AttendanceCheckActivity home = openHome();
        data.addLectureStartingNow(TestEnv.STUDENT, "E301").term = 1;

        shadowOf(home).clickMenuItem(R.id.switching_menu_item);
        String title = home.getString(R.string.switching_year_term_title);
        TestEnv.idleUntil(() -> dialogTitled(title) != null);
        AlertDialog terms = dialogTitled(title);
        assertArrayEquals(new String[]{"2026년 2학기", "2026년 1학기"}, shadowOf(terms).getItems());

        shadowOf(terms).clickOnItem(1);
        answered(home);
        assertEquals(todays(data.term(2026, 1)), rows(home)); // with the lecture added to it
        assertEquals("1", UserStore.getInstance(home).getLastLectureTerm());
    }

    @Test
    public void noticeInItsWindowShowsOnceAndDontShowAgainKeepsItAway() {
        AttendanceCheckActivity home = openHome();
        // The server sends every notice; of the seed's three, one is in its window.
        List<String> current = List.of(data.currentNotices().get(0).title);
        assertEquals(current, shownNotices());

        dialogTitled(current.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        refreshLater(home);
        answered(home);
        assertEquals(current, shownNotices());
    }

    @Test
    public void storedFailedCheckInIsOfferedAndResent() throws Exception {
        Data.Lecture lecture = data.addLectureStartingNow(TestEnv.STUDENT, "E301");
        storeFailedCheckIn(lecture, "D0:39:72:A4:30:01");

        AttendanceCheckActivity home = openHome();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.log_send_dialog_default_message), shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.idleUntil(() -> storedFailedCheckIns() == 0);

        assertNotNull(data.record(TestEnv.STUDENT, lecture.lectureNo, 1, data.currentWeek(), 1));
        assertEquals(home.getString(R.string.log_send_task_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenTheServerNoLongerKnowsSendsTheUserToRegistration() {
        AttendanceCheckActivity home = openHome();
        data.invalidateTokens(TestEnv.STUDENT);

        refreshLater(home);
        TestEnv.idleUntil(home::isFinishing);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", UserStore.getInstance(home).getEncryptedToken());
    }

    @Test
    public void failedCheckInStaysOnlyWhileTheServerMayStillTakeIt() throws Exception {
        // Taken, then already processed: both dropped. From an unknown device: kept.
        Data.Lecture sent = data.addLectureStartingNow(TestEnv.STUDENT, "E301");
        Data.Lecture refused = data.addLectureStartingNow(TestEnv.STUDENT, "E301");
        storeFailedCheckIn(sent, "D0:39:72:A4:30:01");
        storeFailedCheckIn(sent, "D0:39:72:A4:30:01");
        storeFailedCheckIn(refused, "00:11:22:33:44:55");

        AttendanceCheckActivity home = openHome();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String unknownDevice = AppUtils.getErrorMessage("error.api.invalid_device", home);
        TestEnv.idleUntil(() -> storedFailedCheckIns() == 1 && ShadowToast.showedToast(unknownDevice));
        assertEquals(1, data.records(TestEnv.STUDENT, sent.lectureNo).size());
    }

    @Test
    public void homeScreenErrorPaths() throws Exception {
        Data.Lecture lecture = data.addLectureStartingNow(TestEnv.STUDENT, "E301");
        AttendanceCheckActivity home = openHome();

        // The check-in dialog reports (lno, type, attendType, cno, week): that row turns "출석".
        ListView list = home.findViewById(R.id.attendance_check_list);
        Data.Meeting meeting = lecture.meetings.get(0);
        int row = rows(home).indexOf(rowText(lecture, meeting, home.getString(R.string.attendance_row_state_none)));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        list.getAdapter().getView(row, null, list).findViewById(R.id.attendance_row_first_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            dialog = d instanceof AttendanceDialog ? d : dialog;
        }
        for (Field f : AttendanceDialog.class.getDeclaredFields()) {
            if (f.getType() == AttendanceDialog.AttendanceListener.class) {
                f.setAccessible(true);
                ((AttendanceDialog.AttendanceListener) f.get(dialog))
                        .onAttendanceRecorded(lecture.lectureNo, 1, 1, 1, data.currentWeek());
            }
        }
        assertTrue(rows(home).contains(rowText(lecture, meeting, AppUtils.getAttendTypeName(home, 1))));

        // A day without lectures comes without daydata: an empty list, no error alert.
        for (Data.Lecture l : data.lectures()) {
            l.students.remove(TestEnv.STUDENT);
        }
        refreshLater(home);
        answered(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.attendance_no_lecture_rl).getVisibility());
        assertNull(dialogTitled(home.getString(R.string.error)));

        // The year/term switch with no server: the progress goes away.
        UniversityStore.getInstance(home).setUniversityUrl("http://127.0.0.1:1/sac");
        shadowOf(home).clickMenuItem(R.id.switching_menu_item);
        View progress = home.findViewById(R.id.base_progress_pb);
        TestEnv.idleUntil(() -> progress.getVisibility() == View.GONE);
    }

    /** From the launcher to the home screen and its first getInfo.do answer. */
    private AttendanceCheckActivity openHome() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestEnv.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(intro).peekNextStartedActivity() != null;
        });
        AttendanceCheckActivity home = TestEnv.follow(intro, AttendanceCheckActivity.class).get();
        answered(home);
        return home;
    }

    /** Refresh once the 30 s have passed. */
    private static void refreshLater(AttendanceCheckActivity home) {
        UserStore.getInstance(home).setLastUpdateTime(stamp(-31_000));
        shadowOf(home).clickMenuItem(R.id.refresh_menu_item);
    }

    /** Until a getInfo.do answer is shown (it stores the server time). */
    private static void answered(AttendanceCheckActivity home) {
        TestEnv.idleUntil(() -> !SettingsStore.getInstance(home).getLastUpdateDate().isEmpty());
    }

    private static String stamp(long offsetMillis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /** "name|HH:mm ~ HH:mm|state" of each row. */
    private static List<String> rows(AttendanceCheckActivity home) {
        ListView list = home.findViewById(R.id.attendance_check_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
                if (m.day == today.getDayOfWeek() && (l.date == null || l.date.equals(today))) {
                    Data.AttendRecord r = data.record(TestEnv.STUDENT, l.lectureNo, m.classNo, term.weekOf(today), 1);
                    rows.add(rowText(l, m, r == null
                            ? TestEnv.app().getString(R.string.attendance_row_state_none)
                            : AppUtils.getAttendTypeName(TestEnv.app(), r.attendType)));
                }
            }
        }
        rows.sort(Comparator.comparing(row -> row.split("\\|")[1]));
        return rows;
    }

    private List<String> shownNotices() {
        List<String> shown = new ArrayList<>();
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
            if (d instanceof AlertDialog && title.contentEquals(String.valueOf(shadowOf(d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** A check-in now by the beacon, stored as AttendanceDialog stores one it could not send. */
    private void storeFailedCheckIn(Data.Lecture lecture, String beaconMac) throws Exception {
        AttendanceRecord record = new AttendanceRecord();
        record.lectureNo = lecture.lectureNo;
        record.classNo = 1;
        record.attendRequestType = 1;
        record.lectureWeek = data.currentWeek();
        record.attendTime = stamp(0);
        record.roomCode = lecture.roomCd;
        record.apType = "B";
        record.macAddress40 = beaconMac;
        record.correctMacYn = "Y";
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(plain)) {
            out.writeObject(record);
        }
        ByteArrayOutputStream sealed = new ByteArrayOutputStream(); // with the key getInfo.do hands out
        String iv = new String(KeyMaterialProvider.getInstance().getKey(), StandardCharsets.UTF_8);
        assertTrue(CryptoUtils.encryptToStream(CryptoUtils.sha256Key(data.recordKey), iv, plain.toByteArray(), sealed));
        LogDbHelper log = logDb();
        log.insertLog(log.getWritableDatabase(), BaseEncoding.base64().encode(sealed.toByteArray()));
        log.close();
    }

    private static LogDbHelper logDb() {
        return new LogDbHelper(TestEnv.app(), "log.sqlite", null,
                Integer.parseInt(TestEnv.app().getString(R.string.log_db_version)));
    }

    private static int storedFailedCheckIns() {
        LogDbHelper log = logDb();
        int count = log.getFailedAttendances(log.getReadableDatabase()).size();
        log.close();
        return count;
    }
}
