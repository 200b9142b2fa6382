/*
 * Base for preference stores. The constructor opens a private SharedPreferences file under the
 * name the subclass gives. Subclasses then read and write strings only through getString and
 * putString, so every store follows the same empty and null rules.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 앱 저장소(UserStore, SettingsStore, UniversityStore)가 함께 쓰는 SharedPreferences 바탕.
 * 문자열 값은 없으면 "" 로 읽고, null 을 쓰면 지운다.
 */
abstract class PrefsStore {

    protected final Context appContext;
    protected final SharedPreferences prefs;

    protected PrefsStore(Context appContext, String prefsName) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /** 앱(Application)이 바뀐 경우(테스트 등)에는 그 앱의 저장소로 다시 만들어야 한다. */
    static Context appContextOf(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected String getString(String key) {
        String value = prefs.getString(key, "");
        // The null check keeps the "" rule even if the stored value comes back null.
        return value == null ? "" : value;
    }

    protected void putString(String key, String value) {
        if (value == null) {
            // commit writes synchronously before returning, so a read right after sees the change;
            // its boolean result is ignored.
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }
}
