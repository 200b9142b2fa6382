/*
 * Drives the app's first screens end to end under Robolectric against a local stub server. Each
 * test starts the server, usually stores a chosen university, launches the start screen and
 * follows the activities it opens by polling the main looper. The helpers next, dialogTitled and
 * click all pump that looper, because server answers and delayed starts only take effect there.
 * The UserStore and UniversityStore singletons carry state between helpers and screens, and the
 * tests check them against the server's own record of tokens.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.FingerPrintCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistUnivActivity;

import stub.server.StubServer;
import unnamed.UniversityStore;
import unnamed.UserStore;

/** The first jobs: the start, student registration, university choice and the fingerprint check. */
@RunWith(RobolectricTestRunner.class)
public class StartRegistrationTest {
    /**
     * Each test starts its own server and keeps it here. A test must assign it, because tearDown
     * calls stop without a null check.
     */
    private StubServer server;

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so no server outlives its test.
        server.stop();
    }

    /** Runs the looper (clock included: the start waits 1 s after a refresh) until the activity opens another. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        TestEnv.idleUntil(() -> {
            // Advancing the clock 200 ms per round lets posted delays run out; the start's
            // one-second wait expires within five rounds. idleUntil itself only runs tasks that
            // are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // peek leaves the intent recorded so that follow can consume it just after.
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        // follow throws AssertionError if a different activity was opened, and otherwise builds
        // and shows the new one.
        return TestEnv.follow(from, expected);
    }

    private static IntroActivity start() {
        // setup runs create, start and resume and shows the window, so the start screen begins its
        // checks at once.
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    private static void login(Activity regist, String id, String pw) {
        ((EditText) regist.findViewById(R.id.regist_student_id_field_et)).setText(id);
        ((EditText) regist.findViewById(R.id.regist_student_pw_field_et)).setText(pw);
        // The click only sends the login request. Its answer arrives later on the main looper, so
        // callers wait for a dialog or a toast.
        regist.findViewById(R.id.regist_student_auth_btn).performClick();
    }

    private static AlertDialog dialogTitled(String title) {
        TestEnv.idleUntil(() -> {
            Dialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matching the title keeps an older dialog that is still the latest from ending the
            // wait. String.valueOf turns a null title into "null" instead of throwing.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the button's handler and whatever it posts, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAsksForPermissionsThenOpensRegistrationOnce() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        // startServer granted READ_PHONE_STATE. Denying it again makes the start screen show its
        // permission introduction instead of moving on.
        shadowOf(TestEnv.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        intro.findViewById(R.id.runtime_permission_introduce_btn).performClick();
        // The permissions are read back from the recorded request, so exactly the set the screen
        // asked for is granted.
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        // Consumes the intent of the permission screen, so the later next() waits for the app's
        // own activity.
        shadowOf(intro).getNextStartedActivity(); // the system's permission screen
        shadowOf(TestEnv.app()).grantPermissions(asked);
        int[] granted = new int[asked.length]; // all PERMISSION_GRANTED (0)
        // The result is delivered by hand, using the request code the activity itself used.
        intro.onRequestPermissionsResult(shadowOf(intro).getLastRequestedPermission().requestCode, asked, granted);
        // Pausing and resuming mimics the return from the permission screen, a second path that
        // could also open registration.
        controller.pause().resume();
        next(intro, RegistStudActivity.class);
        // No second start may be queued: the permission result and the resume together must open
        // registration only once.
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void registrationLogsInASeedStudentAndOpensHome() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        // With a university chosen but nobody signed in, the start screen goes to registration.
        RegistStudActivity regist = next(start(), RegistStudActivity.class).get();
        login(regist, TestEnv.STUDENT, TestEnv.PASSWORD);
        // Waits for the dialog titled with the success string and presses its positive button,
        // which leads to the home screen checked below.
        click(dialogTitled(regist.getString(R.string.success)));
        UserStore user = UserStore.getInstance(regist);
        assertEquals(TestEnv.STUDENT, user.getSNumber());
        // The stored encrypted token must resolve on the server to the same student, so the check
        // goes through the server's data and not just the client's.
        assertEquals(TestEnv.STUDENT, server.data().studentForToken(user.getEncryptedToken()).userNo);
        next(regist, AttendanceCheckActivity.class);
    }

    @Test
    public void universityChoiceIsStoredAndLeadsToRegistration() {
        server = TestEnv.startServer();
        // No chooseUniversity here: the screen must load the list itself from the univListUrl that
        // startServer stored.
        RegistUnivActivity univ = Robolectric.buildActivity(RegistUnivActivity.class).setup().get();
        RecyclerView list = univ.findViewById(R.id.regist_univ_recycler_list);
        // Waits until the list has one attached child per seeded university. This count only
        // includes attached views, so every university has to fit on screen.
        TestEnv.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getChildCount() == server.data().universities().size();
        });
        // Position 0 is the seed's first university, the same one chooseUniversity uses.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        UniversityStore store = UniversityStore.getInstance(univ);
        assertEquals("HBU", store.getUniversityCode());
        assertEquals(server.baseUrl(), store.getUniversityUrl());
        // chooseUniversity stores "N", so this "Y" can only come from the choice the screen
        // stored.
        assertEquals("Y", store.getFingerprintUse());
        RegistStudActivity regist = next(univ, RegistStudActivity.class).get();
        assertEquals("Hanbit University", ((TextView) regist.findViewById(R.id.regist_student_univ_name_tv)).getText().toString());
    }

    @Test
    public void startRefreshesTheTokenThenFingerprintCheckByANewLockPasswordOpensHome() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        // Fingerprint use "Y" overrides the "N" stored just before, so a signed-in start goes to
        // the fingerprint check instead of home.
        UniversityStore.getInstance(TestEnv.app()).setFingerprintUse("Y");
        TestEnv.signIn(server, TestEnv.STUDENT);
        UserStore user = UserStore.getInstance(TestEnv.app());
        String oldToken = user.getEncryptedToken();
        // The rest runs on the rebuilt instance, so the lock dialog and its flow must survive the
        // rebuild.
        FingerPrintCheckActivity check = next(start(), FingerPrintCheckActivity.class).recreate().get(); // turned
        // The start replaced the stored token before opening the check.
        assertNotEquals(oldToken, user.getEncryptedToken());
        // The server dropped the old token, so it no longer resolves to any student.
        assertNull(server.data().studentForToken(oldToken));

        // The latest dialog is the lock password dialog shown by the rebuilt check.
        Dialog authCode = ShadowDialog.getLatestDialog();
        for (String code : new String[]{"2468", "2468"}) { // no password yet: a new one, then its confirmation
            ((EditText) authCode.findViewById(R.id.auth_code_dialog_input_et)).setText(code);
            authCode.findViewById(R.id.auth_code_dialog_confirm_btn).performClick();
        }
        next(check, AttendanceCheckActivity.class);
    }

    @Test
    public void refusedLoginsAndAForgottenTokenLeadBackToRegistration() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        RegistStudActivity regist = next(start(), RegistStudActivity.class).get();
        // An empty id is refused on the screen: no request, no dialog.
        login(regist, "", TestEnv.PASSWORD);
        // The empty id is refused by a toast and never reaches the server.
        assertEquals(regist.getString(R.string.id_warning), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A wrong password shows the server's message, decrypted.
        login(regist, TestEnv.STUDENT, "wrong-pass");
        AlertDialog refused = dialogTitled(regist.getString(R.string.dialog_tag));
        // The dialog shows the server's refusal text exactly, after the app decrypts it.
        assertEquals("학번 또는 비밀번호가 올바르지 않습니다.", shadowOf(refused).getMessage().toString());
        // A refused login leaves the stored token empty.
        assertEquals("", UserStore.getInstance(regist).getEncryptedToken());

        // A token the server no longer knows: the start clears the user and opens registration.
        TestEnv.signIn(server, TestEnv.STUDENT);
        // The token is invalidated on the server only; the app still holds it.
        server.data().invalidateToken(UserStore.getInstance(regist).getEncryptedToken());
        // A fresh start screen sends the stale token, is refused, and opens registration.
        next(start(), RegistStudActivity.class);
        assertEquals(regist.getString(R.string.error_api_tokeninvalid), ShadowToast.getTextOfLatestToast());
        // The start clears the student number along with the token.
        assertEquals("", UserStore.getInstance(regist).getSNumber());
    }
}
