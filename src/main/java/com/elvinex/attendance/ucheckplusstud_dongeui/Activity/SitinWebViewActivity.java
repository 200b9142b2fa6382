/*
 * Shows the main web screen in a SitinWebFragment once three gates pass: external-storage read
 * permission is granted, UserStore holds a token, student number and name, and UniversityStore has
 * a non-empty home URL. A failed gate either finishes the activity or clears user data and sends
 * the user to registration. After the fragment is shown, a WebSchemeListener turns scheme
 * callbacks into actions. These are: loading a requested URL, closing on page codes, showing a
 * relogin dialog on session expiry, logging out on an invalid token, and toasting on a valid one.
 * The back key is routed to the web view, and activity results are forwarded to the fragment.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.AppLog;
import unnamed.UniversityStore;
import unnamed.SettingsStore;
import unnamed.SitinWebFragment;
import unnamed.UriPathHelper;
import unnamed.UserStore;
import androidx.core.content.ContextCompat;

/**
 * WebView 화면을 출력하는 Activity
 */
public class SitinWebViewActivity extends BaseFragmentActivity {
    /**
     * Stays null when any gate in onCreate fails; the back-key and activity-result handlers check
     * for this.
     */
    private SitinWebFragment webFragment;

    /**
     * Kept so that repeated session-expired callbacks show at most one dialog at a time.
     */
    private AlertDialog sessionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleVisibility(View.GONE);
        this.setHomeButtonVisibility(View.GONE);
        this.setSearchVisibility(View.GONE);
        setupToolbar();

        // 외부 저장소 읽기 권한 허용 여부를 체크한다
        if (!(ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(getAppContext(), getString(R.string.reject_permission_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The login info must contain all three values; any missing one leads to registration.
        if (!hasLoginInfo()) {
            // 사용자정보나 토큰정보가 없으면 등록해야 한다
            UserStore userPrefs = UserStore.getInstance(getAppContext());
            // Clears whatever partial user data remains before the user is sent to registration.
            userPrefs.clear();

            Toast.makeText(getAppContext(), new StringBuilder(getString(R.string.no_user_information))
                    .append("\n").append(getString(R.string.certificate_warning)).toString(), Toast.LENGTH_SHORT).show();
            // goToRegist also finishes this activity, and the return stops the web view from being
            // set up.
            goToRegist();
            return;
        }

        UniversityStore settings = UniversityStore.getInstance(getAppContext());
        String url = settings.getHomeUrl();

        if (TextUtils.isEmpty(url)) {
            // On this path url is null or empty, so the toast shows only the message text followed
            // by that value.
            Toast.makeText(getAppContext(), "Home Url이 없습니다! : " + url, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 웹뷰를 화면에 보여준다
        webFragment = new SitinWebFragment(url, true);
        showFragment(webFragment);

        // The listener is attached after showFragment; each callback below refers to webFragment,
        // which is already assigned by then.
        webFragment.setSchemeListener(new SitinWebFragment.WebSchemeListener() {
            @Override
            public void onUrlRequested(String schemeUrl) {
                AppLog.logInfo("[Scheme] 웹뷰 url 요청 스킴 수신 : " + schemeUrl);
                // A requested URL is loaded into the same web view instead of opening a new
                // screen.
                webFragment.loadUrl(schemeUrl); // url 요청 스킴 수신시 해당 url을 다시 로딩한다
            }

            @Override
            public void onPageRequested(String pageCode) {
                AppLog.logInfo("[Scheme] 앱 화면 요청 스킴 수신, pageCode : " + pageCode);
                // Only "setting" and "close" have an effect; handleCloseCode ignores other page
                // codes.
                handleCloseCode(pageCode);
            }

            @Override
            public void onSessionControl(String controlCode) {
                AppLog.logInfo("[Scheme] 세션 컨트롤 요청 : " + controlCode);
                // Null or empty control codes are ignored without logging.
                if (!TextUtils.isEmpty(controlCode)) {
                    // The match is case-insensitive, so "SessionExpired" and "SESSIONEXPIRED" are
                    // handled the same way.
                    if (controlCode.toLowerCase().equalsIgnoreCase("sessionexpired")) {
                        // 웹뷰 세션 만료 요청을 받은 경우, 다시 로그인을 시도한다. 이때 전에 로그인에 실패한 경우, 무조건 등록화면으로 이동시킨다 (무한 루프 방지)
                        if (webFragment.canRelogin) {
                            // 무한 로그인 시도 방지를 위해 다이얼로그는 1개만 뜨도록 처리한다
                            if (sessionDialog == null || !sessionDialog.isShowing()) {
                                String msg = getString(R.string.web_session_expired_msg);
                                speak(msg);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
                                builder.setTitle(getString(R.string.dialog_tag));
                                builder.setMessage(msg);
                                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        speak(getString(R.string.confirm_btn));
                                        // Confirming hands relogin to the fragment; the result
                                        // arrives through later control codes.
                                        webFragment.reLogin(); // 세션이 만료된 경우 다시 로그인
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        speak(getString(R.string.cancel_btn));
                                        // Declining clears the login data and restarts at
                                        // registration.
                                        logoutAndGoToRegist();
                                    }
                                });
                                sessionDialog = builder.create();
                                // The dialog is shown only while the activity is not finishing;
                                // otherwise it is created but never shown.
                                if (!isFinishing()) {
                                    sessionDialog.show();
                                }
                            }
                        } else { // 전에 로그인에 실패한 경우, 로그인 시도를 무한히 하지 않고, 바로 등록화면으로 이동시킨다
                            logoutAndGoToRegist();
                        }
                    } else if (controlCode.toLowerCase().equalsIgnoreCase("invalidtoken")) {
                        // 토큰이 유효하지 않은 경우, 등록화면으로 이동시킨다. 재로그인을 시도할 필요가 없다
                        String msg = getString(R.string.invalid_token_msg);
                        speak(msg);
                        Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT).show();
                        logoutAndGoToRegist();
                    } else if (controlCode.toLowerCase().equalsIgnoreCase("validtoken")) {
                        // 토큰이 유효한 경우, 사용자가 로그인 성공했다는 메시지만 보여준다
                        String msg = getString(R.string.login_successfully);
                        speak(msg);
                        Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // Unrecognized codes are only logged at debug level.
                        AppLog.logDebug("알 수 없는 컨트롤 코드 수신 : " + controlCode);
                    }
                }
            }

            @Override
            public void onSchemeError(String msg) {
                // Scheme errors are logged and have no effect on the UI.
                AppLog.logDebug("스킴 오류 : " + msg);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 웹뷰에서 이전 화면으로 이동하는 경우, 이동가능한 경우 이동시킨다
                if (webFragment != null) {
                    speak(getString(R.string.tts_move_back));
                    webFragment.goBack();
                    return false;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 서버에 로그인할 사용자의 기본적인 정보들(토큰, 학번, 이름)이 있는지 확인한다
    private boolean hasLoginInfo() {
        UserStore userPrefs = UserStore.getInstance(getAppContext());
        return !(
                // 로그인을 위한 기본 정보들
                TextUtils.isEmpty(userPrefs.getEncryptedToken()) ||
                        TextUtils.isEmpty(userPrefs.getSNumber()) ||
                        TextUtils.isEmpty(userPrefs.getStudentName())
        );
    }

    private void goToRegist() {
        Intent intent = new Intent(getAppContext(), RegistStudActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a RegistStudActivity already in the task and removes
        // the activities above it, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    // 닫기 동작에 대한 코드를 처리한다
    private void handleCloseCode(String pageCode) {
        if (!TextUtils.isEmpty(pageCode)) {
            // Compared case-insensitively; both codes close the screen the same way.
            if (pageCode.toLowerCase().equalsIgnoreCase("setting") ||
                    pageCode.toLowerCase().equalsIgnoreCase("close")) {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the fragment only after the base class has handled it, and only
        // when the fragment exists.
        super.onActivityResult(requestCode, resultCode, data);
        // 파일 선택 결과 값을 받아온다
        if (webFragment != null) {
            // Only the log uses the converted URI; the fragment receives the original data intent.
            AppLog.logInfo("따낸 파일 URI : " + toFileUri(data));
            webFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Uri toFileUri(Intent intent) {
        // Returns null when there is no intent, for example when the picker was cancelled, or when
        // its data string is empty.
        if (intent != null && !TextUtils.isEmpty(intent.getDataString())) {
            // On Lollipop and later the data string is parsed unchanged. On earlier versions
            // UriPathHelper resolves a path that is prefixed with "file:".
            return android.net.Uri.parse(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    intent.getDataString() : "file:" + UriPathHelper.getPath(this, intent.getData()));
        }

        return null;
    }

    /**
     * Full logout: clears UserStore, resets the stored last update date, then opens registration
     * in a fresh task and finishes this activity.
     */
    private void logoutAndGoToRegist() {
        UserStore userPrefs = UserStore.getInstance(getAppContext());
        userPrefs.clear();

        // 최종 저장된 업데이트 날짜 정보 초기화
        SettingsStore devInfo = SettingsStore.getInstance(getAppContext());
        // A null last update date makes the stored update date start over after the next
        // registration.
        devInfo.setLastUpdateDate(null);

        Intent intent = new Intent(getAppContext(), RegistStudActivity.class);
        // Unlike goToRegist, this clears the whole task, so back cannot return to the web screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        // Announces the screen using the homepage menu name.
        speak(String.format(res.getString(R.string.tts_move_to_screen),
                res.getString(R.string.menu_homepage)));
    }
}
