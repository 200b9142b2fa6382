/*
 * Hosts a RegistStudentFragment for student registration and makes leaving need two back presses.
 * The first back press sets exitPending, shows an exit toast and posts a delayed message that
 * clears the flag. A second press before that message arrives finishes the activity. On resume it
 * speaks the screen name with the tts_login text appended.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.RegistStudentFragment;

public class RegistStudActivity extends BaseFragmentActivity {

    /**
     * True between the first back press and the delayed reset; a back press while it is true
     * finishes the activity.
     */
    private boolean exitPending = false;
    /**
     * Window for the second press, in milliseconds.
     */
    private final long exitDelayMs = 2000l;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleVisibility(View.GONE);
        this.setHomeButtonVisibility(View.GONE);

        setupToolbar();
        getActionBar().setTitle(getString(R.string.reg_student));

        RegistStudentFragment registStudentFragment = new RegistStudentFragment();
        showFragment(registStudentFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Trace: a press at 0 ms sets the flag and posts a reset for 2000 ms. A press at 1500
            // ms finishes the activity. A press at 2500 ms finds the flag cleared and starts the
            // cycle again.
            if (!exitPending) {
                exitPending = true;
                // 한번 더 눌러서 종료할 수 있다는 토스트를 보여주고, 몇초 후에 다시 키가 눌린 것인지 체크한다
                Toast.makeText(getAppContext(), getString(R.string.exit), Toast.LENGTH_SHORT).show();

                startExitTimer();
            } else {
                exitPending = false;
                finish();
            }

            // Returns false without calling super, so the base back handling is skipped for this
            // key either way.
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is swallowed without reaching the base class.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void startExitTimer() {
        // A new Handler per press, bound to the main thread's looper; each press queues its own
        // reset message.
        ExitHandler handler = new ExitHandler();
        handler.sendEmptyMessageDelayed(ExitHandler.WHAT_RESET_EXIT_FLAG, exitDelayMs);
    }

    class ExitHandler extends Handler {
        /**
         * Only used to identify the reset message in handleMessage.
         */
        public static final int WHAT_RESET_EXIT_FLAG = 1818;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_RESET_EXIT_FLAG) {
                // Any reset message clears the flag, including one queued by an earlier press.
                exitPending = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        // Appends tts_login after the formatted screen announcement, so both are spoken as one
        // utterance.
        speak(new StringBuilder(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.reg_student))).append(getString(R.string.tts_login)).toString());
    }
}
