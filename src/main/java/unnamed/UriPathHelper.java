/*
 * Looks up the file path behind a content Uri by reading its MediaStore DATA column.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * content:// Uri를 파일 경로로 바꾼다 (API 21 미만의 SitinWebViewActivity만 쓴다).
 */
public class UriPathHelper {

    /**
     * @return MediaStore의 DATA 열. 알 수 없으면 null
     */
    @SuppressWarnings("deprecation")
    public static String getPath(Context context, Uri uri) {
        // Returns null when the provider gives no cursor or no row; the finally block closes the
        // cursor even if getString throws.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
