/*
 * Stores server lecture JSON in one SQLite table and reads it back as three kinds of list rows.
 * insertLectures copies the fields named in INT_COLUMNS and TEXT_COLUMNS from each JSON object and
 * tags every row with its kind, while clearWeekData and clearDayData delete by kind. Day rows feed
 * the attendance list and the clicker list, week rows the timetable, and updateAttendance edits
 * both kinds in place. Every method takes the SQLiteDatabase from the caller, which also owns
 * opening and closing it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 강의 정보 로컬 DB ("lecture.sqlite").
 * One table holds the getInfo.do lectures: the week data (kind 0) and today's data (kind 1), each
 * row with the fields of the lecture JSON under the same names.
 */
public class LectureDbHelper extends SQLiteOpenHelper {

    /** 강의 테이블 */
    private static final String TABLE_LECTURE = "lecture";

    /** kind 값: 0 한 주 데이터, 1 하루 데이터 */
    public static final int KIND_WEEK = 0;
    public static final int KIND_DAY = 1;

    /**
     * Autoincrement row id, used only as the last sort key so rows with equal sort values keep
     * their insertion order.
     */
    private static final String COL_ID = "_id";
    private static final String COL_KIND = "kind";
    private static final String COL_LECTURE_NO = "lecture_no";
    private static final String COL_CLASS_NO = "class_no";
    private static final String COL_LECTURE_WEEK = "lecture_week";
    private static final String COL_LECTURE_TYPE = "lecture_type";
    private static final String COL_DAY_WEEK = "day_week";
    private static final String COL_CURRICULUM_NM = "curriculum_nm";
    private static final String COL_TEACHER_NM = "teacher_nm";
    private static final String COL_ROOM_CD = "room_cd";
    private static final String COL_ROOM_NM = "room_nm";
    private static final String COL_START_TIME = "start_time";
    private static final String COL_END_TIME = "end_time";
    private static final String COL_ATTEND_STATUS = "attend_status";
    private static final String COL_ATTEND_TYPE = "attend_type";
    private static final String COL_ATTEND_AUTH_TYPE = "attend_auth_type";
    private static final String COL_ONLINE_CLASS_YN = "online_class_yn";
    private static final String COL_ELECTRIC_ATTEND_YN = "electric_attend_yn";
    private static final String COL_LEAVE_ATTEND_YN = "leave_attend_yn";
    private static final String COL_CLICKER_YN = "clicker_yn";
    private static final String COL_AP_TYPE = "ap_type";
    /**
     * devices and beacons hold ';'-separated lists; the attendance reader splits them with
     * splitList, the timetable reader returns the raw text.
     */
    private static final String COL_DEVICES = "devices";
    private static final String COL_BEACONS = "beacons";
    /**
     * The minute columns are TEXT; optText turns a JSON number into its string form, so 10 is
     * stored as "10".
     */
    private static final String COL_ATTEND_BEFORE_MIN = "attend_before_min";
    private static final String COL_ATTEND_AFTER_MIN = "attend_after_min";
    private static final String COL_LEAVE_BEFORE_MIN = "leave_before_min";
    private static final String COL_LEAVE_AFTER_MIN = "leave_after_min";
    private static final String COL_LATE_MIN = "late_min";

    /** 숫자로 저장하는 JSON 항목 */
    private static final String[] INT_COLUMNS = {
            COL_LECTURE_NO, COL_CLASS_NO, COL_LECTURE_WEEK, COL_LECTURE_TYPE
    };

    /** 문자열로 저장하는 JSON 항목 */
    private static final String[] TEXT_COLUMNS = {
            COL_DAY_WEEK, COL_CURRICULUM_NM, COL_TEACHER_NM, COL_ROOM_CD, COL_ROOM_NM,
            COL_START_TIME, COL_END_TIME, COL_ATTEND_STATUS, COL_ATTEND_TYPE, COL_ATTEND_AUTH_TYPE,
            COL_ONLINE_CLASS_YN, COL_ELECTRIC_ATTEND_YN, COL_LEAVE_ATTEND_YN, COL_CLICKER_YN,
            COL_AP_TYPE, COL_DEVICES, COL_BEACONS, COL_ATTEND_BEFORE_MIN, COL_ATTEND_AFTER_MIN,
            COL_LEAVE_BEFORE_MIN, COL_LEAVE_AFTER_MIN, COL_LATE_MIN
    };

    /**
     * Used by onCreate so the same method can also wipe an existing table.
     */
    private static final String SQL_DROP_LECTURE = "DROP TABLE IF EXISTS " + TABLE_LECTURE;

    /**
     * kind is the only NOT NULL column; the others accept NULL, though insertLectures always
     * writes 0 or at least "".
     */
    private static final String SQL_CREATE_LECTURE = "CREATE TABLE " + TABLE_LECTURE + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_KIND + " INTEGER NOT NULL, "
            + COL_LECTURE_NO + " INTEGER, "
            + COL_CLASS_NO + " INTEGER, "
            + COL_LECTURE_WEEK + " INTEGER, "
            + COL_LECTURE_TYPE + " INTEGER, "
            + COL_DAY_WEEK + " TEXT, "
            + COL_CURRICULUM_NM + " TEXT, "
            + COL_TEACHER_NM + " TEXT, "
            + COL_ROOM_CD + " TEXT, "
            + COL_ROOM_NM + " TEXT, "
            + COL_START_TIME + " TEXT, "
            + COL_END_TIME + " TEXT, "
            + COL_ATTEND_STATUS + " TEXT, "
            + COL_ATTEND_TYPE + " TEXT, "
            + COL_ATTEND_AUTH_TYPE + " TEXT, "
            + COL_ONLINE_CLASS_YN + " TEXT, "
            + COL_ELECTRIC_ATTEND_YN + " TEXT, "
            + COL_LEAVE_ATTEND_YN + " TEXT, "
            + COL_CLICKER_YN + " TEXT, "
            + COL_AP_TYPE + " TEXT, "
            + COL_DEVICES + " TEXT, "
            + COL_BEACONS + " TEXT, "
            + COL_ATTEND_BEFORE_MIN + " TEXT, "
            + COL_ATTEND_AFTER_MIN + " TEXT, "
            + COL_LEAVE_BEFORE_MIN + " TEXT, "
            + COL_LEAVE_AFTER_MIN + " TEXT, "
            + COL_LATE_MIN + " TEXT)";

    /** 강의 한 건을 고르는 조건 (주차, 반까지 같아야 한다) */
    private static final String WHERE_LECTURE = COL_LECTURE_NO + " = ? AND "
            + COL_LECTURE_WEEK + " = ? AND " + COL_CLASS_NO + " = ?";

    /**
     * Database name, cursor factory and version all come from the caller.
     */
    public LectureDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Drops and recreates the table. AttendanceCheckActivity also calls it directly to wipe the
     * stored lectures before a full reload.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets a direct call on a populated database end with an empty table
        // instead of failing on CREATE TABLE.
        db.execSQL(SQL_DROP_LECTURE);
        db.execSQL(SQL_CREATE_LECTURE);
    }

    /** The lectures are only a copy of the server's, so a new version just starts empty. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * 강의 목록 저장 (kind 0 한 주, 1 하루). All rows go in one transaction; on any error nothing
     * is kept and false is returned. Null entries in the list are skipped.
     */
    public boolean insertLectures(SQLiteDatabase db, ArrayList<JSONObject> lectures, int kind) {
        boolean isSuccess = false;
        // One transaction makes the batch all-or-nothing: endTransaction without
        // setTransactionSuccessful rolls every insert back.
        db.beginTransaction();
        try {
            // A null list still commits an empty transaction and returns true.
            if (lectures != null) {
                for (JSONObject lecture : lectures) {
                    if (lecture == null) {
                        continue;
                    }
                    // A new ContentValues per row, with every listed column always present, so
                    // missing JSON keys become 0 or "" instead of NULL.
                    ContentValues values = new ContentValues();
                    values.put(COL_KIND, kind);
                    for (String column : INT_COLUMNS) {
                        // optInt gives 0 for a missing or non-numeric value, so a lecture without
                        // class_no is stored with 0 and later matched by class_no = 0.
                        values.put(column, lecture.optInt(column));
                    }
                    for (String column : TEXT_COLUMNS) {
                        values.put(column, optText(lecture, column));
                    }
                    // insertOrThrow throws SQLException on failure instead of returning -1, which
                    // reaches the catch and cancels the whole batch.
                    db.insertOrThrow(TABLE_LECTURE, null, values);
                }
            }
            db.setTransactionSuccessful();
            isSuccess = true;
        } catch (SQLException e) {
            AppLog.logDebug("[오류] 강의 정보 저장 실패 kind : " + kind + " msg : " + e.getMessage());
        } finally {
            db.endTransaction();
        }
        return isSuccess;
    }

    /** 한 주 데이터 삭제 */
    public void clearWeekData(SQLiteDatabase db) {
        // This delete is outside insertLectures' transaction, so a clear followed by a failed
        // insert leaves no week rows at all.
        db.delete(TABLE_LECTURE, COL_KIND + " = ?", new String[]{String.valueOf(KIND_WEEK)});
    }

    /** 하루 데이터 삭제 */
    public void clearDayData(SQLiteDatabase db) {
        db.delete(TABLE_LECTURE, COL_KIND + " = ?", new String[]{String.valueOf(KIND_DAY)});
    }

    /**
     * 오늘 강의 목록 (출석체크 탭), ordered by start time.
     * checkLatest: nothing in the code says what it should select, so it has no effect; the
     * stored day data is always the latest the app has.
     */
    public ArrayList<SelectableItem> getLectures(SQLiteDatabase db, boolean checkLatest) {
        ArrayList<SelectableItem> lectures = new ArrayList<SelectableItem>();
        Cursor cursor = null;
        try {
            // Ordering compares start_time as text, which matches clock order only while all
            // values share one format, e.g. "09:00" before "13:30".
            cursor = db.query(TABLE_LECTURE, null, COL_KIND + " = ?",
                    new String[]{String.valueOf(KIND_DAY)}, null, null,
                    COL_START_TIME + " ASC, " + COL_ID + " ASC");
            while (cursor.moveToNext()) {
                AttendanceItem item = new AttendanceItem();
                item.lectureNo = getInt(cursor, COL_LECTURE_NO);
                item.classNo = getInt(cursor, COL_CLASS_NO);
                item.lectureWeek = getInt(cursor, COL_LECTURE_WEEK);
                item.lectureType = getInt(cursor, COL_LECTURE_TYPE);
                item.lectureName = getText(cursor, COL_CURRICULUM_NM);
                item.roomCode = getText(cursor, COL_ROOM_CD);
                item.roomName = getText(cursor, COL_ROOM_NM);
                item.startTime = getText(cursor, COL_START_TIME);
                item.endTime = getText(cursor, COL_END_TIME);
                item.attendStatus = getText(cursor, COL_ATTEND_STATUS);
                item.attendType = getText(cursor, COL_ATTEND_TYPE);
                item.attendAuthType = getText(cursor, COL_ATTEND_AUTH_TYPE);
                item.onlineClassYn = getText(cursor, COL_ONLINE_CLASS_YN);
                item.electricAttendYn = getText(cursor, COL_ELECTRIC_ATTEND_YN);
                item.leaveAttendYn = getText(cursor, COL_LEAVE_ATTEND_YN);
                item.apType = getText(cursor, COL_AP_TYPE);
                item.devices = splitList(getText(cursor, COL_DEVICES));
                item.beacons = splitList(getText(cursor, COL_BEACONS));
                item.attendBeforeMinutes = getText(cursor, COL_ATTEND_BEFORE_MIN);
                item.attendAfterMinutes = getText(cursor, COL_ATTEND_AFTER_MIN);
                item.leaveBeforeMinutes = getText(cursor, COL_LEAVE_BEFORE_MIN);
                item.leaveAfterMinutes = getText(cursor, COL_LEAVE_AFTER_MIN);
                item.lateMinutes = getText(cursor, COL_LATE_MIN);
                // Each row becomes an AttendanceItem added to the SelectableItem list.
                lectures.add(item);
            }
        } catch (SQLException e) {
            AppLog.logDebug("[오류] 오늘 강의 조회 실패 : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lectures;
    }

    /**
     * 한 주 시간표 강의 목록 (m = 1, 강의 행), ordered by day of week and start time.
     */
    public ArrayList<TimeTableLectureItem> getLectures(SQLiteDatabase db) {
        ArrayList<TimeTableLectureItem> lectures = new ArrayList<TimeTableLectureItem>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_LECTURE, null, COL_KIND + " = ?",
                    new String[]{String.valueOf(KIND_WEEK)}, null, null,
                    "CAST(" + COL_DAY_WEEK + " AS INTEGER) ASC, " + COL_START_TIME + " ASC, " + COL_ID + " ASC");
            while (cursor.moveToNext()) {
                TimeTableLectureItem item = new TimeTableLectureItem();
                item.level = 1;
                item.lectureNo = getInt(cursor, COL_LECTURE_NO);
                item.lectureType = getInt(cursor, COL_LECTURE_TYPE);
                item.unitName = getText(cursor, COL_CURRICULUM_NM);
                item.profName = getText(cursor, COL_TEACHER_NM);
                item.location = getText(cursor, COL_ROOM_NM);
                item.startTime = getText(cursor, COL_START_TIME);
                item.endTime = getText(cursor, COL_END_TIME);
                item.dayWeek = getText(cursor, COL_DAY_WEEK);
                item.classNo = getInt(cursor, COL_CLASS_NO);
                // beacons goes to beaconAddresses and devices to beaconCodes, both as raw
                // ';'-joined text.
                item.beaconAddresses = getText(cursor, COL_BEACONS);
                item.beaconCodes = getText(cursor, COL_DEVICES);
                item.roomCode = getText(cursor, COL_ROOM_CD);
                lectures.add(item);
            }
        } catch (SQLException e) {
            AppLog.logDebug("[오류] 시간표 조회 실패 : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lectures;
    }

    /**
     * 클리커 강의 목록: today's lectures as PopQuizLectureItem rows (viewType 0), ordered by start
     * time. Unless showAll, only lectures with clicker_yn "Y".
     */
    public ArrayList<SelectionInfo> queryLectures(SQLiteDatabase db, boolean showAll) {
        ArrayList<SelectionInfo> lectures = new ArrayList<SelectionInfo>();
        String selection = COL_KIND + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(KIND_DAY)};
        if (!showAll) {
            // UPPER lets "y" and "Y" both match; a NULL clicker_yn never matches, though inserts
            // store "" rather than NULL.
            selection += " AND UPPER(" + COL_CLICKER_YN + ") = ?";
            selectionArgs = new String[]{String.valueOf(KIND_DAY), "Y"};
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_LECTURE, null, selection, selectionArgs, null, null,
                    COL_START_TIME + " ASC, " + COL_ID + " ASC");
            while (cursor.moveToNext()) {
                PopQuizLectureItem item = new PopQuizLectureItem();
                item.viewType = 0;
                item.lectureNumber = getInt(cursor, COL_LECTURE_NO);
                item.classNumber = getInt(cursor, COL_CLASS_NO);
                item.lectureName = getText(cursor, COL_CURRICULUM_NM);
                // unitName copies lectureName and startTime copies lectureTime, so each pair holds
                // the same text.
                item.unitName = item.lectureName;
                item.lectureTime = getText(cursor, COL_START_TIME);
                item.startTime = item.lectureTime;
                item.endTime = getText(cursor, COL_END_TIME);
                item.profName = getText(cursor, COL_TEACHER_NM);
                item.location = getText(cursor, COL_ROOM_NM);
                String clickerYn = getText(cursor, COL_CLICKER_YN);
                // 클리커를 쓰지 않는 강의는 빈 값
                item.checkingStateValue = clickerYn.equalsIgnoreCase("Y") ? clickerYn : "";
                item.statusFlag = getText(cursor, COL_ELECTRIC_ATTEND_YN);
                lectures.add(item);
            }
        } catch (SQLException e) {
            AppLog.logDebug("[오류] 클리커 강의 조회 실패 : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lectures;
    }

    /**
     * 출석 정보 갱신, with the same per-type rules AttendanceCheckFragment applies in memory:
     * 1 and 4 set attend_status; 2 sets attend_status to "2" unless it is "1" and puts the value
     * in attend_type; 3 sets attend_auth_type; other types change nothing.
     * Every stored row of the lecture (week and day data) with that week and class is updated.
     * Returns true when at least one row was changed.
     */
    public boolean updateAttendance(SQLiteDatabase db, int lectureNo, int attendRequestType, int attendStatus, int week, int classNo) {
        // The status is written as text, e.g. attendStatus 3 becomes "3", to match the TEXT
        // columns.
        String value = String.valueOf(attendStatus);
        String[] whereArgs = new String[]{String.valueOf(lectureNo), String.valueOf(week), String.valueOf(classNo)};
        int count = 0;
        // Case 2 makes two updates; the transaction keeps them together, so a failure leaves
        // neither.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            switch (attendRequestType) {
                case 1:
                case 4:
                    values.put(COL_ATTEND_STATUS, value);
                    // count is the number of matching rows of both kinds; a lecture stored as week
                    // and day data gives 2.
                    count = db.update(TABLE_LECTURE, values, WHERE_LECTURE, whereArgs);
                    break;
                case 2:
                    // 이미 "1" 인 상태는 유지
                    ContentValues statusValues = new ContentValues();
                    statusValues.put(COL_ATTEND_STATUS, "2");
                    // The row count of this status update is discarded; case 2 reports the
                    // attend_type update, which touches every matching row. A row with status "1"
                    // keeps "1", a row with NULL or "0" gets "2".
                    db.update(TABLE_LECTURE, statusValues,
                            WHERE_LECTURE + " AND (" + COL_ATTEND_STATUS + " IS NULL OR " + COL_ATTEND_STATUS + " <> ?)",
                            new String[]{whereArgs[0], whereArgs[1], whereArgs[2], "1"});
                    values.put(COL_ATTEND_TYPE, value);
                    count = db.update(TABLE_LECTURE, values, WHERE_LECTURE, whereArgs);
                    break;
                case 3:
                    values.put(COL_ATTEND_AUTH_TYPE, value);
                    count = db.update(TABLE_LECTURE, values, WHERE_LECTURE, whereArgs);
                    break;
                // Unknown types commit an empty transaction; count stays 0 and false is returned.
                default:
                    AppLog.logDebug("출석 상태 DB 기록 안함, attendRequestType : " + attendRequestType);
                    break;
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            AppLog.logDebug("[오류] 출석 상태 DB 기록 실패 : " + e.getMessage());
            // Reset because an update may already have counted rows before the exception; the
            // transaction rolls back, so nothing was changed.
            count = 0;
        } finally {
            db.endTransaction();
        }
        return count > 0;
    }

    /** JSON 문자열 값, 없거나 null 이면 "" */
    private static String optText(JSONObject json, String key) {
        // isNull is true for a missing key and for a JSON null; without it optString would return
        // the text "null" for a JSON null.
        if (json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    private static int getInt(Cursor cursor, String column) {
        // An unknown column name throws IllegalArgumentException instead of giving a default
        // value.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /** 컬럼 문자열 값, null 이면 "" */
    private static String getText(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    /** ';' 구분 목록을 나눈다. 빈 항목은 버린다. */
    private static ArrayList<String> splitList(String text) {
        ArrayList<String> list = new ArrayList<String>();
        // Null or empty text gives an empty list, never null.
        if (TextUtils.isEmpty(text)) {
            return list;
        }
        // For " a; b;;" the entries trim to "a", "b" and "", and the empty one is dropped, giving
        // [a, b].
        for (String entry : text.split(";")) {
            String trimmed = entry.trim();
            if (!TextUtils.isEmpty(trimmed)) {
                list.add(trimmed);
            }
        }
        return list;
    }
}
