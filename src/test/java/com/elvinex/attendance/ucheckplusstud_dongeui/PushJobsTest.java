/*
 * Covers the push-settings screen and the screen a push message opens. The settings tests compare
 * the stub's stored preferences for the student with the ten switches, toggle some, and answer the
 * save confirmation and then the success dialog. They reopen the screen to see the switches follow
 * the store. Error paths cover an unreachable server, a declined confirmation and an expired
 * token. The chooser tests hand PushListenerService a message with a semicolon-separated urls
 * extra, build PushProcessSelectActivity from the Activity intent the service starts, and pick
 * items from its list dialog.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.PushSettingActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Gcm.PushListenerService;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.UniversityStore;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")   // all ten rows on screen
public class PushJobsTest {
    /**
     * Left null by the chooser tests, which never start the stub, hence the check before stopping.
     */
    private StubServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private Activity home() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        TestEnv.signIn(server, TestEnv.STUDENT);
        // The home screen is built directly, without the intro, since the sign-in is already
        // stored.
        return Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
    }

    /** The screen, once its ten switches are shown. */
    private static PushSettingActivity shown(PushSettingActivity screen) {
        RecyclerView list = screen.findViewById(R.id.qna_article_recycler_list);
        // Rows exist as children only once laid out; ten children means every switch can be
        // reached, which the tall-screen qualifier allows.
        TestEnv.idleUntil(() -> list.getChildCount() == 10);
        return screen;
    }

    private static PushSettingActivity openSettings(Activity home) {
        return shown(TestEnv.openFromMenu(home, R.string.menu_push_setting, PushSettingActivity.class).get());
    }

    private static Switch switchAt(Activity screen, int i) {
        RecyclerView list = screen.findViewById(R.id.qna_article_recycler_list);
        // findViewHolderForAdapterPosition has no holder for a row that is not laid out, so
        // callers go through shown first.
        return list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.push_setting_switch);
    }

    private static AlertDialog dialogSaying(Activity screen, int message) {
        String text = screen.getString(message);
        // The message text is compared rather than just taking the latest dialog, since an earlier
        // dialog may still be the latest until the next one appears.
        TestEnv.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void pushSettingsShowSaveAndCancel() {
        Activity home = home();
        // The test reads this same map after saving, so it relies on it reflecting what the stub
        // stores.
        Map<String, String> stored = server.data().pushPrefs(TestEnv.STUDENT);
        PushSettingActivity screen = openSettings(home);
        for (int i = 0; i < 10; i++) {
            // The preference key is the assertion message, so a failure names the switch.
            assertEquals(Data.PUSH_KEYS[i], "Y".equals(stored.get(Data.PUSH_KEYS[i])), switchAt(screen, i).isChecked());
        }

        switchAt(screen, 0).performClick();   // push_attend_yn Y -> N
        switchAt(screen, 6).performClick();   // push_objection_yn N -> Y
        screen.findViewById(R.id.push_setting_save_btn).performClick();
        // Confirm first, then the success dialog that appears once the stub has answered; both are
        // answered positively.
        dialogSaying(screen, R.string.push_save_confirm_msg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogSaying(screen, R.string.push_save_success_msg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("N", stored.get("push_attend_yn"));
        assertEquals("Y", stored.get("push_objection_yn"));

        PushSettingActivity again = openSettings(home);
        assertFalse(switchAt(again, 0).isChecked());
        assertTrue(switchAt(again, 6).isChecked());

        switchAt(again, 1).performClick();
        again.findViewById(R.id.push_setting_cancel_btn).performClick();
        assertTrue(again.isFinishing());
        // Cancel finishes without saving, so the value behind switch 1, flipped before cancelling,
        // stays Y.
        assertEquals("Y", stored.get("push_middle_yn"));
    }

    /** Hands a push message to the app through the Play services stand-in; returns the Intent it sent. */
    private static Intent push(String urls) {
        Intent message = new Intent(TestEnv.app(), PushListenerService.class).putExtra("from", "0000");
        if (urls != null) {
            message.putExtra("urls", urls);
        }
        // startCommand hands the message to the service. The Activity it starts is read from the
        // application's shadow, because the service has no Activity of its own.
        Robolectric.buildService(PushListenerService.class, message).create().startCommand(0, 1);
        return shadowOf(TestEnv.app()).getNextStartedActivity();
    }

    @Test
    public void pushOpensChooserOrIntro() {
        Intent opened = push("https://a.example/notice;https://b.example/attend");
        PushProcessSelectActivity chooser = Robolectric.buildActivity(PushProcessSelectActivity.class, opened).setup().get();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Two urls give four items. Item 3 opens the second url, and items 0 and 1 are covered in
        // pushChooserOtherChoices.
        assertEquals(4, dialog.getItems().length);
        dialog.clickOnItem(3);
        Intent view = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://b.example/attend", view.getDataString());
        assertTrue(chooser.isFinishing());

        // With no urls extra the chooser goes straight to the intro screen.
        PushProcessSelectActivity empty = Robolectric.buildActivity(PushProcessSelectActivity.class, push(null)).setup().get();
        assertEquals(IntroActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushSettingsErrorPaths() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        TestEnv.signIn(server, TestEnv.STUDENT);
        // Nothing is expected to listen on port 1 locally, so the settings load fails.
        UniversityStore.getInstance(TestEnv.app()).setUniversityUrl("http://127.0.0.1:1/sac");
        PushSettingActivity offline = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        AlertDialog warning = dialogSaying(offline, R.string.unable_yet_warning);
        // The warning can't be cancelled by back or an outside touch; its button is the only way
        // on, to the home screen.
        assertFalse(shadowOf(warning).isCancelable());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.idleUntil(offline::isFinishing);
        assertEquals(AttendanceCheckActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());

        // Pointing the store back at the stub lets the same screen load normally.
        UniversityStore.getInstance(TestEnv.app()).setUniversityUrl(server.baseUrl());
        PushSettingActivity screen = shown(Robolectric.buildActivity(PushSettingActivity.class).setup().get());
        switchAt(screen, 0).performClick();
        screen.findViewById(R.id.push_setting_save_btn).performClick();
        // The negative answer cancels the save, so the stub still holds Y for push_attend_yn.
        dialogSaying(screen, R.string.push_save_confirm_msg).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnv.idleUntil(() -> true);
        assertEquals("Y", server.data().pushPrefs(TestEnv.STUDENT).get("push_attend_yn"));

        // With the student's tokens dropped, a confirmed save is refused and the screen signs out
        // without changing the stored value.
        server.data().invalidateTokens(TestEnv.STUDENT);
        screen.findViewById(R.id.push_setting_save_btn).performClick();
        dialogSaying(screen, R.string.push_save_confirm_msg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.idleUntil(screen::isFinishing);
        Intent regist = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), regist.getComponent().getClassName());
        assertTrue((regist.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", UserStore.getInstance(TestEnv.app()).getEncryptedToken());
        assertEquals("Y", server.data().pushPrefs(TestEnv.STUDENT).get("push_attend_yn"));
    }

    @Test
    public void pushChooserOtherChoices() {
        Intent opened = push("https://a.example/x;https://b.example/y");
        PushProcessSelectActivity idle = Robolectric.buildActivity(PushProcessSelectActivity.class, opened).setup().get();
        // Item 0 only closes the chooser, starting nothing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(idle.isFinishing());
        assertNull(shadowOf(idle).getNextStartedActivity());

        PushProcessSelectActivity start = Robolectric.buildActivity(PushProcessSelectActivity.class, opened).setup().get();
        // Item 1 restarts the app at the intro screen with a cleared task.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent intro = shadowOf(start).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(start.isFinishing());
    }
}
