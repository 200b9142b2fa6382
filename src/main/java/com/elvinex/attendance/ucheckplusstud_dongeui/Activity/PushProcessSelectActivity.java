/*
 * Decides what to do when a push is opened, based on a string array extra under "URLS". If that
 * array is null or empty, it goes straight to IntroActivity. Otherwise it shows a list dialog with
 * "do nothing" and "start app" first, then each URL. The dialog's click and cancel listeners both
 * dismiss the dialog and finish the activity, so the activity lives only as long as the dialog.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.AppUtils;

/**
 * Push 처리 시 사용자가 어떤 처리를 할 것인지 선택할 수 있는 Activity
 *
 * 앱을 실행시키거나, 입력된 URL 중에 선택하여 열 수 있게 해준다
 */
public class PushProcessSelectActivity extends BaseFragmentActivity {
    /**
     * Set to this activity in onCreate; the anonymous listeners use it for strings and for
     * AppUtils.openLink.
     */
    private Context context;
    /**
     * Read once from the intent; it is null when the "URLS" extra is absent.
     */
    private String[] urls = null;
    /**
     * Kept as a field so the click and cancel listeners can dismiss it; it stays null on the
     * no-URL path.
     */
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHomeButtonVisibility(View.GONE);
        this.setSearchVisibility(View.GONE);
        this.setTitleVisibility(View.GONE);

        context = this;
        setContentView(R.layout.push_process_select_activity);

        Intent intent = getIntent();
        // The check below treats a missing extra (null) and an empty array the same way.
        urls = intent.getStringArrayExtra("URLS");

        // Declared final so the anonymous click listener can index into it.
        final String[] items;

        // URL 목록이 없으면, 그냥 바로 앱을 실행시킨다
        if (urls == null || urls.length == 0) {
            // goToIntro finishes this activity itself; the return stops a dialog from being built
            // for an activity that is closing.
            goToIntro();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(context.getString(R.string.push_select_action));

        // Two fixed entries come before the URLs, so a URL at index k sits at position k + 2. With
        // 3 URLs, items has 5 entries and urls[0] is at position 2.
        items = new String[urls.length + 2];
        items[0] = context.getString(R.string.push_action_do_nothing);
        items[1] = context.getString(R.string.push_action_start_app);

        // Fills positions 2 through urls.length + 1 from urls[0] onward.
        for (int i = 2; i < urls.length + 2; ++i) {
            items[i] = urls[i-2];
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // 첫번째 항목 어떤 처리도 하지 않는다
                if (which == 0) {
                    finish();
                } else if (which == 1) { // 두번째 아이템은 앱을 실행한다
                    // goToIntro starts IntroActivity and finishes this activity.
                    goToIntro();
                } else {
                    // 나머지는 URL 주소이므로, 사용자가 선택한 URL 주소를 열어준다
                    AppUtils.openLink(context, items[which]);
                }

                // The dialog is dismissed before finish so its window is not left attached to an
                // activity that is closing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                finish();
            }
        });
        dialog = builder.create();
        // Cancelling the dialog, for example with the back key, also finishes the activity, so no
        // empty screen is left behind.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                finish();
            }
        });

        // Showing a dialog for an activity that is already finishing can fail, so it is shown only
        // while the activity is still active.
        if (!isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Starts IntroActivity at the root of a fresh task, then finishes this activity.
     */
    private void goToIntro() {
        Intent intro = new Intent(context, IntroActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity already in the task, so back
        // cannot return to this chooser.
        intro.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intro);
        finish();
    }
}
