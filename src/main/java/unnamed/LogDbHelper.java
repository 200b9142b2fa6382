/*
 * Keeps failed attendance records in one SQLite table so they can be resent later. insertLog
 * appends a row holding the record text and a timestamp. getFailedAttendances reads every usable
 * row keyed by id, and deleteFailedAttendance removes one row once it has been handled. None of
 * the methods opens the database: each works on the SQLiteDatabase the caller passes in, so the
 * caller chooses readable or writable access and owns closing it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 출석 실패 로그 DB ("log.sqlite").
 * Each row is one failed attendance: the encrypted, Base64-encoded AttendanceRecord written by
 * AttendanceDialog and resent later by AttendanceCheckActivity.
 */
public class LogDbHelper extends SQLiteOpenHelper {

    /** 출석 실패 테이블 */
    private static final String TABLE_FAILED_ATTENDANCE = "failed_attendance";

    private static final String COL_ID = "id";
    private static final String COL_RECORD = "record";
    private static final String COL_CREATED = "created";

    /**
     * AUTOINCREMENT keeps ids rising and never reused, so ordering by id gives insertion order and
     * a later record never takes a deleted record's id. IF NOT EXISTS lets onUpgrade run this same
     * statement against a database that already has the table.
     */
    private static final String SQL_CREATE_FAILED_ATTENDANCE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_FAILED_ATTENDANCE + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_RECORD + " TEXT, "
            + COL_CREATED + " TEXT)";

    public LogDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_FAILED_ATTENDANCE);
    }

    /** A version change keeps the table: its records wait for the home screen to resend them. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // When the table already exists the statement does nothing, so no rows are dropped and no
        // column change is applied; it only recreates a missing table.
        onCreate(db);
    }

    /**
     * 실패 기록 저장. created is the device time, yyyyMMddHHmmss.
     * Returns the new row id; a database error is thrown (AttendanceDialog catches it).
     */
    public long insertLog(SQLiteDatabase db, String base64) {
        ContentValues values = new ContentValues();
        values.put(COL_RECORD, base64);
        // The pattern always yields 14 digits, so comparing created values as text gives the same
        // order as comparing the times.
        values.put(COL_CREATED, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // insertOrThrow raises SQLException on failure, where insert would instead return -1.
        return db.insertOrThrow(TABLE_FAILED_ATTENDANCE, null, values);
    }

    /**
     * 저장된 실패 기록 전체: key = row id, value = the stored Base64 text, oldest first. Rows
     * without text are left out.
     */
    public SparseArray<String> getFailedAttendances(SQLiteDatabase db) {
        SparseArray<String> failedAttendances = new SparseArray<String>();
        Cursor cursor = db.query(TABLE_FAILED_ATTENDANCE, new String[]{COL_ID, COL_RECORD},
                null, null, null, null, COL_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 is id and 1 is record.
                String record = cursor.getString(1);
                // 빈 기록은 복호화할 수 없으므로 넘긴다
                if (record != null && record.length() > 0) {
                    // The rows arrive in ascending id order, so keys are added in ascending order,
                    // and each unique id becomes its own entry.
                    failedAttendances.put(cursor.getInt(0), record);
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            cursor.close();
        }
        return failedAttendances;
    }

    /** 실패 기록 삭제. True when the row was there and is gone. */
    public boolean deleteFailedAttendance(SQLiteDatabase db, int id) {
        try {
            // delete returns the number of rows removed; because id is the primary key, that
            // number is 0 or 1.
            return db.delete(TABLE_FAILED_ATTENDANCE, COL_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
        } catch (SQLException e) {
            AppLog.logDebug("[오류] 출석 실패 기록 삭제 실패 ID : " + id + " msg : " + e.getMessage());
            return false;
        }
    }
}
