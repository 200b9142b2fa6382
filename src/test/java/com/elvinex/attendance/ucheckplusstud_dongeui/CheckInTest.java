/*
 * Runs check-in flows end to end against a stub server with a signed-in student and BLE reported
 * available. Each test adds a lecture starting now in a room and opens the home screen until that
 * lecture's row appears. The row's attend button then gives a chooser: the positive button leads
 * to the automatic beacon or fingerprint check, the negative one to the code dialog. NFC tags
 * arrive instead through the start screen. BLE scans are driven by calling the callback registered
 * with the shadow LE scanner, classic scans by ACTION_FOUND broadcasts, and outcomes are read from
 * dialog views and the server's stored attendance records.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.NFCAttendanceActivity;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.AttendanceItem;
import unnamed.LogDbHelper;
import unnamed.UniversityStore;

/** Check-in from the home screen: the beacon dialog, the code dialog, and an NFC tag through the start screen. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    private StubServer server;
    /**
     * Built lazily by home() and reused by every helper within a test; setting it to null forces a
     * fresh home screen on the next call.
     */
    private AttendanceCheckActivity home;

    @Before
    public void setUp() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        TestEnv.signIn(server, TestEnv.STUDENT);
        // The BLE feature is on by default; one test turns it off before its classic-discovery
        // case.
        ble(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void beaconOfTheRoomChecksInAndServerRecordsIt() {
        Data.Lecture lecture = lectureNow("E301", "자료구조 특강");
        // The first check-in sets the lock password: a new one, a mismatch (start over), then one confirmed.
        Dialog dialog = autoDialog(chooser(lecture.name), "2580", "1111", "2580", "2580");
        assertTrue(ShadowToast.showedToast("두 번 입력한 비밀번호가 다릅니다. 처음부터 다시 입력해 주세요."));
        // E301's beacon address is fed at RSSI -60 through the first registered LE callback, as if
        // the scanner had reported it.
        bleCallback().onScanResult(1, new ScanResult(device("D0:39:72:A4:30:01"), null, -60, 0));
        waitResult(dialog);

        assertEquals(R.drawable.check_green, icon(dialog));
        assertTrue(text(dialog, R.id.attendance_check_dialog_result_state_tv).startsWith("출석"));
        // The server's record keeps the beacon's MAC and attend type 1 for this beacon check-in.
        Data.AttendRecord record = server.data().records(TestEnv.STUDENT, lecture.lectureNo).get(0);
        assertEquals("D0:39:72:A4:30:01", record.macAddress);
        assertEquals(1, record.attendType);
        ListView list = home.findViewById(R.id.attendance_check_list);
        int pos = row(list, lecture.name);
        // The row's view is built from the adapter, so the home list must show the new state as
        // well as the dialog.
        assertEquals("출석", TestEnv.text(list.getAdapter().getView(pos, null, list), R.id.attendance_row_state_tv));
    }

    @Test
    public void codeCheckInSendsTheCodeAndShowsTheServersAnswer() {
        Data.Lecture lecture = lectureNow("E405", "코드 출석 강의");
        AlertDialog chooser = chooser(lecture.name);
        // The chooser's negative button opens the code dialog instead of the automatic check.
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The wrong code comes first: the server's refusal is shown and the same dialog accepts a
        // second try.
        sendCode(dialog, "9999");
        assertEquals("인증번호가 올바르지 않습니다.", text(dialog, R.id.attendance_code_dialog_result_message_tv));
        sendCode(dialog, "1234");
        assertTrue(text(dialog, R.id.attendance_code_dialog_result_state_tv).startsWith("출석"));
        assertEquals("1234", server.data().records(TestEnv.STUDENT, lecture.lectureNo).get(0).authCode);
    }

    @Test
    public void nfcTagOfTheRoomChecksInTheLectureNow() {
        Data.Lecture lecture = lectureNow("E301", "NFC 강의");
        homeShows(lecture.name);
        TextView result = tapTag();
        // Waits for the result text's first line to be the attended state before reading the
        // server's record.
        TestEnv.idleUntil(() -> result.getText().toString().startsWith("출석\n"));
        Data.AttendRecord record = server.data().records(TestEnv.STUDENT, lecture.lectureNo).get(0);
        assertEquals("NFC-E301", record.localName);
        // The tag's NDEF text becomes the local name, and its id bytes {4, 0x2a, 7} become the MAC
        // as colon-separated upper-case hex, "04:2A:07".
        assertEquals("04:2A:07", record.macAddress);

        // A tag without NDEF data (found by its tech) opens the NFC screen too; its id names no room here.
        Intent plain = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        // The id 04:2A:08 differs from the E301 tag in its last byte, so no room matches it.
        plain.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{4, 0x2a, 8}, new int[]{1}, new Bundle[]{new Bundle()}, 0L));
        // create() alone is enough: the start screen forwards the tag to the NFC screen, which
        // follow then builds.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, plain).create().get();
        TextView none = TestEnv.follow(intro, NFCAttendanceActivity.class).get().findViewById(R.id.nfc_attendance_result_tv);
        assertEquals("지금 진행 중인 수업이 없습니다.", none.getText().toString());
    }

    /** Lectures stored on an earlier day are not today's; of two lectures in progress the tag's room decides. */
    @Test
    public void nfcTagTakesTodaysLectureOfItsRoom() {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        Data.Lecture yesterday;
        try { // the home screen stores the day at UTC-12; the tag comes at UTC+14, a day on
            // Etc zone names invert the sign, so Etc/GMT+12 is UTC-12.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            yesterday = lectureNow("E301", "어제 강의");
            // The meeting starts at the current minute in UTC+14 and runs to 23:59, so by clock
            // time alone it is in progress when the tag is read; only the stored day can rule it
            // out.
            yesterday.meetings.get(0).start = LocalTime.now(ZoneId.of("Etc/GMT-14")).truncatedTo(ChronoUnit.MINUTES);
            yesterday.meetings.get(0).end = LocalTime.of(23, 59);
            homeShows(yesterday.name);
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // The tag must be read while UTC+14 is still the default.
            assertEquals("지금 진행 중인 수업이 없습니다.", tapTag().getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(0, server.data().records(TestEnv.STUDENT, yesterday.lectureNo).size());

        Data.Lecture other = lectureNow("H102", "겹친 강의");
        // The H102 lecture starts five minutes later, so the two start times differ; the tag names
        // E301, so only the E301 lecture may get a record.
        other.meetings.get(0).start = other.meetings.get(0).start.plusMinutes(5);
        Data.Lecture lecture = lectureNow("E301", "태그 강의실 강의");
        // A fresh home screen is built so its list comes from the server's current lectures,
        // including the two just added.
        home = null;
        homeShows(lecture.name);
        TextView result = tapTag();
        TestEnv.idleUntil(() -> result.getText().toString().startsWith("출석\n"));
        assertEquals(1, server.data().records(TestEnv.STUDENT, lecture.lectureNo).size());
        assertEquals(0, server.data().records(TestEnv.STUDENT, other.lectureNo).size());
    }

    /** Before the window the dialog refuses; without the room's device it times out, listing what it saw (if 3+). */
    @Test
    public void outsideTheWindowOrWithoutTheRoomsDeviceNothingIsSent() {
        Data.Lecture later = lectureNow("E301", "나중 강의");
        Data.Meeting m = later.meetings.get(0);
        m.start = m.start.plusHours(2);
        // The meeting now starts two hours ahead and lasts thirty minutes, so the present moment
        // lies before it.
        m.end = m.start.plusMinutes(30);
        Data.Lecture quiet = lectureNow("E405", "빈 강의실");
        Data.Lecture classic = lectureNow("H102", "클래식 강의");

        // No codes are typed, because the time check refuses before any password prompt appears.
        Dialog dialog = autoDialog(chooser(later.name));
        assertEquals("출석 가능 시간이 아닙니다.\n(출석체크)", text(dialog, R.id.attendance_check_dialog_result_state_tv));
        dialog.findViewById(R.id.attendance_check_dialog_close_btn).performClick();

        // Two equal codes are entered, since this test has set no password yet: a new one and its
        // confirmation.
        dialog = autoDialog(chooser(quiet.name), "2580", "2580");
        bleCallback().onScanResult(1, new ScanResult(device("D0:39:72:A4:30:01"), null, -60, 0)); // E301's
        waitResult(dialog);
        assertEquals("\n수업 강의실 안에 있는지 확인해 주세요.", text(dialog, R.id.attendance_check_dialog_result_message_tv));
        dialog.findViewById(R.id.attendance_check_dialog_close_btn).performClick();

        ble(false);
        // Only one code is entered, because the password set above is now asked for just once.
        dialog = autoDialog(chooser(classic.name), "2580");
        TestEnv.idleUntil(BluetoothAdapter.getDefaultAdapter()::isDiscovering);
        String[] names = {"HBU_E301", "Galaxy Buds", "TV"};
        // Three devices with addresses ending 0, 1 and 2 are broadcast, each named through
        // EXTRA_NAME.
        for (int i = 0; i < names.length; i++) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:0" + i));
            found.putExtra(BluetoothDevice.EXTRA_NAME, names[i]);
            home.sendBroadcast(found);
        }
        waitResult(dialog);
        // With three devices seen, the message ends with their names in arrival order, one per
        // line.
        assertTrue(text(dialog, R.id.attendance_check_dialog_result_message_tv).endsWith("HBU_E301\nGalaxy Buds\nTV\n"));
        // None of the three lectures may have a record on the server.
        for (Data.Lecture l : new Data.Lecture[]{later, quiet, classic}) {
            assertEquals(0, server.data().records(TestEnv.STUDENT, l.lectureNo).size());
        }
    }

    /** The student picks the fingerprint, then closes the dialog: the sensor stops waiting for a finger. */
    @Test
    public void closingTheDialogStopsTheFingerprintSensor() {
        // The provider must be registered before the fingerprint path asks for a key store or an
        // AES key.
        phoneKeyStore();
        ShadowFingerprintManager sensor = Shadow.extract(TestEnv.app().getSystemService(FingerprintManager.class));
        // Hardware present, one enrolled print and a secure keyguard are the conditions set before
        // the fingerprint is offered.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(TestEnv.app().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Data.Lecture lecture = lectureNow("E301", "지문 강의");
        Dialog dialog = autoDialog(chooser(lecture.name));
        // The latest alert is the fingerprint offer, and its positive button picks it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed attempt is reported only to an authentication in progress, so this shows the
        // sensor is listening.
        sensor.authenticationFails(); // listening
        dialog.findViewById(R.id.attendance_check_dialog_close_btn).performClick();
        // After the close, no authentication is pending, so the shadow throws
        // IllegalStateException on a success.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    /** The server is unreachable: the check-in waits in log.sqlite until a home screen resends it and the server takes it. */
    @Test
    public void serverDownKeepsTheCheckInForTheHomeScreenToResend() {
        Data.Lecture lecture = lectureNow("E301", "오프라인 강의");
        AlertDialog chooser = chooser(lecture.name);
        // The URL is changed after the chooser is open, so only the send goes to port 1 on the
        // loopback address, where the stub server is not listening.
        UniversityStore.getInstance(TestEnv.app()).setUniversityUrl("http://127.0.0.1:1/sac");
        Dialog dialog = autoDialog(chooser, "2580", "2580");
        bleCallback().onScanResult(1, new ScanResult(device("D0:39:72:A4:30:01"), null, -60, 0));
        // Waits for a new alert dialog, distinct from the chooser and showing, which must name the
        // lecture.
        TestEnv.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != chooser
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains(lecture.name));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitResult(dialog);
        // The gray icon and one stored row show the check-in was kept locally instead of sent.
        assertEquals(R.drawable.check_gray, icon(dialog));
        assertEquals(1, storedCheckIns());

        // The server is back but no longer knows the room's beacon: it refuses, and the check-in stays.
        UniversityStore.getInstance(TestEnv.app()).setUniversityUrl(server.baseUrl());
        List<String> beacons = server.data().room("E301").beacons;
        // The room's beacon list is the server's live data, so clearing it makes the resent record
        // fail; re-adding the same address later lets it through.
        beacons.clear();
        resend();
        TestEnv.idleUntil(() -> ShadowToast.showedToast("강의실의 비컨 또는 출석 기기가 확인되지 않았습니다."));
        assertEquals(1, storedCheckIns());

        beacons.add("D0:39:72:A4:30:01");
        resend();
        // The local table emptying means the resend was accepted and its row removed.
        TestEnv.idleUntil(() -> storedCheckIns() == 0);
        assertEquals("D0:39:72:A4:30:01", server.data().records(TestEnv.STUDENT, lecture.lectureNo).get(0).macAddress);
        assertEquals("저장된 출석 기록을 전송했습니다.", ShadowToast.getTextOfLatestToast());
    }

    // ---- the home screen and the dialogs, as a student uses them ------------------------------------------

    private Data.Lecture lectureNow(String room, String name) {
        // The lecture is added to the student's timetable in the server's data with a meeting
        // starting now; tests then shift its times as needed.
        Data.Lecture lecture = server.data().addLectureStartingNow(TestEnv.STUDENT, room);
        lecture.name = name;
        return lecture;
    }

    /**
     * The list fills only after the server answers, so the helper polls until the named row
     * exists.
     */
    private void homeShows(String lectureName) {
        home();
        ListView list = home.findViewById(R.id.attendance_check_list);
        TestEnv.idleUntil(() -> row(list, lectureName) >= 0);
    }

    /** A student taps the E301 tag: the start screen hands it to the NFC screen; its result text. */
    private static TextView tapTag() {
        // The NDEF message is given both inside the tag's tech extras and as EXTRA_NDEF_MESSAGES,
        // so either way of reading the tag finds the same text.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("ko", "NFC-E301"));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{4, 0x2a, 7}, new int[]{6}, new Bundle[]{ndef}, 0L));
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        // Only create() runs; the start screen forwards the intent, and follow returns the NFC
        // screen it started.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).create().get();
        return TestEnv.follow(intro, NFCAttendanceActivity.class).get().findViewById(R.id.nfc_attendance_result_tv);
    }

    /**
     * Builds the home screen once per test, through the full lifecycle, unless home was reset to
     * null.
     */
    private void home() {
        if (home == null) {
            home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        }
    }

    /** Opens the lecture's row on the home screen and taps its attend button: the chooser. */
    private AlertDialog chooser(String lectureName) {
        // The row must be on screen to have a child view, so the list scrolls to it first. The
        // child index is the adapter position minus the first visible one: position 12 with 10
        // first visible gives child 2. The item click opens the row before its button is tapped.
        homeShows(lectureName);
        ListView list = home.findViewById(R.id.attendance_check_list);
        int pos = row(list, lectureName);
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.attendance_row_first_btn).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the automatic check-in; after its time check, types the codes into the lock password dialog. */
    private Dialog autoDialog(AlertDialog chooser, String... codes) {
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (String code : codes) {
            Dialog auth = ShadowDialog.getLatestDialog();
            ((TextView) auth.findViewById(R.id.auth_code_dialog_input_et)).setText(code);
            auth.findViewById(R.id.auth_code_dialog_confirm_btn).performClick();
        }
        return dialog;
    }

    /** The phone's key store, which the JVM lacks: it keeps keys as the JDK's JCEKS does and makes AES keys. */
    private static void phoneKeyStore() {
        Security.addProvider(new Provider("AndroidKeyStore", "1.0", "the phone's key store") {
            {
                putService(new Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
                    @Override
                    public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                        return Security.getProvider("SunJCE").getService("KeyStore", "JCEKS").newInstance(null);
                    }
                });
                putService(new Service(this, "KeyGenerator", "AES", "", null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        return new KeyGeneratorSpi() {
                            @Override
                            protected void engineInit(SecureRandom random) {
                            }

                            @Override
                            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                            }

                            @Override
                            protected void engineInit(int keysize, SecureRandom random) {
                            }

                            @Override
                            protected SecretKey engineGenerateKey() {
                                // Every generated key is a 16-byte AES key spec, whatever size was
                                // asked for.
                                return new SecretKeySpec(new byte[16], "AES");
                            }
                        };
                    }
                });
            }
        });
    }

    /** Opens the home screen anew and accepts its offer to send the stored check-ins. */
    private static void resend() {
        // setup() runs the full lifecycle so the offer appears; answerDialog presses the positive
        // button of the dialog with that message.
        Robolectric.buildActivity(AttendanceCheckActivity.class).setup();
        TestEnv.answerDialog("전송하지 못한 출석 기록이 있습니다. 지금 전송할까요?", DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Opens log.sqlite with the version from the app's own resources, so opening it triggers no
     * upgrade or downgrade. It counts the failed attendances and closes the helper.
     */
    private static int storedCheckIns() {
        LogDbHelper logs = new LogDbHelper(TestEnv.app(), "log.sqlite", null,
                Integer.parseInt(TestEnv.app().getString(R.string.log_db_version)));
        int count = logs.getFailedAttendances(logs.getReadableDatabase()).size();
        logs.close();
        return count;
    }

    private void sendCode(Dialog dialog, String code) {
        ((TextView) dialog.findViewById(R.id.attendance_code_dialog_code_et)).setText(code);
        dialog.findViewById(R.id.attendance_code_dialog_send_btn).performClick();
        // The progress layout hiding means the server's answer has been shown, so the result text
        // can be read.
        TestEnv.idleUntil(() -> dialog.findViewById(R.id.attendance_code_dialog_process_ll).getVisibility() == View.GONE);
    }

    /** The scan callback the dialog's scan registered with the LE scanner. */
    private static ScanCallback bleCallback() {
        TestEnv.idleUntil(() -> !callbacks().isEmpty());
        return callbacks().iterator().next();
    }

    private static Collection<ScanCallback> callbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static void ble(boolean on) {
        shadowOf(TestEnv.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, on);
    }

    /**
     * BluetoothAdapter.getRemoteDevice rejects lower-case addresses, so the MAC is upper-cased
     * first.
     */
    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac.toUpperCase(Locale.ROOT));
    }

    private static void waitResult(Dialog dialog) {
        // The result layout becomes visible only once the check has finished, whether it succeeded
        // or not.
        TestEnv.idleUntil(() -> dialog.findViewById(R.id.attendance_check_dialog_result_ll).getVisibility() == View.VISIBLE);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the shown drawable was created from, for comparison with R.drawable
     * values.
     */
    private static int icon(Dialog dialog) {
        ImageView icon = dialog.findViewById(R.id.attendance_check_dialog_result_iv);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the adapter index of the AttendanceItem with that lecture name, skipping other item
     * types. It returns -1 while the adapter is null or the lecture is absent, which is why
     * homeShows can poll it.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AttendanceItem && name.equals(((AttendanceItem) item).lectureName)) {
                return i;
            }
        }
        return -1;
    }
}
