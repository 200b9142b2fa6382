/*
 * Tests the Q&A board: the list opened from the home menu, writing an article, one article's reply
 * threads, and refusals on others' and deleted replies. Each test starts the stub and signs in
 * through signedIn, which also sets the field stopped after the test. Replies are found by the
 * number each row shows. replyNumbers reads them in display order and reply maps a number to its
 * row, so order assertions check threading. New replies' numbers are read from the stub's article
 * after each write. Every write or change answers a confirmation dialog and then a result dialog,
 * in that order.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static com.elvinex.attendance.ucheckplusstud_dongeui.TestEnv.STUDENT;
import static com.elvinex.attendance.ucheckplusstud_dongeui.TestEnv.answerDialog;
import static com.elvinex.attendance.ucheckplusstud_dongeui.TestEnv.idleUntil;
import static com.elvinex.attendance.ucheckplusstud_dongeui.TestEnv.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.QnaBoardActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.QnaBoardViewActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.QnaBoardWriteActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_QnaBoard.QnaArticleRowItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.UserStore;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;

// A tall screen shows every row of the lists.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class QnaBoardTest {
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private void signedIn() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        TestEnv.signIn(server, STUDENT);
    }

    @Test
    public void boardFromMenuListsArticlesAndAWrittenOneJoinsThem() {
        signedIn();
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // The controller is kept rather than the Activity so the board can later be paused and
        // resumed.
        ActivityController<QnaBoardActivity> board = TestEnv.openFromMenu(home, R.string.menu_qnaboard, QnaBoardActivity.class);
        for (Data.Article a : server.data().articles()) {
            // Each seeded article's title must appear before writing starts.
            idleUntil(() -> shows(board.get(), a.title));
        }

        board.get().findViewById(R.id.qna_board_write_btn).performClick();
        // The write screen is built from the Activity intent the board started.
        QnaBoardWriteActivity write = TestEnv.follow(board.get(), QnaBoardWriteActivity.class).get();
        ((EditText) write.findViewById(R.id.qna_write_title_et)).setText("출석 시간이 다르게 나와요");
        // Back with unsaved input asks first; cancelling keeps the form.
        TestEnv.pressBack(write);
        // Answering no keeps the form and its typed title.
        answerDialog(write.getString(R.string.qna_write_discard_confirm), BUTTON_NEGATIVE);
        assertFalse(write.isFinishing());

        ((EditText) write.findViewById(R.id.qna_write_contents_et)).setText("앱의 출석 시간이 강의실 시계와 달라요.");
        write.findViewById(R.id.qna_write_send_btn).performClick();
        answerDialog(write.getString(R.string.qna_write_success), BUTTON_POSITIVE);
        assertTrue(write.isFinishing());

        // Pausing and resuming the board reloads its list, which then holds the new article.
        board.pause().resume();
        idleUntil(() -> shows(board.get(), "출석 시간이 다르게 나와요"));
    }

    @Test
    public void articleThreadsRepliesAndOwnRepliesAreWrittenEditedAndDeleted() {
        signedIn();
        // Article 2 is seeded with replies 1 to 4, the order the first wait expects.
        Data.Article article = server.data().article(2);
        QnaBoardActivity board = Robolectric.buildActivity(QnaBoardActivity.class).setup().get();
        idleUntil(() -> shows(board, article.title));
        ViewGroup rows = board.findViewById(R.id.qna_article_recycler_list);
        // Rows are matched by title, and every matching row is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), article.title)) {
                rows.getChildAt(i).performClick();
            }
        }
        QnaBoardViewActivity view = TestEnv.follow(board, QnaBoardViewActivity.class).get();
        idleUntil(() -> replyNumbers(view).equals(Arrays.asList(1, 2, 3, 4)));

        // Re-replies to two threads each stay under their parent.
        reReply(view, 4, "관리팀에 전달했습니다.");
        // Read right after the write is confirmed, so the stub's last reply is the one just added.
        int underFour = lastReplyNo(article);
        reReply(view, 1, "오늘 다시 안 됩니다.");
        int underOne = lastReplyNo(article);
        // Each re-reply joins its parent's thread: the one under 1 sits after 2 and before 3, and
        // the one under 4 comes last.
        idleUntil(() -> replyNumbers(view).equals(Arrays.asList(1, 2, underOne, 3, 4, underFour)));

        ((EditText) view.findViewById(R.id.qna_article_reply_root_et)).setText("확인 부탁드립니다.");
        view.findViewById(R.id.qna_article_reply_root_send_btn).performClick();
        // A root reply is confirmed with the same text as a re-reply.
        answerDialog(view.getString(R.string.qna_article_reply_confirm_new_re_reply), BUTTON_POSITIVE);
        answerDialog(view.getString(R.string.qna_article_reply_write_successfully), BUTTON_POSITIVE);
        int own = lastReplyNo(article);
        // Seven rows are the four seeded replies, the two re-replies and this one.
        idleUntil(() -> replyNumbers(view).size() == 7 && shows(reply(view, own), "확인 부탁드립니다."));

        // The edit button on one's own reply opens its text for editing and offers the modify
        // button.
        reply(view, own).findViewById(R.id.qna_reply_modify_btn_tv).performClick();
        ((EditText) reply(view, own).findViewById(R.id.qna_reply_contents_et)).setText("해결되었습니다.");
        reply(view, own).findViewById(R.id.qna_reply_contents_modify_btn).performClick();
        answerDialog(view.getString(R.string.qna_article_reply_confirm_modify_reply), BUTTON_POSITIVE);
        answerDialog(view.getString(R.string.qna_article_reply_modified_successfully), BUTTON_POSITIVE);
        idleUntil(() -> shows(reply(view, own), "해결되었습니다."));

        reply(view, own).findViewById(R.id.qna_reply_delete_btn_tv).performClick();
        answerDialog(view.getString(R.string.qna_article_reply_confirm_delete_reply), BUTTON_POSITIVE);
        answerDialog(view.getString(R.string.qna_article_reply_deleted_successfully), BUTTON_POSITIVE);
        // A deleted reply stays listed with the deleted text, and the stub keeps it with deleteYn
        // set to Y.
        idleUntil(() -> shows(reply(view, own), view.getString(R.string.qna_article_reply_is_deleted)));
        assertEquals("Y", article.reply(own).deleteYn);
    }

    @Test
    public void othersAndDeletedRepliesRefuseChangesAndAnExpiredTokenSignsOut() {
        signedIn();
        // Only bbsNo is set; the article screen loads everything else for that number.
        QnaArticleRowItem item = new QnaArticleRowItem();
        item.bbsNo = 2;
        Intent intent = new Intent(TestEnv.app(), QnaBoardViewActivity.class).putExtra("QNA_ARTICLE_ROW_ITEM", item);
        // Turning the phone builds the article screen again, for the same article.
        QnaBoardViewActivity view = Robolectric.buildActivity(QnaBoardViewActivity.class, intent).setup().recreate().get();
        idleUntil(() -> replyNumbers(view).size() == 4);

        // Another user's reply offers no edit and no delete; a deleted one takes no re-reply.
        View others = reply(view, 4);
        others.findViewById(R.id.qna_reply_modify_btn_tv).performClick();
        assertEquals(view.getString(R.string.qna_article_reply_cannot_modify_not_own_article), ShadowToast.getTextOfLatestToast());
        // The other user's reply also stays read-only: its text can't be edited and its modify
        // button stays hidden.
        assertFalse(others.findViewById(R.id.qna_reply_contents_et).isEnabled());
        assertEquals(View.GONE, others.findViewById(R.id.qna_reply_contents_modify_btn).getVisibility());
        others.findViewById(R.id.qna_reply_delete_btn_tv).performClick();
        assertEquals(view.getString(R.string.qna_article_reply_cannot_delete_not_own_article), ShadowToast.getTextOfLatestToast());
        reply(view, 3).findViewById(R.id.qna_reply_re_reply_btn_tv).performClick();
        assertEquals(view.getString(R.string.qna_article_reply_cannot_reply_deleted_reply), ShadowToast.getTextOfLatestToast());
        // The refused re-reply leaves that reply's input block hidden.
        assertEquals(View.GONE, reply(view, 3).findViewById(R.id.qna_reply_re_reply_hidden_block_ll).getVisibility());

        // Only this screen's token is invalidated, so the root reply fails on it and the screen
        // signs out.
        server.data().invalidateToken(UserStore.getInstance(view).getEncryptedToken());
        ((EditText) view.findViewById(R.id.qna_article_reply_root_et)).setText("답변 부탁드립니다.");
        view.findViewById(R.id.qna_article_reply_root_send_btn).performClick();
        answerDialog(view.getString(R.string.qna_article_reply_confirm_new_re_reply), BUTTON_POSITIVE);
        idleUntil(view::isFinishing);
        assertEquals(RegistStudActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        // Still four replies, so the refused reply was not stored.
        assertEquals(4, server.data().article(2).replies.size());
    }

    private static void reReply(Activity view, int parent, String text) {
        // The row is looked up by number before each step, so every step reaches that reply's row
        // even if rows were rebuilt in between.
        reply(view, parent).findViewById(R.id.qna_reply_re_reply_btn_tv).performClick();
        ((EditText) reply(view, parent).findViewById(R.id.qna_reply_re_reply_et)).setText(text);
        reply(view, parent).findViewById(R.id.qna_reply_re_reply_send_btn).performClick();
        answerDialog(view.getString(R.string.qna_article_reply_confirm_new_re_reply), BUTTON_POSITIVE);
        answerDialog(view.getString(R.string.qna_article_reply_write_successfully), BUTTON_POSITIVE);
    }

    private static int lastReplyNo(Data.Article article) {
        // Relies on the stub appending replies, so the last in its list is the newest.
        return article.replies.get(article.replies.size() - 1).replyNo;
    }

    /** The reply numbers in the order the rows are shown. */
    private static List<Integer> replyNumbers(Activity view) {
        ViewGroup rows = view.findViewById(R.id.qna_article_reply_container_view_ll);
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView no = rows.getChildAt(i).findViewById(R.id.qna_reply_no_tv);
            // Each row's number text must parse as an integer, or this throws.
            numbers.add(Integer.parseInt(no.getText().toString()));
        }
        return numbers;
    }

    private static View reply(Activity view, int replyNo) {
        ViewGroup rows = view.findViewById(R.id.qna_article_reply_container_view_ll);
        // An unknown number gives index -1, for which getChildAt returns null, so the caller fails
        // on its first use of the row.
        return rows.getChildAt(replyNumbers(view).indexOf(replyNo));
    }
}
