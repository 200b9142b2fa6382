/*
 * Starts the selection screen for every incoming push message, even one with no data at all. The
 * only processing done here is turning the "urls" value into an array.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Gcm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.PushProcessSelectActivity;
import com.google.android.gms.gcm.GcmListenerService;

import unnamed.AppLog;

/**
 * 푸시 메시지 수신 서비스
 *
 * 메시지 data의 "urls"(';'로 구분한 URL 목록)를 PushProcessSelectActivity에 "URLS"
 * (String[])로 넘겨 사용자가 할 일을 고르게 한다 (URL이 없으면 그 화면이 앱을 시작한다).
 * 서비스에서 여는 화면이므로 NEW_TASK로 시작한다.
 */
public class PushListenerService extends GcmListenerService {

    /** 메시지 data에서 URL 목록을 담는 키 */
    public static final String DATA_URLS = "urls";

    /** URL 목록 구분자 */
    private static final String URL_SEPARATOR = ";";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        AppLog.logInfo("[푸시] 메시지 수신, from : " + from);

        // A null data bundle or a missing "urls" key gives an empty array, never null, so the
        // receiving screen always gets an array extra.
        String[] urls = parseUrls(data != null ? data.getString(DATA_URLS) : null);

        Intent intent = new Intent(this, PushProcessSelectActivity.class);
        intent.putExtra("URLS", urls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * "a;b;c" -> {"a", "b", "c"}. null이나 빈 값은 빈 배열.
     */
    private String[] parseUrls(String value) {
        // String.split drops trailing empty pieces but keeps leading ones. So "a;b;" gives {"a",
        // "b"}, while ";a" gives {"", "a"}. Pieces are not trimmed.
        return TextUtils.isEmpty(value) ? new String[0] : value.split(URL_SEPARATOR);
    }
}
