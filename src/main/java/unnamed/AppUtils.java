package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 앱 전체에서 쓰는 정적 유틸.
 */
public class AppUtils {

    /** 로그인 암호화 키와 hmac 서명의 원천 문자열. 서버도 같은 값을 가진다. */
    public static final String KEY_SOURCE = "attend-app-login-key-2016";

    /** 로컬 강좌 DB 파일 이름 */
    public static final String LECTURE_DB_NAME = "lecture.sqlite";

    /** 로그 DB 파일 이름 */
    public static final String LOG_DB_NAME = "log.sqlite";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** hmac 타임스탬프 형식 */
    private static final String HMAC_TIME_FORMAT = "yyyyMMddHHmmss";

    /** 서버 메시지 키 모양: "error.api.tokeninvalid" 처럼 점으로 이어진 영문/숫자/밑줄 */
    private static final Pattern MESSAGE_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+$");

    /**
     * 안드로이드 8.0 미만이어도 위치(GPS/네트워크) 제공자를 켜야 BLE 검색 결과가 나오는 단말 모델
     * (Build.MODEL 앞부분).
     */
    private static final String[] PROBLEM_DEVICE_MODELS = {
            "SM-G950", // Galaxy S8
            "SM-G955", // Galaxy S8+
            "SM-N950"  // Galaxy Note8
    };

    /** RSSI로 거리를 어림할 때 쓰는 1m 거리 기준 신호 세기 */
    private static final double DEFAULT_TX_POWER = -59.0;

    private AppUtils() {
    }

    /////////////////////////	암호화 / 서명	/////////////////////////

    /**
     * @return 로그인 암호화 키의 원천 문자열 (CryptoUtils.sha256Key의 seed)
     */
    public static String getKeySource() {
        return KEY_SOURCE;
    }

    /**
     * 서버가 암호화해 보낸 메시지(대문자 16진수 문자열)를 복호화한다. 로그인 암호화의 역연산이다:
     * 키 = sha256Key(getKeySource()), IV = KeyMaterialProvider.getIv(), AES/CBC/PKCS5.
     *
     * @return 복호화한 UTF-8 문자열, 실패하면 ""
     */
    public static String decryptMessage(String hex, Context context) {
        if (TextUtils.isEmpty(hex)) {
            return "";
        }
        try {
            byte[] encrypted = BaseEncoding.base16().decode(hex.trim().toUpperCase(Locale.ROOT));
            Key key = CryptoUtils.sha256Key(getKeySource());
            String iv = new String(KeyMaterialProvider.getInstance().getIv(), UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (CryptoUtils.decryptToStream(key, iv, encrypted, out)) {
                return new String(out.toByteArray(), UTF_8);
            }
        } catch (IllegalArgumentException e) {
            AppLog.logDebug("메시지 복호화 실패(16진수 아님) : " + e.getMessage());
        }
        return "";
    }

    /**
     * 요청마다 보내는 hmac 값을 만든다.
     *
     * @return "yyyyMMddHHmmss:서명" - 서명은 KEY_SOURCE(UTF-8)를 키로 한 타임스탬프의 HMAC-SHA256,
     * 소문자 16진수
     */
    public static String getHmac() {
        String timestamp = new SimpleDateFormat(HMAC_TIME_FORMAT, Locale.ROOT).format(new Date());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY_SOURCE.getBytes(UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(timestamp.getBytes(UTF_8));
            return timestamp + ":" + BaseEncoding.base16().lowerCase().encode(signature);
        } catch (GeneralSecurityException e) {
            AppLog.logError("hmac 생성 실패 : " + e.getMessage());
            return timestamp + ":";
        }
    }

    /////////////////////////	서버 메시지	/////////////////////////

    /**
     * 서버 메시지 키를 화면에 보일 문구로 바꾼다. "error.api.tokeninvalid"는 점을 밑줄로 바꾼
     * R.string.error_api_tokeninvalid의 문구가 된다.
     *
     * @return 빈 값이면 network_error 문구, 문자열 자원이 없는 키이면 error_api_unknown 문구(키 포함),
     * 키 모양이 아닌 값(서버가 보낸 문장)이면 그 값 그대로
     */
    public static String getErrorMessage(String code, Context context) {
        if (code == null || TextUtils.isEmpty(code.trim())) {
            return context.getString(R.string.network_error);
        }
        String key = code.trim();
        String resName = key.replace('.', '_');
        Resources res = context.getResources();
        int id = res.getIdentifier(resName, "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id);
        }
        if (!MESSAGE_KEY_PATTERN.matcher(key).matches()) {
            return key;
        }
        return context.getString(R.string.error_api_unknown, key);
    }

    /////////////////////////	단말 / 앱 정보	/////////////////////////

    /**
     * @return 기본 로캘의 언어 코드, 예: "ko"
     */
    public static String getLocale(Context context) {
        String language = Locale.getDefault().getLanguage();
        return TextUtils.isEmpty(language) ? "ko" : language;
    }

    /**
     * @return 앱의 versionCode, 알 수 없으면 0
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logDebug("버전 코드 조회 실패 : " + e.getMessage());
            return 0;
        }
    }

    /**
     * @return 위치 제공자를 켜야 BLE 검색이 되는 단말이면 true
     */
    public static boolean isProblemDevice() {
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            return false;
        }
        String upperModel = model.toUpperCase(Locale.ROOT);
        for (String problemModel : PROBLEM_DEVICE_MODELS) {
            if (upperModel.startsWith(problemModel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 현재 네트워크를 글로 나타낸다. 예: "WIFI:CONNECTED", "MOBILE(LTE):CONNECTED;SKTelecom", "NONE"
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null) {
            builder.append("NONE");
        } else {
            builder.append(TextUtils.isEmpty(info.getTypeName()) ? "UNKNOWN" : info.getTypeName());
            if (!TextUtils.isEmpty(info.getSubtypeName())) {
                builder.append("(").append(info.getSubtypeName()).append(")");
            }
            builder.append(info.isConnected() ? ":CONNECTED" : ":DISCONNECTED");
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && !TextUtils.isEmpty(tm.getNetworkOperatorName())) {
                builder.append(";").append(tm.getNetworkOperatorName());
            }
        } catch (Exception e) {
            AppLog.logDebug("통신사 정보 조회 실패 : " + e.getMessage());
        }
        return builder.toString();
    }

    /**
     * 앱 데이터를 지운다: 사용자/설정/학교 저장소와 강좌 DB, 로그 DB.
     */
    public static void clearAppData(Context context) {
        UserStore.getInstance(context).clear();
        SettingsStore.getInstance(context).clear();
        UniversityStore.getInstance(context).reset();
        context.deleteDatabase(LECTURE_DB_NAME);
        context.deleteDatabase(LOG_DB_NAME);
        AppLog.logInfo("앱 데이터 초기화 완료");
    }

    /**
     * 주소를 ACTION_VIEW로 연다. 스킴이 없으면 http://를 붙인다.
     */
    public static void openLink(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            return;
        }
        String target = url.trim();
        if (Uri.parse(target).getScheme() == null) {
            target = "http://" + target;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logDebug("주소를 열 앱이 없다 : " + target);
        }
    }

    /////////////////////////	NFC	/////////////////////////

    /**
     * @return NFC 태그 id를 "AA:BB:CC:DD" 형식(대문자 16진수)으로, 없으면 ""
     */
    public static String getNfcMac(Intent intent) {
        if (intent == null) {
            return "";
        }
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                id = tag.getId();
            }
        }
        if (id == null || id.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < id.length; i++) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format(Locale.ROOT, "%02X", id[i] & 0xff));
        }
        return builder.toString();
    }

    /**
     * 인텐트의 NDEF 메시지(EXTRA_NDEF_MESSAGES) 내용을 글로 읽는다. 텍스트 레코드는 언어 코드를 뺀 본문, URI 레코드는 주소,
     * text/plain MIME 레코드는 본문을 읽고, 여러 개면 줄바꿈으로 잇는다.
     *
     * @return 읽은 내용, 없으면 ""
     */
    public static String readTagData(Intent intent, Tag tag) {
        NdefMessage[] messages = null;
        if (intent != null) {
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null) {
                messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    messages[i] = (NdefMessage) rawMessages[i];
                }
            }
        }
        if (messages == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (NdefMessage message : messages) {
            if (message == null) {
                continue;
            }
            for (NdefRecord record : message.getRecords()) {
                String text = readRecordText(record);
                if (!TextUtils.isEmpty(text)) {
                    if (builder.length() > 0) {
                        builder.append('\n');
                    }
                    builder.append(text);
                }
            }
        }
        return builder.toString();
    }

    private static String readRecordText(NdefRecord record) {
        if (record == null) {
            return "";
        }
        byte[] payload = record.getPayload();
        short tnf = record.getTnf();
        if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            if (payload == null || payload.length == 0) {
                return "";
            }
            // 첫 바이트: 7번 비트 = 인코딩(0 UTF-8, 1 UTF-16), 하위 6비트 = 언어 코드 길이
            int status = payload[0] & 0xff;
            Charset charset = (status & 0x80) == 0 ? UTF_8 : Charset.forName("UTF-16");
            int languageLength = status & 0x3f;
            if (1 + languageLength > payload.length) {
                return "";
            }
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
        }
        if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
            Uri uri = record.toUri();
            return uri == null ? "" : uri.toString();
        }
        if (tnf == NdefRecord.TNF_MIME_MEDIA && "text/plain".equalsIgnoreCase(new String(record.getType(), UTF_8))) {
            return payload == null ? "" : new String(payload, UTF_8);
        }
        if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            return new String(record.getType(), UTF_8);
        }
        return "";
    }

    /////////////////////////	블루투스 / 비콘	/////////////////////////

    /**
     * RSSI로 비콘까지의 거리(m)를 어림한다.
     *
     * @return 거리, 신호 세기를 모르면(-1 또는 0 이상) -1
     */
    public static double calculateDistance(double rssi) {
        if (rssi >= 0 || rssi == -1) {
            return -1.0;
        }
        double ratio = rssi / DEFAULT_TX_POWER;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    /**
     * 광고 데이터(scan record)에서 iBeacon 부분(UUID 16바이트, major 2바이트, minor 2바이트)이
     * 시작하는 위치를 찾는다.
     *
     * @return UUID 첫 바이트의 위치, 없으면 -1
     */
    private static int findBeaconPayload(byte[] scanRecord) {
        if (scanRecord == null) {
            return -1;
        }
        // AD 구조(길이, 종류, 데이터)를 따라가며 제조사 데이터(0xFF) 안의 0x02 0x15를 찾는다.
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            if (length == 0 || pos + 1 >= scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            int dataStart = pos + 2;
            int dataEnd = pos + 1 + length;
            if (dataEnd > scanRecord.length) {
                break;
            }
            if (type == 0xFF && dataEnd - dataStart >= 2 + 2 + 16 + 4
                    && (scanRecord[dataStart + 2] & 0xff) == 0x02
                    && (scanRecord[dataStart + 3] & 0xff) == 0x15) {
                return dataStart + 4;
            }
            pos = dataEnd;
        }
        // AD 구조가 아닌 데이터이면 0x02 0x15 표식을 직접 찾는다.
        for (int i = 0; i + 2 + 16 + 4 <= scanRecord.length; i++) {
            if ((scanRecord[i] & 0xff) == 0x02 && (scanRecord[i + 1] & 0xff) == 0x15) {
                return i + 2;
            }
        }
        return -1;
    }

    /**
     * @return iBeacon UUID("XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX", 대문자). 데이터가 UUID 문자열 자체이면
     * 그 UUID. 둘 다 아니면 ""
     */
    public static String parseUuid(byte[] scanRecord) {
        int start = findBeaconPayload(scanRecord);
        if (start >= 0) {
            StringBuilder hex = new StringBuilder();
            for (int i = start; i < start + 16; i++) {
                hex.append(String.format(Locale.ROOT, "%02X", scanRecord[i] & 0xff));
            }
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20, 32);
        }
        if (scanRecord != null) {
            try {
                return UUID.fromString(new String(scanRecord, UTF_8).trim()).toString().toUpperCase(Locale.ROOT);
            } catch (IllegalArgumentException e) {
                // UUID 문자열이 아니다.
            }
        }
        return "";
    }

    /**
     * @return iBeacon major, 없으면 -1
     */
    public static int parseMajor(byte[] scanRecord) {
        int start = findBeaconPayload(scanRecord);
        if (start < 0) {
            return -1;
        }
        return ((scanRecord[start + 16] & 0xff) << 8) | (scanRecord[start + 17] & 0xff);
    }

    /**
     * @return iBeacon minor, 없으면 -1
     */
    public static int parseMinor(byte[] scanRecord) {
        int start = findBeaconPayload(scanRecord);
        if (start < 0) {
            return -1;
        }
        return ((scanRecord[start + 18] & 0xff) << 8) | (scanRecord[start + 19] & 0xff);
    }

    /**
     * UUID를 알려주지 않는 일반 블루투스 장비를 위해 iBeacon 모양의 광고 데이터를 만든다.
     * UUID는 이름, 장비 종류, 주소로 만든 이름 기반 UUID이고, major/minor는 MAC 주소의 뒤 4바이트이다.
     *
     * @return 30바이트 광고 데이터 (parseUuid/parseMajor/parseMinor로 읽을 수 있다)
     */
    public static byte[] generateScanRecord(String name, String bclass, String mac) {
        String seed = (name == null ? "" : name) + "|" + (bclass == null ? "" : bclass) + "|" + (mac == null ? "" : mac);
        UUID uuid = UUID.nameUUIDFromBytes(seed.getBytes(UTF_8));

        byte[] macBytes = new byte[6];
        if (mac != null) {
            String[] parts = mac.split(":");
            for (int i = 0; i < parts.length && i < macBytes.length; i++) {
                try {
                    macBytes[i] = (byte) Integer.parseInt(parts[i].trim(), 16);
                } catch (NumberFormatException e) {
                    macBytes[i] = 0;
                }
            }
        }

        ByteBuffer buffer = ByteBuffer.allocate(30);
        buffer.put(new byte[]{0x02, 0x01, 0x06});                      // flags
        buffer.put(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}); // 제조사 데이터, iBeacon 표식
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        buffer.put(macBytes[2]).put(macBytes[3]);                       // major
        buffer.put(macBytes[4]).put(macBytes[5]);                       // minor
        buffer.put((byte) DEFAULT_TX_POWER);                            // 1m 기준 신호 세기
        return buffer.array();
    }

    /**
     * 블루투스 장비 이름(BLE 로컬 이름)을 비교용으로 다듬는다: 널 문자 뒤는 버리고, 제어 문자를 빼고,
     * 앞뒤 공백을 없앤다.
     *
     * @return 다듬은 이름, null이면 ""
     */
    public static String formatDeviceName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\u0000') {
                break;
            }
            if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }

    /////////////////////////	화면 문구	/////////////////////////

    /**
     * @return 출석 결과 종류의 이름 (1 출석, 2 지각, 3 결석, 4 출석 인정, 5 휴강, 6 조퇴, 7 출석 불가)
     */
    public static String getAttendTypeName(Context context, int attendType) {
        switch (attendType) {
            case 1:
                return context.getString(R.string.base_attend_type_attend);
            case 2:
                return context.getString(R.string.base_attend_type_late);
            case 3:
                return context.getString(R.string.base_attend_type_absent);
            case 4:
                return context.getString(R.string.base_attend_type_approved);
            case 5:
                return context.getString(R.string.base_attend_type_rest);
            case 6:
                return context.getString(R.string.base_attend_type_early_leave);
            case 7:
                return context.getString(R.string.base_attend_type_cannot);
            default:
                return context.getString(R.string.base_attend_type_unknown);
        }
    }

    /**
     * text를 보여주되 highlight가 나오는 곳마다 color로 칠한다.
     */
    public static void setHighlightedText(TextView textView, String text, String highlight, int color) {
        if (textView == null) {
            return;
        }
        String source = text == null ? "" : text;
        SpannableString spannable = new SpannableString(source);
        if (!TextUtils.isEmpty(highlight)) {
            int index = source.indexOf(highlight);
            while (index >= 0) {
                spannable.setSpan(new ForegroundColorSpan(color), index, index + highlight.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = source.indexOf(highlight, index + highlight.length());
            }
        }
        textView.setText(spannable);
    }

    /**
     * @param dayOfWeek Calendar.DAY_OF_WEEK 값의 문자열, "1"(일요일) ~ "7"(토요일)
     * @return 요일 이름, 예: "월요일". 알 수 없는 값은 그대로(null이면 "")
     */
    public static String getDayOfWeekText(String dayOfWeek, Context context) {
        if (dayOfWeek == null) {
            return "";
        }
        int day;
        try {
            day = Integer.parseInt(dayOfWeek.trim());
        } catch (NumberFormatException e) {
            return dayOfWeek;
        }
        switch (day) {
            case 1:
                return context.getString(R.string.base_day_sunday);
            case 2:
                return context.getString(R.string.base_day_monday);
            case 3:
                return context.getString(R.string.base_day_tuesday);
            case 4:
                return context.getString(R.string.base_day_wednesday);
            case 5:
                return context.getString(R.string.base_day_thursday);
            case 6:
                return context.getString(R.string.base_day_friday);
            case 7:
                return context.getString(R.string.base_day_saturday);
            default:
                return dayOfWeek;
        }
    }

    /**
     * 클리커 목록의 강좌를 모두 보여줄지. 오늘의 강좌는 모두 보여주고, 클리커 열이 클리커를 쓰는
     * 강좌를 알려준다.
     */
    public static boolean shouldShowAll(Context context) {
        return true;
    }

    /**
     * @param checkingState 1이면 클리커 사용 중
     * @return 클리커 사용 상태 문구
     */
    public static String getCheckingText(Context context, int checkingState) {
        if (checkingState == 1) {
            return context.getString(R.string.base_clicker_in_use);
        }
        return context.getString(R.string.attend_use_yn_no);
    }
}
