/*
 * Keeps the signed-in student's data and app choices as strings in one SharedPreferences file,
 * reached through a singleton tied to the application context. Most methods read or write a single
 * key through PrefsStore. getNewUnivVersionUserYn supplies its own default, and the hidden-notice
 * numbers are kept as one comma-joined string that addNoMoreGlobalNotifyNo appends to. clear wipes
 * the file, which empties the token, number and name that SitinWebFragment checks to decide
 * whether a user is stored.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

/**
 * 로그인한 학생의 정보를 담는 저장소 (SharedPreferences "user_store").
 * 문자열 값은 저장된 것이 없으면 ""를 돌려준다.
 */
public class UserStore extends PrefsStore {

    public static final String PREFS_NAME = "user_store";

    private static final String KEY_TOKEN = "token";
    private static final String KEY_S_NUMBER = "s_number";
    private static final String KEY_STUDENT_NAME = "student_name";
    /**
     * The fingerprint choice is stored under KEY_BLANK_VALUE, so that key string must stay the
     * same for saved choices to be read.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ROLE = "role";
    private static final String KEY_IS_CARRIER_CHECK = "is_carrier_check";
    private static final String KEY_GCM_ID = "gcm_id";
    private static final String KEY_USER_LOCK_PASSWORD = "user_lock_password";
    private static final String KEY_BLANK_VALUE = "blank_value";
    private static final String KEY_LAST_LECTURE_YEAR = "last_lecture_year";
    private static final String KEY_LAST_LECTURE_TERM = "last_lecture_term";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    private static final String KEY_NEW_UNIV_VERSION_USER_YN = "new_univ_version_user_yn";
    private static final String KEY_NO_MORE_GLOBAL_NOTIFY_NO = "no_more_global_notify_no";
    private static final String KEY_USER_CURRENT_WEEK = "user_current_week";
    private static final String KEY_USER_TOTAL_WEEK = "user_total_week";

    /** 더 이상 보지 않을 공지 번호들을 이어 붙일 때 쓰는 구분자 */
    public static final String NOTIFY_NO_SEPARATOR = ",";

    private static UserStore instance;

    private UserStore(Context appContext) {
        super(appContext, PREFS_NAME);
    }

    public static synchronized UserStore getInstance(Context context) {
        Context appContext = appContextOf(context);
        // Compares references: a new store is built only on first use or when appContextOf yields
        // a different object; synchronized keeps two threads from building two stores.
        if (instance == null || instance.appContext != appContext) {
            instance = new UserStore(appContext);
        }
        return instance;
    }

    /////////////////////////	로그인 토큰	/////////////////////////

    public void setToken(String token) {
        putString(KEY_TOKEN, token);
    }

    public String getEncryptedToken() {
        // Returns the token exactly as setToken stored it; nothing is encrypted or decrypted here.
        return getString(KEY_TOKEN);
    }

    /////////////////////////	학생 정보	/////////////////////////

    public String getSNumber() {
        return getString(KEY_S_NUMBER);
    }

    public void setSNumber(String sNumber) {
        putString(KEY_S_NUMBER, sNumber);
    }

    public String getStudentName() {
        return getString(KEY_STUDENT_NAME);
    }

    public void setStudentName(String studentName) {
        putString(KEY_STUDENT_NAME, studentName);
    }

    public String getUserId() {
        return getString(KEY_USER_ID);
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public void setRole(String role) {
        putString(KEY_ROLE, role);
    }

    /** 개인별 공(空)휴대폰 검사 여부, "Y"/"N" */
    public String getIsCarrierCheck() {
        return getString(KEY_IS_CARRIER_CHECK);
    }

    public void setIsCarrierCheck(String isCarrierCheck) {
        putString(KEY_IS_CARRIER_CHECK, isCarrierCheck);
    }

    /** 푸시 등록 토큰 */
    public String getGcmId() {
        return getString(KEY_GCM_ID);
    }

    public void setGcmId(String gcmId) {
        putString(KEY_GCM_ID, gcmId);
    }

    /** 사용자가 정한 잠금 비밀번호(인증코드) */
    public String getUserLockPassword() {
        return getString(KEY_USER_LOCK_PASSWORD);
    }

    public void setUserLockPassword(String password) {
        putString(KEY_USER_LOCK_PASSWORD, password);
    }

    /** 인증 방식 선택값: "Y" 지문, "N" 잠금 비밀번호, "" 미선택 */
    public String getUseFingerprintYn() {
        // getUseFingerprintYn and setUseFingerprintYn share the KEY_BLANK_VALUE key.
        return getString(KEY_BLANK_VALUE);
    }

    public void setUseFingerprintYn(String value) {
        putString(KEY_BLANK_VALUE, value);
    }

    /////////////////////////	학년도/학기, 갱신 시각	/////////////////////////

    public String getLastLectureYear() {
        return getString(KEY_LAST_LECTURE_YEAR);
    }

    public void setLastLectureYear(String year) {
        putString(KEY_LAST_LECTURE_YEAR, year);
    }

    public String getLastLectureTerm() {
        return getString(KEY_LAST_LECTURE_TERM);
    }

    public void setLastLectureTerm(String term) {
        putString(KEY_LAST_LECTURE_TERM, term);
    }

    /** 마지막으로 서버에서 정보를 새로 받은 시각 "yyyyMMddHHmmss" */
    public String getLastUpdateTime() {
        return getString(KEY_LAST_UPDATE_TIME);
    }

    public void setLastUpdateTime(String time) {
        putString(KEY_LAST_UPDATE_TIME, time);
    }

    /** 새 학교 버전 사용자 여부, 기본값 "N" */
    public String getNewUnivVersionUserYn() {
        // Two fallbacks give "N": the default covers a missing key, and the check covers a stored
        // empty string.
        String value = prefs.getString(KEY_NEW_UNIV_VERSION_USER_YN, "N");
        return TextUtils.isEmpty(value) ? "N" : value;
    }

    public void setNewUnivVersionUserYn(String yn) {
        putString(KEY_NEW_UNIV_VERSION_USER_YN, yn);
    }

    /////////////////////////	공지 "더 이상 보지 않기"	/////////////////////////

    /**
     * @return 더 이상 보지 않기로 한 공지 번호들, 구분자(,)로 이어진 문자열. 없으면 ""
     */
    public String getNoMoreGlobalNotifyNo() {
        return getString(KEY_NO_MORE_GLOBAL_NOTIFY_NO);
    }

    /**
     * 공지 번호를 목록 끝에 덧붙인다. 이미 있는 번호나 빈 값은 무시한다.
     */
    public void addNoMoreGlobalNotifyNo(String notifyNo) {
        // Empty or null numbers are ignored.
        if (TextUtils.isEmpty(notifyNo)) {
            return;
        }
        String saved = getNoMoreGlobalNotifyNo();
        if (!TextUtils.isEmpty(saved)) {
            // Matches whole entries only: with "3,12" saved, adding "1" is not a duplicate and
            // gives "3,12,1", while adding "12" changes nothing.
            for (String no : saved.split(NOTIFY_NO_SEPARATOR)) {
                if (no.equals(notifyNo)) {
                    return;
                }
            }
            putString(KEY_NO_MORE_GLOBAL_NOTIFY_NO, saved + NOTIFY_NO_SEPARATOR + notifyNo);
        } else {
            // The first entry is saved alone, without a leading separator.
            putString(KEY_NO_MORE_GLOBAL_NOTIFY_NO, notifyNo);
        }
    }

    public void setUserCurrentWeek(String week) {
        putString(KEY_USER_CURRENT_WEEK, week);
    }

    public void setUserTotalWeek(String week) {
        putString(KEY_USER_TOTAL_WEEK, week);
    }

    /**
     * 저장된 사용자 정보를 모두 지운다.
     */
    public void clear() {
        // commit removes every key synchronously, so afterwards the token, number and name read as
        // empty and SitinWebFragment no longer sends a login.
        prefs.edit().clear().commit();
    }
}
