/*
 * Carries one attendance attempt as public fields, with no logic of its own. Serializable lets the
 * whole object, including both sets of beacon identifiers, be turned into bytes and read back
 * later.
 */
package unnamed;

import java.io.Serializable;

/**
 * 전송에 실패한 출석 기록.
 * AttendanceDialog serializes it, encrypted, into the log database; AttendanceCheckActivity reads it
 * back and resends it. Keep the serialVersionUID so stored records stay readable.
 */
public class AttendanceRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    public int lectureNo;
    public int classNo;
    public int attendRequestType;
    public int lectureType;
    public int lectureWeek;

    /** 학번 */
    public String studentNo;

    /** 서버 시간 yyyyMMddHHmmss (재전송시 err_date) */
    public String attendTime;

    public String lectureName;
    public String roomCode;
    public String roomName;

    /** 기기 정보 */
    public String apType;
    public String localName;
    public String rssi;
    public String txPower;
    public String batteryLife;

    /** 4.0 비컨 */
    public String macAddress40;
    public String uuid40;
    public String major40;
    public String minor40;

    /** 3.0 비컨 */
    public String macAddress30;
    public String uuid30;
    public String major30;
    public String minor30;

    /** Y 정상, N 비정상, U 알수없음 */
    public String correctMacYn;

    /** 루팅 여부 Y/N */
    public String rootedYn;

    /**
     * Leaves every field null or 0; each value must be assigned before the record is serialized.
     */
    public AttendanceRecord() {
    }
}
