/*
 * Holds one lecture of the day as plain public fields, with no logic of its own, so callers assign
 * and read every value directly. Server values stay as text where the server sends text: the
 * minute limits are numeric strings, and the flags are "Y"/"N" strings rather than booleans.
 */
package unnamed;

import java.util.ArrayList;

/**
 * 출석체크 강의 한 건 (getInfo.do daydata 한 항목).
 * Built by LectureDbHelper.getLectures(db, checkLatest) from the stored day lectures.
 */
public class AttendanceItem extends SelectableItem {

    /** 강좌 번호 (lecture_no) */
    public int lectureNo;

    /** 반 (class_no) */
    public int classNo;

    /** 주차 (lecture_week) */
    public int lectureWeek;

    /** 강의 타입 (lecture_type) 1 일반, 3/6 휴강, 4 특강 */
    public int lectureType;

    /** 과목명 (curriculum_nm) */
    public String lectureName;

    /** 강의실 코드 / 이름 (room_cd, room_nm) */
    public String roomCode;
    public String roomName;

    /** 시작 / 종료 시간 "HH:mm" */
    public String startTime;
    public String endTime;

    /** 출석 상태, 출석 타입, 인증 타입 ("" 는 아직 없음) */
    public String attendStatus;
    public String attendType;
    public String attendAuthType;

    /** Y/N 플래그 (online_class_yn, electric_attend_yn, leave_attend_yn) */
    public String onlineClassYn;
    public String electricAttendYn;
    public String leaveAttendYn;

    /** 단말기 타입 D 기기, B 비컨, S, P */
    public String apType;

    /** 허용 기기 local name 목록 (devices) */
    public ArrayList<String> devices;

    /** 허용 비컨 MAC 목록 (beacons) */
    public ArrayList<String> beacons;

    /** 출석/퇴실 허용 범위, 지각 기준 (분, 숫자 문자열) */
    public String attendBeforeMinutes;
    public String attendAfterMinutes;
    public String leaveBeforeMinutes;
    public String leaveAfterMinutes;
    public String lateMinutes;

    /**
     * Only the two lists are created here, so devices and beacons are never null after
     * construction, while every other field starts as null or 0 until it is assigned.
     */
    public AttendanceItem() {
        devices = new ArrayList<String>();
        beacons = new ArrayList<String>();
    }
}
