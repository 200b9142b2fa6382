/*
 * Prepares the Robolectric device and the stub server for the app's tests, and collects the steps
 * they share. In each test, startServer must run first: it starts the server, points SettingsStore
 * at it and sets device state. chooseUniversity and signIn then write the server's seed values
 * into UniversityStore and UserStore, as the app's own screens would. The waiting helpers pump the
 * main looper against a real-time deadline, because server answers arrive asynchronously. The view
 * helpers bind every adapter position directly, so tests see off-screen rows too; timetable checks
 * the student's weekly lectures against those rows.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.LectureDbHelper;
import unnamed.SettingsStore;
import unnamed.UniversityStore;
import unnamed.UserStore;

/** Puts the app on a machine like a student's phone: the stub server, a chosen university, a device. */
public final class TestEnv {
    /**
     * The seed student every test signs in as.
     */
    public static final String STUDENT = "20231234";
    /**
     * Must match the seed student's password on the stub server, or the registration login is
     * refused.
     */
    public static final String PASSWORD = "hanbit1234!";

    private TestEnv() {
    }

    public static Application app() {
        // All the stores' getInstance calls in these helpers take this one application context.
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stub server and points the app's settings at it: the device is ready, no university yet. */
    public static StubServer startServer() {
        // The server has to run before its URLs can be written into the settings.
        StubServer server = StubServer.start();
        Application app = app();
        SettingsStore settings = SettingsStore.getInstance(app);
        // Settings hold only the time server and university list URLs. The university's base URL
        // is stored by chooseUniversity or by the university screen.
        settings.setTimeServerUrl(server.timeUrl());
        settings.setUnivListUrl(server.univListUrl());
        // Granted up front, so the start screen skips its permission introduction. A test that
        // wants that introduction denies one of these again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.USE_FINGERPRINT);
        // A fixed ANDROID_ID keeps the device's identity the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a61c2d95e0b74");
        // Location and Bluetooth are switched on, so screens that check them find them enabled.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return server;
    }

    /** Stores the seed's first university as the chosen one, as the university screen does. */
    public static void chooseUniversity(StubServer server) {
        // Index 0 of the seed list, the same row the university screen test clicks.
        Data.University u = server.data().universities().get(0);
        UniversityStore store = UniversityStore.getInstance(app());
        store.reset();
        store.setUniversityCode(u.code);
        store.setUniversityName(u.name);
        store.setUniversityEName(u.englishName);
        // The stub server's base URL is stored, so every API call of the app reaches the stub.
        store.setUniversityUrl(server.baseUrl());
        // "N" lets a signed-in start go straight home. Tests that want the fingerprint check set
        // "Y" afterwards.
        store.setFingerprintUse("N");
        store.setUniversityContacts(u.contacts);
        store.setHomeUrl(u.homeUrl);
    }

    /** Stores a registered student with a token the server issued, as a login does. */
    public static void signIn(StubServer server, String userNo) {
        Data.Student s = server.data().student(userNo);
        UserStore user = UserStore.getInstance(app());
        // The token comes from the server's data, so the server accepts it until a test
        // invalidates it.
        user.setToken(server.data().issueToken(userNo));
        user.setUserId(s.userId);
        user.setSNumber(s.userNo);
        user.setStudentName(s.name);
        user.setRole(s.role);
        user.setIsCarrierCheck(s.carrierCheck);
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), at most 15 s (a scan's 10 s). */
    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock deadline is used because the looper's clock is simulated, while network
        // threads run in real time.
        long deadline = System.currentTimeMillis() + 15_000;
        // The condition is checked first, so one that already holds costs only the final idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // idle runs only tasks due now and never advances the simulated clock. Callers waiting
            // on posted delays must advance it inside their condition.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives network threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last round posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one started last, built and shown, or null. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the next
        // one or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // Comparing class names fails at once, naming the screen that was actually opened.
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("opened " + next.getComponent().getClassName());
        }
        // Built from the recorded intent, so its extras reach the new activity.
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Opens the home screen of the signed-in student and waits until it has stored the week's lectures. */
    public static ActivityController<AttendanceCheckActivity> openHome() {
        ActivityController<AttendanceCheckActivity> home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup();
        idleUntil(() -> {
            // A new helper each round opens the app's database with the version parsed from the
            // db_version resource. The finally block closes it, so polled handles do not pile up.
            LectureDbHelper db = new LectureDbHelper(app(), "lecture.sqlite", null,
                    Integer.parseInt(app().getString(R.string.db_version)));
            try {
                // A non-empty lecture table means home has stored the week's lectures.
                return !db.getLectures(db.getReadableDatabase()).isEmpty();
            } finally {
                db.close();
            }
        });
        return home;
    }

    /** Picks the screen named label in the base menu of from, and returns the screen it opened. */
    public static <T extends Activity> ActivityController<T> openFromMenu(Activity from, int label, Class<T> expected) {
        from.findViewById(R.id.base_menu_btn).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by their label text, so the helper keeps working if the menu order
        // changes.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(from.getString(label)));
        // Lets the click start the chosen screen before follow looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return follow(from, expected);
    }

    /** Every row of a list as its adapter draws it, visible on screen or not. */
    public static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each holder is created and bound directly, without layout, so every position yields
            // a fresh detached view. Clicks on it still run the bound listeners, but changes to it
            // never show in the list.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * Reads a timetable screen's day rows (day label -> lecture rows, in screen order) and checks that every
     * weekly lecture of the student is listed under the day it meets.
     */
    public static Map<String, List<View>> timetable(Activity screen, Data data) {
        Map<String, List<View>> days = new LinkedHashMap<>();
        for (View day : rows((RecyclerView) screen.findViewById(R.id.attendance_timetable_list))) {
            // Each day row holds its lectures in an inner container, one child per lecture.
            ViewGroup lectures = day.findViewById(R.id.time_table_inner_contaner_ll);
            List<View> list = new ArrayList<>();
            for (int i = 0; i < lectures.getChildCount(); i++) {
                list.add(lectures.getChildAt(i).findViewById(R.id.child_time_table_row_ll));
            }
            // The LinkedHashMap keeps screen order, so the first key is the first day shown.
            days.put(text(day, R.id.time_table_day_of_week_tag_tv), list);
        }
        for (Data.Lecture l : data.lecturesOf(STUDENT, data.currentTerm())) {
            // Special lectures have no weekly slot, so the empty list skips their meetings.
            for (Data.Meeting m : l.isSpecial() ? new ArrayList<Data.Meeting>() : l.meetings) {
                String day = dayName(m.day);
                // The one-entry map limits the search to the meeting's day. lectureRow throws if
                // the lecture is not listed there.
                lectureRow(Collections.singletonMap(day, days.get(day)), l.name);
            }
        }
        return days;
    }

    /** A day as the timetables label it. */
    public static String dayName(DayOfWeek day) {
        // DayOfWeek values run from 1 for Monday to 7 for Sunday. % 7 maps Sunday to index 0 and
        // leaves the other days unchanged: MONDAY (1) gives index 1, SUNDAY (7) gives 0.
        return "일월화수목금토".charAt(day.getValue() % 7) + "요일";
    }

    /** The row of the named lecture in a timetable. */
    public static View lectureRow(Map<String, List<View>> days, String name) {
        // The first match wins, so a name that appears on several days resolves to its earliest
        // day in map order.
        for (List<View> rows : days.values()) {
            for (View row : rows) {
                if (text(row, R.id.child_lecture_unit_tv).equals(name)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no row " + name + " in " + days.keySet());
    }

    public static String text(View view, int id) {
        // The id must name a TextView in the given view; anything else throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether the view or one below it shows the text (a TextView's text or an EditText's content). */
    public static boolean shows(View view, String text) {
        // EditText extends TextView, so an input's content counts. contentEquals compares
        // characters only.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Searches depth first and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean shows(Activity activity, String text) {
        // Starts from the decor view, so the whole window is searched, but not dialogs, which have
        // their own windows.
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Waits for the dialog with that message and presses its button (DialogInterface.BUTTON_*). */
    public static void answerDialog(String message, int button) {
        idleUntil(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Matching on the message lets the wait skip past an earlier dialog that is still the
            // latest.
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        });
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Runs the button's handler and what it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A press of the Back key (down and up), as the device sends it. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both events are sent, because Activity handles the Back key when it is released.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
