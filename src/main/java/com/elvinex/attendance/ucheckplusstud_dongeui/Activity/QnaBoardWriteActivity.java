/*
 * Hosts a QnaBoardWriteFragment for composing a Q&A post. It intercepts the back key: if the
 * fragment reports unsaved input, the fragment's discard confirmation runs instead of leaving. On
 * resume it speaks the screen announcement.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.QnaBoardWriteFragment;

public class QnaBoardWriteActivity extends BaseFragmentActivity {

    /**
     * Assigned in onCreate; the back-key handler checks it for null.
     */
    private QnaBoardWriteFragment writeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitleVisibility(View.GONE);
        this.setHomeButtonVisibility(View.GONE);

        getActionBar().setTitle(getString(R.string.menu_qnaboard_write));

        writeFragment = new QnaBoardWriteFragment();
        showFragment(writeFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the fragment is dirty, confirmDiscard runs and returning true consumes the key,
            // so the activity stays open.
            if (writeFragment != null && writeFragment.isDirty()) {
                writeFragment.confirmDiscard();
                return true;
            }
        }
        // With a clean or absent fragment, back follows the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        // Announces the write screen by name.
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.menu_qnaboard_write)));
    }
}
