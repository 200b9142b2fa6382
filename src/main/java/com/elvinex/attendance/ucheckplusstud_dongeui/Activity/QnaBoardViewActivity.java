/*
 * Shows one Q&A article. It reads a QnaArticleRowItem parcelable from the intent and passes it to
 * a QnaArticleFragment. A refresh menu item speaks a reload cue and reloads the fragment. Unlike
 * the board list, onResume only speaks the screen announcement and never reloads.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_QnaBoard.QnaArticleRowItem;

import unnamed.QnaArticleFragment;

public class QnaBoardViewActivity extends BaseFragmentActivity {

    /**
     * Built from the parcelable in onCreate; the refresh handler checks it for null.
     */
    private QnaArticleFragment viewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // getExtras returns null when the intent has no extras, so callers must start this
        // activity with a "QNA_ARTICLE_ROW_ITEM" extra.
        QnaArticleRowItem rowItem = intent.getExtras().getParcelable("QNA_ARTICLE_ROW_ITEM");

        this.setTitleVisibility(View.GONE);
        this.setHomeButtonVisibility(View.GONE);

        getActionBar().setTitle(getString(R.string.menu_qnaboard_view));

        // Fragment 생성하여 보여주기
        viewFragment = new QnaArticleFragment(rowItem);
        // The fragment receives the article row through its constructor rather than through
        // arguments.
        showFragment(viewFragment);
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
                if (viewFragment != null) {
                    speak(getString(R.string.reload));
                    viewFragment.reload();
                }
                break;
        }
        // Defers to the base class after any handling done here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        // Announces the screen using the article-view menu name.
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.menu_qnaboard_view)));

    }
}
