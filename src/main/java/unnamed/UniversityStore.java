/*
 * Keeps the registered school's settings as strings in one SharedPreferences file, reached through
 * a singleton tied to the application context. Each getter and setter maps to one key through
 * PrefsStore's getString and putString, and flags are stored as the "Y"/"N" strings the callers
 * pass. The common beacon list is stored as one JSON array string and rebuilt into University
 * objects on every read. reset clears the whole file at once.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 등록한 학교의 정보를 담는 저장소 (SharedPreferences "university_store").
 * 문자열 값은 저장된 것이 없으면 ""를 돌려준다.
 */
public class UniversityStore extends PrefsStore {

    /**
     * Changing this file name would make the data saved under the old name unreadable.
     */
    public static final String PREFS_NAME = "university_store";

    /**
     * These strings are the names stored on the device; renaming a key hides any value saved under
     * the old name.
     */
    private static final String KEY_UNIVERSITY_CODE = "university_code";
    private static final String KEY_UNIVERSITY_NAME = "university_name";
    private static final String KEY_UNIVERSITY_ENAME = "university_ename";
    private static final String KEY_UNIVERSITY_URL = "university_url";
    private static final String KEY_FINGERPRINT_USE = "fingerprint_use";
    private static final String KEY_IS_SEMINAR_GUIDE_USE = "is_seminar_guide_use";
    private static final String KEY_SEMINAR_GUIDE_URL = "seminar_guide_url";
    private static final String KEY_HOME_URL = "home_url";
    private static final String KEY_IS_HOMEPAGE_USE = "is_homepage_use";
    private static final String KEY_KAKAO_PLUGIN_URL = "kakao_plugin_url";
    private static final String KEY_IS_KAKAO_PLUS_USE = "is_kakao_plus_use";
    private static final String KEY_MOBILE_OPEN_YN = "mobile_open_yn";
    private static final String KEY_UNIVERSITY_CONTACTS = "university_contacts";
    private static final String KEY_AUTHCODE_USE_YN = "authcode_use_yn";
    private static final String KEY_USE_KAKAO_CONTACTS_URL = "use_kakao_contacts_url";
    private static final String KEY_USE_KAKAO_CONTACTS_YN = "use_kakao_contacts_yn";
    private static final String KEY_UNIVERSITY_LIST = "university_list";

    /**
     * Cached singleton; it is replaced when a different application context is passed.
     */
    private static UniversityStore instance;

    private UniversityStore(Context appContext) {
        super(appContext, PREFS_NAME);
    }

    public static synchronized UniversityStore getInstance(Context context) {
        Context appContext = appContextOf(context);
        // Compares references: a new store is built only on first use or when appContextOf yields
        // a different object. synchronized keeps two threads from building two stores at once.
        if (instance == null || instance.appContext != appContext) {
            instance = new UniversityStore(appContext);
        }
        return instance;
    }

    /////////////////////////	학교 기본 정보	/////////////////////////

    public String getUniversityCode() {
        return getString(KEY_UNIVERSITY_CODE);
    }

    public void setUniversityCode(String code) {
        putString(KEY_UNIVERSITY_CODE, code);
    }

    public String getUniversityName() {
        return getString(KEY_UNIVERSITY_NAME);
    }

    public void setUniversityName(String name) {
        putString(KEY_UNIVERSITY_NAME, name);
    }

    public String getUniversityEName() {
        return getString(KEY_UNIVERSITY_ENAME);
    }

    public void setUniversityEName(String englishName) {
        putString(KEY_UNIVERSITY_ENAME, englishName);
    }

    /**
     * @return 학교 출결 서버의 기본 주소 (호출하는 쪽이 "/sacApp2/..."를 붙인다).
     */
    public String getUniversityUrl() {
        return getString(KEY_UNIVERSITY_URL);
    }

    public void setUniversityUrl(String url) {
        putString(KEY_UNIVERSITY_URL, url);
    }

    /** 지문 인증 사용 여부 "Y"/"N" */
    public String getFingerprintUse() {
        return getString(KEY_FINGERPRINT_USE);
    }

    public void setFingerprintUse(String yn) {
        putString(KEY_FINGERPRINT_USE, yn);
    }

    public void setIsSeminarGuideUse(String yn) {
        putString(KEY_IS_SEMINAR_GUIDE_USE, yn);
    }

    public void setSeminarGuideUrl(String url) {
        putString(KEY_SEMINAR_GUIDE_URL, url);
    }

    /** 학교 홈페이지 주소 */
    public String getHomeUrl() {
        return getString(KEY_HOME_URL);
    }

    public void setHomeUrl(String url) {
        putString(KEY_HOME_URL, url);
    }

    public void setIsHomepageUse(String yn) {
        putString(KEY_IS_HOMEPAGE_USE, yn);
    }

    public void setKakaoPluginUrl(String url) {
        putString(KEY_KAKAO_PLUGIN_URL, url);
    }

    public void setIsKakaoPlusUse(String yn) {
        putString(KEY_IS_KAKAO_PLUS_USE, yn);
    }

    /** 학교의 공(空)휴대폰 검사 여부, "N"이 아니면 검사한다 */
    public String getMobileOpenYn() {
        return getString(KEY_MOBILE_OPEN_YN);
    }

    public void setMobileOpenYn(String yn) {
        putString(KEY_MOBILE_OPEN_YN, yn);
    }

    /** 학교 연락처(전화번호). 없으면 "" 또는 "-" */
    public String getUniversityContacts() {
        return getString(KEY_UNIVERSITY_CONTACTS);
    }

    public void setUniversityContacts(String contacts) {
        putString(KEY_UNIVERSITY_CONTACTS, contacts);
    }

    public void setAuthcodeUseYn(String yn) {
        putString(KEY_AUTHCODE_USE_YN, yn);
    }

    public void setUseKakaoContactsUrl(String url) {
        putString(KEY_USE_KAKAO_CONTACTS_URL, url);
    }

    public void setUseKakaoContactsYn(String yn) {
        putString(KEY_USE_KAKAO_CONTACTS_YN, yn);
    }

    /////////////////////////	학교 공통 비콘 목록	/////////////////////////

    /**
     * @return 저장된 학교 공통 비콘 목록. 없으면 빈 목록 (null을 돌려주지 않는다)
     */
    public ArrayList<University> getUniversityList() {
        // A new list on every call, so callers may change it without affecting the store until
        // they call setUniversityList.
        ArrayList<University> list = new ArrayList<>();
        String saved = getString(KEY_UNIVERSITY_LIST);
        // When nothing is saved, the result is an empty list.
        if (TextUtils.isEmpty(saved)) {
            return list;
        }
        try {
            // Only the JSONArray constructor can throw here, so malformed text yields an empty
            // list; entries that are not objects are skipped one at a time.
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                University university = new University();
                // The keys map url to macAddress, code to localAddress and ap_type to apType, the
                // same mapping setUniversityList writes; a missing key reads as "" through
                // optString.
                university.macAddress = object.optString("url");
                university.localAddress = object.optString("code");
                university.apType = object.optString("ap_type");
                list.add(university);
            }
        } catch (JSONException e) {
            AppLog.logDebug("학교 비콘 목록 읽기 실패 : " + e.getMessage());
        }
        return list;
    }

    /**
     * 목록을 JSON 배열로 저장한다. null이면 지운다.
     */
    public void setUniversityList(ArrayList<University> universities) {
        // A null list stores null for the key, which getUniversityList then reads as empty; an
        // empty list is saved as "[]" and also reads back empty.
        if (universities == null) {
            putString(KEY_UNIVERSITY_LIST, null);
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (University university : universities) {
                // Null entries are skipped, and null fields are written as "", so a round trip
                // turns a null field into "".
                if (university == null) {
                    continue;
                }
                JSONObject object = new JSONObject();
                object.put("url", university.macAddress == null ? "" : university.macAddress);
                object.put("code", university.localAddress == null ? "" : university.localAddress);
                object.put("ap_type", university.apType == null ? "" : university.apType);
                array.put(object);
            }
        } catch (JSONException e) {
            // The array built up to this point is still saved after the log.
            AppLog.logDebug("학교 비콘 목록 저장 실패 : " + e.getMessage());
        }
        putString(KEY_UNIVERSITY_LIST, array.toString());
    }

    /**
     * 저장된 학교 정보를 모두 지운다.
     */
    public void reset() {
        // commit writes synchronously and removes every key in this file, including the beacon
        // list.
        prefs.edit().clear().commit();
    }
}
