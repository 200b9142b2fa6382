/*
 * Stand-in for the phone that runs the app: it starts the attendance server stand-in (stubs/server), opens the
 * university screen and taps the stand-in's first university, then launches IntroActivity under Robolectric,
 * following each screen the app opens. For each screen it prints the title and the visible texts
 * and saves a picture under target/screens/. Run it with `mvn -B -Pstart test`.
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistUnivActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.Data;
import stub.server.StubServer;
import unnamed.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            prepareDevice(server);
            System.out.println("== attendance server stand-in at " + server.baseUrl());

            // The university screen, as on a fresh install: the stand-in's list, then its first university.
            Activity univ = Robolectric.buildActivity(RegistUnivActivity.class).setup().get();
            RecyclerView univs = (RecyclerView) univ.findViewById(R.id.regist_univ_recycler_list);
            int count = server.data().universities().size();
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return univs.getChildCount() == count;
            });
            show(univ);
            System.out.println("-- choose " + server.data().universities().get(0).name);
            univs.findViewHolderForAdapterPosition(0).itemView.performClick();
            settle();
            Intent chosen = shadowOf(univ).getNextStartedActivity();
            System.out.println("-- the university screen opened " + chosen.getComponent().getShortClassName());

            Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            settle();
            show(intro);

            Activity regist = next(intro, RegistStudActivity.class);
            show(regist);
            Data.Student student = server.data().students().get(0);
            ((EditText) regist.findViewById(R.id.regist_student_id_field_et)).setText(student.userId);
            ((EditText) regist.findViewById(R.id.regist_student_pw_field_et)).setText(student.password);
            System.out.println("-- log in as " + student.userId);
            regist.findViewById(R.id.regist_student_auth_btn).performClick();
            waitFor(() -> latestDialog() != null && !(latestDialog() instanceof android.app.ProgressDialog));
            AlertDialog done = latestDialog();
            showDialog(done);
            done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();

            Activity home = next(regist, AttendanceCheckActivity.class);
            ListView list = (ListView) home.findViewById(R.id.attendance_check_list);
            waitFor(() -> list.getCount() > 0 || home.findViewById(R.id.attendance_no_lecture_rl).isShown());
            show(home);

            // Every other screen, opened from the menu of the home screen.
            home.findViewById(R.id.base_menu_btn).performClick();
            AlertDialog menu = latestDialog();
            showDialog(menu);
            int items = menu.getListView().getCount();
            for (int i = 1; i < items; i++) {
                if (i > 1) {
                    home.findViewById(R.id.base_menu_btn).performClick();
                }
                shadowOf(latestDialog()).clickOnItem(i);
                Activity screen = next(home, Activity.class);
                waitFor(() -> false, 1_500);
                show(screen);
            }
        } finally {
            server.stop();
        }
    }

    private void prepareDevice(StubServer server) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The device id is set to one fixed value here, whereas a real phone supplies its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a61c2d95e0b74");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsStore.getInstance(app).setTimeServerUrl(server.timeUrl());
        SettingsStore.getInstance(app).setUnivListUrl(server.univListUrl());
    }

    private <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || (expected != Activity.class
                && !expected.getName().equals(intent.getComponent().getClassName()))) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened " + intent);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        T activity = expected.cast(Robolectric.buildActivity(type, intent).setup().get());
        settle();
        return activity;
    }

    private void show(Activity activity) throws IOException {
        CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
        System.out.println("== screen " + activity.getClass().getSimpleName() + ": " + title);
        View root = activity.getWindow().getDecorView();
        for (String text : texts(root, new ArrayList<>())) {
            System.out.println("   " + text);
        }
        save(activity.getClass().getSimpleName(), root);
    }

    private void showDialog(Dialog dialog) throws IOException {
        System.out.println("== dialog");
        View root = dialog.getWindow().getDecorView();
        for (String text : texts(root, new ArrayList<>())) {
            System.out.println("   " + text);
        }
        save("dialog", root);
    }

    private List<String> texts(View view, List<String> out) {
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim().replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }

    private void save(String name, View root) throws IOException {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        screens.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (picture: " + file.getPath() + ")");
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's answers from the server arrive on the main looper; run it until the screen has them. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 15_000);
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            settle();
            Thread.sleep(10);
        }
        settle();
    }
}
