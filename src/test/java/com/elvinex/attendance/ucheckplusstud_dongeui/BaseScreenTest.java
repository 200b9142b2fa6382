/*
 * Drives the shared screen frame through the help screen. Tapping the menu button shows a list
 * dialog, and choosing an item starts the matching screen. The title bar buttons are checked by
 * the intents they start: a dial intent built from the stored university contact number, and a
 * launch of the home screen. The fingerprint check screen is checked to show no menu dialog at
 * all.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.FingerPrintCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.HelpBookActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.QnaBoardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.UniversityStore;

/** The base of every screen: its menu of the app's screens and its title bar buttons. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    @Test
    public void menuOpensTheChosenScreen() {
        HelpBookActivity help = Robolectric.buildActivity(HelpBookActivity.class).setup().get();
        help.findViewById(R.id.base_menu_btn).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu holds nine entries with the Q&A board at index four, so reordering the menu
        // strings breaks both this count and the item click below.
        assertEquals(9, menu.getListView().getCount());
        assertEquals(help.getString(R.string.menu_qnaboard), menu.getListView().getItemAtPosition(4));

        shadowOf(menu).clickOnItem(4);
        Intent opened = shadowOf(help).getNextStartedActivity();
        assertEquals(QnaBoardActivity.class.getName(), opened.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Android bring an existing instance of the chosen screen
        // forward instead of stacking a second copy on top.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void titleBarButtonsCallHomeAndStayShutWhereDisabled() {
        // The number must be stored before the screen is built, because the call button's tel: URI
        // is compared with exactly this value.
        UniversityStore.getInstance(TestEnv.app()).setUniversityContacts("051-890-1234");
        HelpBookActivity help = Robolectric.buildActivity(HelpBookActivity.class).setup().get();

        help.findViewById(R.id.base_call_btn).performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:051-890-1234", dial.getData().toString());

        help.findViewById(R.id.base_home_btn).performClick();
        assertEquals(AttendanceCheckActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // The fingerprint check locks the menu: the button does nothing there.
        FingerPrintCheckActivity check = Robolectric.buildActivity(FingerPrintCheckActivity.class).setup().get();
        // Clearing the shadow's record of dialogs means the null check below can pass only if this
        // click shows no dialog.
        ShadowAlertDialog.reset();
        check.findViewById(R.id.base_menu_btn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
