/*
 * Static root heuristic: it checks the build tags first, then probes a fixed list of paths, and
 * returns true on the first match.
 */
package unnamed;

import android.os.Build;

import java.io.File;

/**
 * 단말의 루팅 여부를 판단한다.
 */
public class RootChecker {

    /**
     * Checked in order. The last entry is an APK, not an su binary.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk"
    };

    private RootChecker() {
    }

    /**
     * @return su 실행 파일이 흔히 쓰는 경로에 있거나, 빌드 태그가 test-keys이면 true
     */
    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (SecurityException e) {
                // A path that cannot be checked is logged and skipped; it is not counted as
                // rooted.
                AppLog.logDebug("루팅 검사 중 접근 불가 : " + path);
            }
        }
        return false;
    }
}
