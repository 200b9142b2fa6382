/*
 * Gives every screen a shared frame. onCreate builds a Volley queue and retry policy, inflates the
 * base layout and calls setupActivity, which looks up the optional title-bar views, wires the
 * call, home and menu buttons, and starts text-to-speech once. Subclasses then drive the frame
 * through the visibility setters, showFragment, speak and showErrorAlert, and may register
 * Callbacks to follow phone service state. Speech asked for before the engine is ready waits in
 * pendingSpeech and is read from onInit. onDestroy undoes all of it: dialogs, the speech engine,
 * the telephony listener, the callbacks and queued requests.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import unnamed.AppLog;
import unnamed.BaseItem;
import unnamed.UniversityStore;

/**
 * 모든 화면의 기반 Activity.
 *
 * 제목 줄(화면 태그, 전화/홈/검색/메뉴 버튼), 앱 화면 목록을 여는 메뉴, Fragment 자리, 진행 표시,
 * TextToSpeech 음성 안내, 휴대폰 서비스 상태 콜백, 오류 알림, Volley 요청 큐와 재시도 정책을 제공한다.
 * 화면 제목은 창의 ActionBar(getActionBar().setTitle)에 표시한다.
 */
public class BaseFragmentActivity extends Activity {

    /////////////////////////	Http Request Config	/////////////////////////
    protected RequestQueue requestQueue;
    protected RetryPolicy retryPolicy;
    protected final int timeoutMillis = 10000;

    /**
     * 휴대폰 서비스 상태를 받는 콜백.
     */
    public interface Callback {
        /** 서비스 상태가 바뀔 때마다(등록 직후의 현재 상태 포함) 호출된다. */
        void onServiceStateChanged(ServiceState s, TelephonyManager tm);

        /** 서비스가 끊겼다가 다시 STATE_IN_SERVICE가 되었을 때 호출된다. */
        void onReady();

        /** 목록 항목이 바뀌었을 때 호출된다. */
        void onItemChanged(int position, int itemCount, BaseItem item);
    }

    /**
     * 메뉴 버튼이 보여주는 앱 화면: 문자열과 화면이 순서대로 짝을 이룬다.
     */
    private static final int[] MENU_LABELS = {
            R.string.menu_check_attendance,
            R.string.menu_viewing_and_time_table,
            R.string.menu_special_viewing_attendance,
            R.string.menu_clicker,
            R.string.menu_qnaboard,
            R.string.menu_push_setting,
            R.string.menu_helpbook,
            R.string.menu_homepage,
            R.string.menu_checkrssi
    };

    /**
     * Must keep the same length and order as MENU_LABELS, because openScreen uses the dialog's
     * item index for both arrays. For example, item 0 reads the first label and opens
     * AttendanceCheckActivity, and inserting a label without a screen would shift every later
     * choice.
     */
    private static final Class<?>[] MENU_SCREENS = {
            AttendanceCheckActivity.class,
            TimeTableActivity.class,
            SpecialLectureViewingActivity.class,
            PopQuizListActivity.class,
            QnaBoardActivity.class,
            PushSettingActivity.class,
            HelpBookActivity.class,
            SitinWebViewActivity.class,
            BeaconScanActivity.class
    };

    /////////////////////////	기반 화면 요소 (레이아웃에 없으면 null)	/////////////////////////
    private View titleBarLayout;
    /**
     * Each of these stays null when the current layout lacks that view, so every setter below
     * checks for null before using it.
     */
    private TextView screenTagText;
    private Button callButton;
    private Button homeButton;
    private Button searchButton;
    private Button menuButton;
    private ProgressBar progressBar;

    /**
     * Only disableDrawer writes this field and only ever sets it to false, so once disabled the
     * menu stays off for the life of the activity.
     */
    private boolean drawerEnabled = true;
    /**
     * Kept so a second tap does not stack another menu, and so disableDrawer and onDestroy can
     * close it.
     */
    private AlertDialog menuDialog;
    /**
     * Holds the latest error dialog; showErrorAlert dismisses a showing one before building the
     * next, so at most one is on screen.
     */
    private AlertDialog errorDialog;

    /////////////////////////	음성 안내	/////////////////////////
    private TextToSpeech textToSpeech;
    /**
     * Becomes true only in a successful onInit and false again in onDestroy; while it is false,
     * speak stores text instead of reading it.
     */
    private boolean ttsReady = false;
    /** 초기화가 끝나기 전에 들어온 마지막 문장. 준비되면 한 번 읽는다. */
    private String pendingSpeech;

    /////////////////////////	휴대폰 서비스 상태	/////////////////////////
    private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
    /**
     * Fetched on the first addCallback; it stays null if no callback is ever added.
     */
    private TelephonyManager telephonyManager;
    /**
     * Non-null means listening has started; addCallback checks it so the listener is registered
     * once, however many callbacks join.
     */
    private PhoneStateListener phoneStateListener;
    /** 마지막으로 받은 서비스 상태, 아직 모르면 -1 */
    private int lastServiceState = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 각 화면은 onCreate 에서 intent 로 Fragment 를 새로 만들므로, 시스템이 저장해 둔 (인자 없는) Fragment 는 되살리지 않는다.
        super.onCreate(null);

        requestQueue = Volley.newRequestQueue(this);
        // Volley's DefaultRetryPolicy with timeout 10000 ms, one retry and multiplier 1.0: a first
        // attempt that times out after 10 s is retried once with the timeout grown to 20 s.
        retryPolicy = new DefaultRetryPolicy(timeoutMillis, 1, 1.0F);

        // Must come before setupActivity, whose findViewById calls read this inflated base layout.
        setContentView(R.layout.base_fragment_activity);
        setupActivity();
    }

    /**
     * 현재 레이아웃에서 기반 화면 요소를 찾아 연결하고, 음성 안내를 (한 번만) 시작한다.
     * 기반 요소가 없는 레이아웃(예: 인트로 화면)이면 해당 요소는 없는 것으로 두고 넘어간다.
     */
    public void setupActivity() {
        // Lookups run against whatever layout is current, so a subclass that calls setContentView
        // again can call setupActivity to rebind; the null check in startTextToSpeech keeps a
        // second engine from starting.
        titleBarLayout = findViewById(R.id.base_title_bar_ll);
        screenTagText = (TextView) findViewById(R.id.base_screen_tag_tv);
        callButton = (Button) findViewById(R.id.base_call_btn);
        homeButton = (Button) findViewById(R.id.base_home_btn);
        searchButton = (Button) findViewById(R.id.base_search_btn);
        menuButton = (Button) findViewById(R.id.base_menu_btn);
        progressBar = (ProgressBar) findViewById(R.id.base_progress_pb);

        // A listener is attached only when its button exists; the search button gets no listener
        // here.
        if (callButton != null) {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callUniversity();
                }
            });
        }
        if (homeButton != null) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHome();
                }
            });
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScreenMenu();
                }
            });
        }

        // setupToolbar reads titleBarLayout's visibility, so it has to run after the lookups
        // above.
        setupToolbar();
        startTextToSpeech();
    }

    /**
     * 창의 ActionBar가 제목을 보이도록 맞춘다. 제목 줄을 숨긴 화면이면 ActionBar도 숨긴 채로 둔다.
     */
    public void setupToolbar() {
        ActionBar actionBar = getActionBar();
        // getActionBar is null when the window theme has no action bar; nothing is changed then.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // This only hides: a visible or missing title bar leaves the action bar as it was.
        // setTitleBarVisibility is the way to show it again.
        if (titleBarLayout != null && titleBarLayout.getVisibility() != View.VISIBLE) {
            actionBar.hide();
        }
    }

    /**
     * @return 이 Activity 자신 (AlertDialog 등 창을 띄우는 데 쓸 수 있다)
     */
    public Context getAppContext() {
        return this;
    }

    /////////////////////////	음성 안내	/////////////////////////

    private void startTextToSpeech() {
        // Stops repeated setupActivity calls from creating a second engine.
        if (textToSpeech != null) {
            return;
        }
        try {
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // onInit arrives asynchronously; the null check covers onDestroy having shut
                    // the engine down and cleared the field first.
                    if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
                        try {
                            // A failure here is only logged and does not stop ttsReady from being
                            // set below.
                            textToSpeech.setLanguage(Locale.KOREAN);
                        } catch (Exception e) {
                            AppLog.logDebug("TTS 언어 설정 실패 : " + e.getMessage());
                        }
                        ttsReady = true;
                        // Only the latest waiting sentence survives: speak("A") then speak("B")
                        // before init reads only "B".
                        if (!TextUtils.isEmpty(pendingSpeech)) {
                            String text = pendingSpeech;
                            pendingSpeech = null;
                            speak(text);
                        }
                    } else {
                        AppLog.logDebug("TTS 초기화 실패 : " + status);
                    }
                }
            });
        } catch (Exception e) {
            AppLog.logDebug("TTS 생성 실패 : " + e.getMessage());
            // With the engine null, speak keeps overwriting pendingSpeech and nothing is ever read
            // aloud.
            textToSpeech = null;
        }
    }

    /**
     * 문장을 읽는다 (앞서 읽던 것은 멈춘다). 음성 엔진이 준비되기 전이면 준비된 뒤에 읽는다.
     */
    public void speak(String text) {
        // Null or empty text is ignored and leaves any waiting sentence in place.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (textToSpeech == null || !ttsReady) {
            pendingSpeech = text;
            return;
        }
        try {
            // QUEUE_FLUSH drops whatever is playing or queued, so the newest call always wins.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "base_speech");
        } catch (Exception e) {
            AppLog.logDebug("TTS 읽기 실패 : " + e.getMessage());
        }
    }

    /////////////////////////	제목 줄	/////////////////////////

    /**
     * 제목 줄의 화면 태그 문구를 바꾼다.
     */
    public void setScreenTag(String tag) {
        if (screenTagText != null) {
            screenTagText.setText(tag);
        }
    }

    /**
     * 화면 태그 문구를 보이거나 숨긴다.
     */
    public void setTitleVisibility(int visibility) {
        if (screenTagText != null) {
            screenTagText.setVisibility(visibility);
        }
    }

    /**
     * 제목 줄 전체와 ActionBar를 보이거나 숨긴다.
     */
    public void setTitleBarVisibility(int visibility) {
        if (titleBarLayout != null) {
            titleBarLayout.setVisibility(visibility);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Any value other than VISIBLE, including INVISIBLE, hides the action bar.
            if (visibility == View.VISIBLE) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void setCallButtonVisibility(int visibility) {
        if (callButton != null) {
            callButton.setVisibility(visibility);
        }
    }

    public void setMenuButtonVisibility(int visibility) {
        if (menuButton != null) {
            menuButton.setVisibility(visibility);
        }
    }

    public void setHomeButtonVisibility(int visibility) {
        if (homeButton != null) {
            homeButton.setVisibility(visibility);
        }
    }

    public void setSearchVisibility(int visibility) {
        if (searchButton != null) {
            searchButton.setVisibility(visibility);
        }
    }

    /**
     * 공용 진행 표시를 보이거나 숨긴다.
     */
    public void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * 목록을 다시 읽기 전에 로딩 상태를 처음으로 돌린다 (진행 표시를 숨긴다).
     */
    public void resetLoadingState() {
        setProgressVisibility(View.GONE);
    }

    /**
     * 메뉴 버튼이 더 이상 화면 메뉴를 열지 않게 한다. 열려 있으면 닫는다.
     */
    public void disableDrawer() {
        // The flag is checked when the menu is opened, so clearing it also needs an explicit
        // dismiss of a menu already on screen.
        drawerEnabled = false;
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
    }

    /////////////////////////	Fragment	/////////////////////////

    /**
     * Fragment를 기반 레이아웃의 Fragment 자리에 넣는다 (있던 것은 바꾼다).
     */
    public void showFragment(Fragment fragment) {
        // Null is ignored rather than clearing the container.
        if (fragment == null) {
            return;
        }
        // commitAllowingStateLoss lets the replace go through even after state has been saved;
        // since onCreate passes null to super, no saved fragments would be restored anyway.
        getFragmentManager().beginTransaction()
                .replace(R.id.base_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /////////////////////////	알림 / 시간	/////////////////////////

    /**
     * @return 지금 시각을 읽기 좋게 나타낸 글, 예: "오후 3시 5분"
     */
    public String getCurrentTimeText() {
        Calendar now = Calendar.getInstance();
        String amPm = now.get(Calendar.AM_PM) == Calendar.AM
                ? getString(R.string.base_time_am) : getString(R.string.base_time_pm);
        // Calendar.HOUR runs 0 to 11, so noon and midnight read 0 and are shown as 12; at 12:05
        // this gives the PM text, hour 12, minute 5.
        int hour = now.get(Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }
        return getString(R.string.base_time_format, amPm, hour, now.get(Calendar.MINUTE));
    }

    /**
     * 오류 알림을 띄운다.
     *
     * @param cancelable 뒤로 가기나 바깥 터치로 닫을 수 있는지
     * @param finishOnOk 확인을 누르면 이 화면을 닫을지
     */
    public void showErrorAlert(String title, String message, boolean cancelable, final boolean finishOnOk) {
        // No dialog is opened on an activity that is already closing.
        if (isFinishing()) {
            return;
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishOnOk) {
                    finish();
                }
            }
        });
        errorDialog = builder.create();
        errorDialog.show();
    }

    /////////////////////////	휴대폰 서비스 상태	/////////////////////////

    /**
     * 콜백을 등록한다. 처음 등록할 때 휴대폰 서비스 상태를 듣기 시작한다.
     */
    @SuppressWarnings("deprecation")
    public void addCallback(Callback callback) {
        // Duplicates, judged by contains, and null are ignored.
        if (callback == null || callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
        // Listening already started: the new callback just joins the list and hears the next
        // change, with no replay of the last state. If telephonyManager was unavailable earlier,
        // this point is passed and the lookup is tried again.
        if (phoneStateListener != null) {
            return;
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            AppLog.logDebug("TelephonyManager가 없어 서비스 상태를 들을 수 없다.");
            return;
        }
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                if (serviceState == null) {
                    return;
                }
                int state = serviceState.getState();
                // True only on a move into service from a known other state: unknown (-1) to
                // IN_SERVICE gives false, OUT_OF_SERVICE to IN_SERVICE gives true, IN_SERVICE to
                // IN_SERVICE gives false.
                boolean recovered = state == ServiceState.STATE_IN_SERVICE
                        && lastServiceState != -1
                        && lastServiceState != ServiceState.STATE_IN_SERVICE;
                lastServiceState = state;

                // Iterating a copy lets a callback call addCallback during dispatch without a
                // ConcurrentModificationException; callbacks added that way wait for the next
                // change.
                ArrayList<Callback> targets = new ArrayList<Callback>(callbacks);
                for (Callback target : targets) {
                    target.onServiceStateChanged(serviceState, telephonyManager);
                }
                if (recovered) {
                    AppLog.logInfo("휴대폰 서비스 복구됨");
                    for (Callback target : targets) {
                        target.onReady();
                    }
                }
            }
        };
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        } catch (SecurityException e) {
            AppLog.logDebug("서비스 상태 듣기 권한 없음 : " + e.getMessage());
        }
    }

    /////////////////////////	제목 줄 버튼 동작	/////////////////////////

    /**
     * 학교 연락처로 전화 걸기 화면을 연다. 연락처가 없으면 알려준다.
     */
    private void callUniversity() {
        String contacts = UniversityStore.getInstance(this).getUniversityContacts();
        // Null, blank or a lone "-" all count as no contacts; " - " trims to "-" and shows the
        // toast.
        if (TextUtils.isEmpty(contacts) || TextUtils.isEmpty(contacts.trim()) || "-".equals(contacts.trim())) {
            Toast.makeText(this, getString(R.string.base_no_contacts), Toast.LENGTH_SHORT).show();
            speak(getString(R.string.base_no_contacts));
            return;
        }
        speak(getString(R.string.base_call_btn));
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contacts.trim()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.base_dial_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 홈(출석체크) 화면으로 간다.
     */
    private void goHome() {
        speak(getString(R.string.base_home_btn));
        // On the home screen itself the spoken cue still plays but nothing is started.
        if (this instanceof AttendanceCheckActivity) {
            return;
        }
        Intent intent = new Intent(this, AttendanceCheckActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a home instance already in the back stack, finishing
        // the screens above it and delivering onNewIntent instead of creating another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 앱 화면 목록을 보여주고, 고른 화면을 연다.
     */
    private void showScreenMenu() {
        if (!drawerEnabled || isFinishing()) {
            return;
        }
        // A second tap while the menu is open does nothing, not even the spoken cue.
        if (menuDialog != null && menuDialog.isShowing()) {
            return;
        }
        speak(getString(R.string.base_menu_btn));
        // Labels are resolved on every open, so they follow the current locale.
        String[] labels = new String[MENU_LABELS.length];
        for (int i = 0; i < MENU_LABELS.length; i++) {
            labels[i] = getString(MENU_LABELS[i]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.base_menu_title));
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openScreen(which);
            }
        });
        // A null listener means the close button only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.base_menu_close), null);
        menuDialog = builder.create();
        menuDialog.show();
    }

    private void openScreen(int index) {
        if (index < 0 || index >= MENU_SCREENS.length) {
            return;
        }
        speak(getString(MENU_LABELS[index]));
        Class<?> screen = MENU_SCREENS[index];
        // 지금 화면을 다시 고르면 아무것도 하지 않는다.
        if (screen == getClass()) {
            return;
        }
        Intent intent = new Intent(this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /////////////////////////	정리	/////////////////////////

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        // Dialogs are dismissed before the window goes away with the activity.
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (textToSpeech != null) {
            try {
                textToSpeech.stop();
                textToSpeech.shutdown();
            } catch (Exception e) {
                AppLog.logDebug("TTS 종료 실패 : " + e.getMessage());
            }
            textToSpeech = null;
            ttsReady = false;
        }

        if (telephonyManager != null && phoneStateListener != null) {
            try {
                // LISTEN_NONE unregisters the listener, which is an inner class holding this
                // activity and would otherwise keep receiving state changes.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                AppLog.logDebug("서비스 상태 듣기 해제 실패 : " + e.getMessage());
            }
            phoneStateListener = null;
        }
        callbacks.clear();

        if (requestQueue != null) {
            // A filter that accepts every request cancels all pending ones, so no response
            // listener runs on a destroyed screen; stop then halts the queue.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
        }

        super.onDestroy();
    }
}
