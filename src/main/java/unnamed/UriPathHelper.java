package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * content:// 또는 file:// Uri를 파일 경로로 바꾼다.
 */
public class UriPathHelper {

    private UriPathHelper() {
    }

    /**
     * @return 파일 경로. 알 수 없으면 null
     */
    @SuppressWarnings("deprecation")
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();

        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }

        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }

        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String authority = uri.getAuthority();
                String docId = DocumentsContract.getDocumentId(uri);

                // 외부 저장소 문서: "primary:Download/a.jpg"
                if ("com.android.externalstorage.documents".equals(authority)) {
                    String[] split = docId.split(":", 2);
                    if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return null;
                }

                // 다운로드 문서: 숫자 id 또는 "raw:/storage/..."
                if ("com.android.providers.downloads.documents".equals(authority)) {
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    try {
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        return queryDataColumn(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }

                // 미디어 문서: "image:123"
                if ("com.android.providers.media.documents".equals(authority)) {
                    String[] split = docId.split(":", 2);
                    if (split.length != 2) {
                        return null;
                    }
                    Uri contentUri;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = MediaStore.Files.getContentUri("external");
                    }
                    return queryDataColumn(context, contentUri,
                            MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
                return null;
            }

            return queryDataColumn(context, uri, null, null);
        } catch (Exception e) {
            AppLog.logDebug("Uri 경로 변환 실패 : " + e.getMessage());
            return null;
        }
    }

    /**
     * MediaStore의 DATA 열을 읽는다.
     */
    @SuppressWarnings("deprecation")
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    return TextUtils.isEmpty(path) ? null : path;
                }
            }
        } catch (Exception e) {
            AppLog.logDebug("DATA 열 조회 실패 : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
