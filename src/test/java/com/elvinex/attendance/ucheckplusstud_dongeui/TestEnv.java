package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.SettingsStore;
import unnamed.UniversityStore;
import unnamed.UserStore;

/** Puts the app on a machine like a student's phone: the stub server, a chosen university, a device. */
public final class TestEnv {
    public static final String STUDENT = "20231234";
    public static final String PASSWORD = "hanbit1234!";

    private TestEnv() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stub server and points the app's settings at it: the device is ready, no university yet. */
    public static StubServer startServer() {
        StubServer server = StubServer.start();
        Application app = app();
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setTimeServerUrl(server.timeUrl());
        settings.setUnivListUrl(server.univListUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.USE_FINGERPRINT, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return server;
    }

    /** Stores the seed's first university as the chosen one, as the university screen does. */
    public static void chooseUniversity(StubServer server) {
        Data.University u = server.data().universities().get(0);
        UniversityStore store = UniversityStore.getInstance(app());
        store.reset();
        store.setUniversityCode(u.code);
        store.setUniversityName(u.name);
        store.setUniversityEName(u.englishName);
        store.setUniversityUrl(server.baseUrl());
        store.setFingerprintUse("N");
        store.setUniversityContacts(u.contacts);
        store.setHomeUrl(u.homeUrl);
    }

    /** Stores a registered student with a token the server issued, as a login does. */
    public static void signIn(StubServer server, String userNo) {
        Data.Student s = server.data().student(userNo);
        UserStore user = UserStore.getInstance(app());
        user.setToken(server.data().issueToken(userNo));
        user.setUserId(s.userId);
        user.setSNumber(s.userNo);
        user.setStudentName(s.name);
        user.setRole(s.role);
        user.setIsCarrierCheck(s.carrierCheck);
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Completes the speech engine's start-up, which Robolectric leaves to the test. */
    public static void speechReady(TextToSpeech tts) {
        ShadowTextToSpeech shadow = shadowOf(tts);
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The activity the given one started last, built and shown, or null. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("opened " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Presses the screen's menu button, picks the item with the given label and shows the screen it opens. */
    public static <T extends Activity> ActivityController<T> openFromMenu(Activity from, int label, Class<T> expected) {
        from.findViewById(R.id.base_menu_btn).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(java.util.Arrays.asList(menu.getItems()).indexOf(from.getString(label)));
        return follow(from, expected);
    }
}
