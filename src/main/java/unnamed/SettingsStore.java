/*
 * Singleton store of device and app settings, built on PrefsStore, which supplies prefs,
 * appContext and the string helpers. getInstance rebuilds the instance whenever the application
 * context differs, so callers share one store per context. The boolean setters commit
 * synchronously. The server URL getters fall back to built-in defaults, and clear keeps the two
 * URL overrides while wiping everything else.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;


/**
 * 단말과 앱 설정을 담는 저장소 (SharedPreferences "settings_store").
 * 문자열 값은 저장된 것이 없으면 ""를 돌려준다.
 */
public class SettingsStore extends PrefsStore {

    public static final String PREFS_NAME = "settings_store";

    /** 서버 시간 조회 주소의 기본값 */
    public static final String DEFAULT_TIME_SERVER_URL = "https://time.service.example/api/date/get.do";

    /** 학교 목록 조회 주소의 기본값 */
    public static final String DEFAULT_UNIV_LIST_URL = "https://attendance.example/central/univList.do";

    private static final String KEY_LAST_BLUETOOTH_STATE = "last_bluetooth_state";
    private static final String KEY_BLUETOOTH_MAC_ADDRESS = "bluetooth_mac_address";
    private static final String KEY_LAST_UPDATE_DATE = "last_update_date";
    private static final String KEY_NEED_DB_UPGRADE = "need_db_upgrade";
    private static final String KEY_TERMS_AGREED = "terms_agreed";
    private static final String KEY_TIME_SERVER_URL = "time_server_url";
    private static final String KEY_UNIV_LIST_URL = "univ_list_url";

    private static SettingsStore instance;

    private SettingsStore(Context appContext) {
        super(appContext, PREFS_NAME);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        Context appContext = appContextOf(context);
        // The contexts are compared by identity, so a different application context replaces the
        // cached instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new SettingsStore(appContext);
        }
        return instance;
    }

    /**
     * 단말 식별값 Settings.Secure.ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        // Read from the system on every call; the value is not kept in these preferences.
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /////////////////////////	블루투스	/////////////////////////

    /** 앱이 블루투스를 켜기 전의 블루투스 상태 */
    public boolean isLastBluetoothState() {
        return prefs.getBoolean(KEY_LAST_BLUETOOTH_STATE, false);
    }

    public void setLastBluetoothState(boolean state) {
        // commit writes synchronously on the calling thread, and its result is ignored.
        prefs.edit().putBoolean(KEY_LAST_BLUETOOTH_STATE, state).commit();
    }

    /** null이면 지운다. */
    public void setBluetoothMacAddress(String macAddress) {
        putString(KEY_BLUETOOTH_MAC_ADDRESS, macAddress);
    }

    /////////////////////////	강좌 데이터 갱신	/////////////////////////

    /** 마지막으로 하루치 강좌를 받은 서버 시각 "yyyyMMddHHmmss", 없으면 "" */
    public String getLastUpdateDate() {
        return getString(KEY_LAST_UPDATE_DATE);
    }

    /** null이면 지운다. */
    public void setLastUpdateDate(String date) {
        putString(KEY_LAST_UPDATE_DATE, date);
    }

    /** 일주일치 강좌를 다시 받아야 하는지. 처음(저장값 없음)에는 true */
    public boolean needsDbUpgrade() {
        // Defaults to true, so a fresh install is treated as needing the weekly load.
        return prefs.getBoolean(KEY_NEED_DB_UPGRADE, true);
    }

    public void setNeedDbUpgrade(boolean needUpgrade) {
        prefs.edit().putBoolean(KEY_NEED_DB_UPGRADE, needUpgrade).commit();
    }

    /////////////////////////	약관	/////////////////////////

    public boolean isTermsAgreed() {
        return prefs.getBoolean(KEY_TERMS_AGREED, false);
    }

    public void setTermsAgreed(boolean agreed) {
        prefs.edit().putBoolean(KEY_TERMS_AGREED, agreed).commit();
    }

    /////////////////////////	서버 주소 설정	/////////////////////////

    /** 서버 시간 조회 주소. 설정하지 않았으면 기본 주소 */
    public String getTimeServerUrl() {
        String url = getString(KEY_TIME_SERVER_URL);
        return TextUtils.isEmpty(url) ? DEFAULT_TIME_SERVER_URL : url;
    }

    /** null이나 ""이면 기본 주소로 돌아간다. */
    public void setTimeServerUrl(String url) {
        // Empty input is stored as null, which removes the override, so the getter falls back to
        // the default.
        putString(KEY_TIME_SERVER_URL, TextUtils.isEmpty(url) ? null : url);
    }

    /** 학교 목록 조회 주소. 설정하지 않았으면 기본 주소 */
    public String getUnivListUrl() {
        String url = getString(KEY_UNIV_LIST_URL);
        return TextUtils.isEmpty(url) ? DEFAULT_UNIV_LIST_URL : url;
    }

    /** null이나 ""이면 기본 주소로 돌아간다. */
    public void setUnivListUrl(String url) {
        putString(KEY_UNIV_LIST_URL, TextUtils.isEmpty(url) ? null : url);
    }

    /**
     * 저장된 설정을 모두 지운다. 서버 주소 설정(시간 서버, 학교 목록)은 앱 데이터가 아니라
     * 접속 환경이므로 남겨 둔다.
     */
    public void clear() {
        // Read with a null default, so an override that was never set is not written back as an
        // empty string.
        String timeServerUrl = prefs.getString(KEY_TIME_SERVER_URL, null);
        String univListUrl = prefs.getString(KEY_UNIV_LIST_URL, null);
        // The clear and both puts share one editor. On commit an Editor applies clear before its
        // puts, so the overrides survive.
        SharedPreferences.Editor editor = prefs.edit().clear();
        if (timeServerUrl != null) {
            editor.putString(KEY_TIME_SERVER_URL, timeServerUrl);
        }
        if (univListUrl != null) {
            editor.putString(KEY_UNIV_LIST_URL, univListUrl);
        }
        editor.commit();
    }
}
