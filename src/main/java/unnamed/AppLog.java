/*
 * Static logging helpers that send every message under one tag. String.valueOf turns a null
 * message into the text "null" instead of passing null to Log.
 */
package unnamed;

import android.util.Log;

/**
 * android.util.Log를 감싼 로그 유틸. 태그는 항상 "Attendance"이다.
 */
public class AppLog {

    public static final String TAG = "Attendance";

    private AppLog() {
    }

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
