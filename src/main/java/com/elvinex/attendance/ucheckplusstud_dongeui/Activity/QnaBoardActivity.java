/*
 * Hosts a QnaBoardFragment with the Q&A board title and hides the base title and home button.
 * Choosing refresh speaks a reload cue and calls the fragment's reload. Each onResume announces
 * the screen through speak and reloads the fragment only when isReloadable returns true.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.QnaBoardFragment;

public class QnaBoardActivity extends BaseFragmentActivity {

    /**
     * Assigned in onCreate and used by the refresh handler and onResume.
     */
    private QnaBoardFragment boardFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleVisibility(View.GONE);
        this.setHomeButtonVisibility(View.GONE);

        getActionBar().setTitle(getString(R.string.menu_qnaboard));

        boardFragment = new QnaBoardFragment();
        showFragment(boardFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        // Returning true makes the refresh menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_menu_item:
                if (boardFragment != null) {
                    speak(getString(R.string.reload));
                    boardFragment.reload();
                }
                break;
        }
        // The base handler always runs, even after refresh has been handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        // Fills the tts_move_to_screen format with the board's menu name.
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.menu_qnaboard)));

        if (boardFragment != null) {
            // Reloads on resume only when the fragment allows it; this covers the first resume
            // after onCreate as well as returning from another screen.
            if (boardFragment.isReloadable()) {
                boardFragment.reload();
            }
        }
    }
}
