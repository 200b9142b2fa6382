/*
 * Exercises the beacon side of the app against a fresh stub server whose data holds a signed-in
 * student's timetable. The signal check screen, opened from the home screen's menu, starts a
 * beacon test for a chosen lecture. The home screen also starts a background service whose alarms
 * fire a scan receiver, while the restart and scan receivers are also called directly. Bluetooth
 * discovery is simulated in a fixed order: wait until the shadow adapter reports discovering, then
 * broadcast ACTION_FOUND for a chosen address and name. Each test's server is stopped in tearDown.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.os.Looper;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.BeaconScanActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.TestBeaconActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Service.BackgroundAttendService;
import com.elvinex.attendance.ucheckplusstud_dongeui.Service.RestartReceiver;
import com.elvinex.attendance.ucheckplusstud_dongeui.Service.ScanBeaconReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.UserStore;

/** Issue 9: the signal check, a lecture's beacon test, the background scan. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
    private StubServer server;
    private Data data;
    /**
     * This is the shared default adapter: the helpers poll its discovering state and build remote
     * devices from it.
     */
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // The server comes first, then the university choice, then sign-in, so every screen a test
        // opens already has a student and a timetable from this server's data.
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
    public void signalCheckListsTheWeekAndTheBeaconTestFindsTheRoomBeacon() {
        BeaconScanActivity check = TestEnv.openFromMenu(TestEnv.openHome().get(), R.string.menu_checkrssi,
                BeaconScanActivity.class).get();
        // The timetable maps each day to its row views, and openBeaconTest looks a lecture's row
        // up in it by name.
        Map<String, List<View>> days = TestEnv.timetable(check, data);

        Data.Lecture lecture = data.lecture(101);
        ActivityController<TestBeaconActivity> test = openBeaconTest(check, days, lecture.name);
        RuntimeEnvironment.setQualifiers("+land"); // the phone is turned: the screen is built anew and scans again
        // configurationChange destroys and recreates the activity, so the beacon fed afterwards
        // must be picked up by the rebuilt screen's own scan.
        test.configurationChange();
        // The first beacon of lecture 101's own room is fed, with no device name attached.
        feed(data.room(lecture.roomCd).beacons.get(0), null);
        assertEquals(check.getString(R.string.test_beacon_found_beacon_successfully), result(test));

        test = openBeaconTest(check, days, lecture.name); // another room's beacon and device only
        Data.Room other = data.room("E405");
        // E405's beacon and device belong to another room, so the lecture's room is never seen.
        feed(other.beacons.get(0), other.devices.get(0));
        // Running the main looper twelve seconds ahead lets any delayed result post before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(check.getString(R.string.test_beacon_not_found), result(test));

        // With Bluetooth reported unsupported, no device is fed; the test waits for any result
        // text and expects the offline error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a phone without Bluetooth
        ActivityController<TestBeaconActivity> none = openBeaconTest(check, days, lecture.name);
        TestEnv.idleUntil(() -> !result(none).isEmpty());
        assertEquals(check.getString(R.string.error_failed_to_search_bluetooth_offline), result(none));
    }

    @Test
    public void theBackgroundAlarmFiresTheReceiverWhichReportsWhatItFound() {
        TestEnv.openHome();
        Intent start;
        do {
            start = shadowOf(TestEnv.app()).getNextStartedService();
        } while (start != null && !BackgroundAttendService.class.getName().equals(start.getComponent().getClassName()));
        assertNotNull("the home screen starts the background scan", start);
        // A second start command (the system restarting the sticky service) keeps both alarms.
        Robolectric.buildService(BackgroundAttendService.class, start).create().startCommand(0, 1).startCommand(0, 2);

        AlarmManager alarms = (AlarmManager) TestEnv.app().getSystemService(Context.ALARM_SERVICE);
        List<String> targets = new ArrayList<>();
        // Every scheduled alarm's PendingIntent target is collected, but only the scan receiver's
        // alarm is fired; the restart receiver only has to be among the targets.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            ComponentName target = shadowOf(alarm.operation).getSavedIntent().getComponent();
            targets.add(target.getClassName());
            if (target.getClassName().equals(ScanBeaconReceiver.class.getName())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        // The list of targets is the failure message, so a missing restart alarm shows what was
        // scheduled instead.
        assertTrue(targets.toString(), targets.contains(RestartReceiver.class.getName()));
        assertFound(data.room("E301"));
    }

    @Test
    public void restartAndScanRules() {
        // A running service is not started again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(TestEnv.app(), BackgroundAttendService.class);
        shadowOf((ActivityManager) TestEnv.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // With the service listed as running, the restart broadcast must queue no start, so
        // getNextStartedService stays null.
        new RestartReceiver().onReceive(TestEnv.app(), new Intent(RestartReceiver.ACTION_RESTART));
        assertNull(shadowOf(TestEnv.app()).getNextStartedService());

        // Android gives a manifest receiver a context that refuses registerReceiver; the scan still runs.
        Context receiverContext = new ContextWrapper(TestEnv.app()) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new ReceiverCallNotAllowedException("BroadcastReceiver components are not allowed to register");
            }
        };
        Intent scan = new Intent("ScanBeaconReceiver.scan");
        new ScanBeaconReceiver().onReceive(receiverContext, scan);
        assertFound(data.room("E405"));

        // Without a signed-in student nothing is scanned.
        UserStore.getInstance(TestEnv.app()).clear();
        ShadowToast.reset();
        new ScanBeaconReceiver().onReceive(TestEnv.app(), scan);
        shadowOf(Looper.getMainLooper()).idle();
        // Both must hold: discovery never started and no toast appeared.
        assertTrue(!bluetooth.isDiscovering() && ShadowToast.getLatestToast() == null);
    }

    /**
     * Taps the lecture's row, confirms the dialog with its positive button, and idles the main
     * looper so the launch is queued. It then returns a controller for the TestBeaconActivity that
     * the signal check screen started.
     */
    private ActivityController<TestBeaconActivity> openBeaconTest(BeaconScanActivity check, Map<String, List<View>> days, String name) {
        TestEnv.lectureRow(days, name).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return TestEnv.follow(check, TestBeaconActivity.class);
    }

    /**
     * The controller's current activity is read, so after a configuration change the text comes
     * from the recreated screen.
     */
    private static String result(ActivityController<TestBeaconActivity> test) {
        return TestEnv.text(test.get().getWindow().getDecorView(), R.id.test_beacon_result_tv);
    }

    /** Classic discovery, once running, reports a device, as Android's Bluetooth does. */
    private void feed(String address, String name) {
        TestEnv.idleUntil(bluetooth::isDiscovering);
        BluetoothDevice device = bluetooth.getRemoteDevice(address);
        shadowOf(device).setName(name);
        TestEnv.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The receiver scans for 10 s and then shows the devices it found: here the room's device; never the token. */
    private void assertFound(Data.Room room) {
        TestEnv.idleUntil(bluetooth::isDiscovering);
        assertTrue(ShadowToast.showedToast("비컨을 검색합니다."));
        feed(room.beacons.get(0), room.devices.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(room.devices.get(0)));
        assertFalse(ShadowToast.getTextOfLatestToast().contains(UserStore.getInstance(TestEnv.app()).getEncryptedToken()));
    }
}
