/*
 * Hosts a RegistUnivFragment for choosing a university. It adds a refresh menu item and needs two
 * back presses within two seconds to leave. The first back press speaks and toasts the exit
 * prompt, sets exitPending and posts a delayed reset through ExitHandler. A second press while the
 * flag is set finishes the activity. On resume it announces the screen by name.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.RegistUnivFragment;

public class RegistUnivActivity extends BaseFragmentActivity {

    /**
     * Set by the first back press and cleared by ExitHandler after exitDelayMs or by the finishing
     * second press.
     */
    private boolean exitPending = false;
    /**
     * Two-second window, in milliseconds, for the confirming back press.
     */
    private final long exitDelayMs = 2000l;
    /**
     * Assigned in onCreate; the refresh handler uses it without a null check, so it relies on
     * onCreate having run.
     */
    private RegistUnivFragment univFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleVisibility(View.GONE);
        this.setHomeButtonVisibility(View.GONE);

        setupToolbar();
        getActionBar().setTitle(getString(R.string.reg_univ));

        univFragment = new RegistUnivFragment();
        showFragment(univFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);  //새로고침 메뉴 추가
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh_menu_item:
                // The spoken cue and the reload happen only when the fragment reports itself
                // reloadable; otherwise the tap does nothing here.
                if (univFragment.isReloadable()) {
                    speak(getString(R.string.reload));
                    univFragment.reload();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Trace: a press at 0 ms speaks and toasts the prompt and schedules a reset at 2000
            // ms. A second press at 800 ms finishes the activity. A press after the reset starts
            // over.
            if (!exitPending) {
                exitPending = true;
                speak(getString(R.string.exit));
                // 한번 더 눌러서 종료할 수 있다는 토스트를 보여주고, 몇초 후에 다시 키가 눌린 것인지 체크한다
                Toast.makeText(getAppContext(), getString(R.string.exit), Toast.LENGTH_SHORT).show();

                startExitTimer();
            } else {
                exitPending = false;
                finish();
            }

            // Returns false without calling super, so the base class never sees the back key.
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is swallowed without reaching the base class.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onDestroy() {
        // Only delegates to the base class.
        super.onDestroy();

    }

    private void startExitTimer() {
        // A fresh Handler on the main looper posts the reset message after exitDelayMs.
        ExitHandler handler = new ExitHandler();
        handler.sendEmptyMessageDelayed(ExitHandler.WHAT_RESET_EXIT_FLAG, exitDelayMs);
    }

    class ExitHandler extends Handler {
        /**
         * A message identifier checked in handleMessage; other messages are ignored.
         */
        public static final int WHAT_RESET_EXIT_FLAG = 1818;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_RESET_EXIT_FLAG) {
                exitPending = false;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        // Announces the screen using the reg_univ string.
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.reg_univ)));
    }

}
