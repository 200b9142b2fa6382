/*
 * Fetches the push token on the IntentService worker thread and saves it to UserStore. An empty
 * token or any exception is only logged and leaves the stored value untouched.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import unnamed.AppLog;
import unnamed.UserStore;

/**
 * 푸시 등록 서비스
 *
 * AttendanceCheckActivity가 Play services 확인 후 시작한다. InstanceID에서 푸시 토큰을 받아
 * UserStore에 저장하고(gcm id), IntroActivity가 refreshToken.do 요청 때 "gcm_id"로 보낸다.
 * 작업 스레드에서 한 번 실행되고 스스로 끝난다.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // 보내는 쪽(sender id)과 GCM 범위로 토큰을 요청한다. 같은 앱 설치에서는 항상 같은 토큰이 온다.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // An empty token is handled like a failure: the method returns without writing, so an
            // empty string never replaces a stored id.
            if (TextUtils.isEmpty(token)) {
                AppLog.logDebug("[푸시] 토큰이 비어 있습니다.");
                return;
            }

            // Each successful run overwrites the stored id with the token just returned.
            UserStore.getInstance(this).setGcmId(token);
            AppLog.logInfo("[푸시] 토큰 등록 완료");
        } catch (Exception e) {
            // 실패하면 이전에 저장된 값을 그대로 둔다. 다음 실행 때 다시 시도한다.
            AppLog.logDebug("[푸시] 토큰 요청 실패 : " + e.getMessage());
        }
    }
}
