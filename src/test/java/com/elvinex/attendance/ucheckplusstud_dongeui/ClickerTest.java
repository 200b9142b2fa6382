/*
 * Drives the clicker (pop quiz) screens end to end under Robolectric against a stub server that
 * each test starts, picks a university on and signs the student into before any screen is built.
 * The first test goes from the home screen's menu through the lecture list into one lecture's
 * quiz. It checks the flipper's form and list states, the empty-answer toast, the saved answer on
 * the server and in the refreshed list, and the two-step back. The second opens the quiz directly
 * for a lecture the student is not in, then with a token the server has dropped, and checks the
 * shown refusal and the sign-out.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static com.elvinex.attendance.ucheckplusstud_dongeui.TestEnv.STUDENT;
import static com.elvinex.attendance.ucheckplusstud_dongeui.TestEnv.idleUntil;
import static com.elvinex.attendance.ucheckplusstud_dongeui.TestEnv.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.ClickerActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.PopQuizListActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.UserStore;

// A tall screen shows every lecture row, also those above the next one the lists scroll to.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class ClickerTest {
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void clickerListOpensLecturePopQuizWhereAnAnswerIsSavedAndListed() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        TestEnv.signIn(server, STUDENT);
        // A lecture starting now is among today's lectures, so the home screen stores it; its
        // lectureNo is later used to find the saved answer on the stub.
        Data.Lecture lecture = server.data().addLectureStartingNow(STUDENT, "E301");

        // The home screen stores today's lectures; the menu's clicker item lists them.
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // The load is asynchronous. The name appearing means today's lectures are stored, so the
        // clicker list opened next has them to read.
        idleUntil(() -> shows(home, "테스트 강의"));
        PopQuizListActivity list = TestEnv.openFromMenu(home, R.string.menu_clicker, PopQuizListActivity.class).get();
        idleUntil(() -> shows(list, "테스트 강의"));

        // A tap opens that lecture's pop quiz; it has no answers yet.
        RecyclerView lectures = list.findViewById(R.id.popquiz_lv);
        // Rows are matched by text, not position, and every matching row is clicked. A
        // RecyclerView only has children for rows laid out, which is why the class asks for a tall
        // screen.
        for (int i = 0; i < lectures.getChildCount(); i++) {
            if (shows(lectures.getChildAt(i), "테스트 강의")) {
                lectures.getChildAt(i).performClick();
            }
        }
        ClickerActivity quiz = TestEnv.follow(list, ClickerActivity.class).get();
        // The no-answer panel turning visible shows that the quiz's first load has come back
        // empty.
        idleUntil(() -> quiz.findViewById(R.id.popquiz_no_lecture_rl).getVisibility() == View.VISIBLE);

        // Add flips to the form; an empty answer is refused there and nothing is sent.
        ViewFlipper flipper = quiz.findViewById(R.id.popquiz_viewflipper);
        quiz.findViewById(R.id.popquiz_add_btn_rl).performClick();
        // Child 1 of the flipper is the input form; child 0 is the answer list, where a successful
        // save returns.
        assertEquals(1, flipper.getDisplayedChild());
        quiz.findViewById(R.id.popquiz_insert_btn).performClick();
        // The refusal is only a toast. The later count of exactly one stored answer confirms the
        // empty submit sent nothing.
        assertEquals(quiz.getString(R.string.no_insert_data), ShadowToast.getTextOfLatestToast());

        ((EditText) quiz.findViewById(R.id.popquiz_insert_et)).setText("힙은 완전 이진 트리입니다.");
        quiz.findViewById(R.id.popquiz_insert_btn).performClick();
        // The success dialog must be confirmed before the flipper goes back to the list.
        TestEnv.answerDialog(quiz.getString(R.string.success), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(1, server.data().quizAnswers(STUDENT, lecture.lectureNo, 1).size());

        // The refresh item reloads the list from the server, so the new answer is seen as it was
        // stored.
        shadowOf(quiz).clickMenuItem(R.id.refresh_menu_item);
        idleUntil(() -> shows(quiz.findViewById(R.id.popquiz_lv), "힙은 완전 이진 트리입니다."));

        // Back closes an open form first, then the screen.
        quiz.findViewById(R.id.popquiz_add_btn_rl).performClick();
        TestEnv.pressBack(quiz);
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(quiz.isFinishing());
        TestEnv.pressBack(quiz);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void serverRefusalsAreShownAndAnExpiredTokenSignsOut() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        TestEnv.signIn(server, STUDENT);
        // Lecture 201 is another student's: the list and a save are both refused with the server's reason.
        Intent intent = new Intent(TestEnv.app(), ClickerActivity.class).putExtra("LECTURE_NUMBER", 201).putExtra("CLASS_NO", 1);
        ClickerActivity quiz = Robolectric.buildActivity(ClickerActivity.class, intent).setup().get();
        // The same refusal text is expected for the list load and for the save, so one string
        // serves both waits.
        String refused = quiz.getString(R.string.error_api_not_found_lecture);
        idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts makes the next wait see a new refusal rather than the one left by
        // the list load.
        ShadowToast.reset();
        quiz.findViewById(R.id.popquiz_add_btn_rl).performClick();
        ((EditText) quiz.findViewById(R.id.popquiz_insert_et)).setText("자산 = 부채 + 자본");
        quiz.findViewById(R.id.popquiz_insert_btn).performClick();
        idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // A refused save leaves the form (child 1) shown, so the typed answer stays.
        assertEquals(1, ((ViewFlipper) quiz.findViewById(R.id.popquiz_viewflipper)).getDisplayedChild());
        assertTrue(server.data().quizAnswers(STUDENT, 201, 1).isEmpty());

        // Only the token this screen holds is invalidated, so the next request fails on it rather
        // than on the lecture.
        server.data().invalidateToken(UserStore.getInstance(quiz).getEncryptedToken());
        shadowOf(quiz).clickMenuItem(R.id.refresh_menu_item);
        // The refresh gets the expired-token answer: the screen finishes, starts registration and
        // empties the stored token.
        idleUntil(quiz::isFinishing);
        assertEquals(RegistStudActivity.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", UserStore.getInstance(quiz).getEncryptedToken());
    }
}
