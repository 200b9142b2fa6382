/*
 * Plain data holder for one timetable lecture; the lecture database fills it with level 1, so the
 * list shows it as a lecture row.
 */
package unnamed;

/**
 * 시간표 강의 한 건 (getInfo.do weekdata 한 항목).
 * Built by LectureDbHelper.getLectures(db) with level = 1.
 */
public class TimeTableLectureItem extends TimeTableItem {

    /** lecture_no */
    public int lectureNo;

    /** lecture_type (4 = 특강) */
    public int lectureType;

    /** curriculum_nm */
    public String unitName;

    /** teacher_nm */
    public String profName;

    /** room_nm */
    public String location;

    /** start_time "HH:mm" */
    public String startTime;

    /** end_time "HH:mm" */
    public String endTime;

    /** day_week "1".."7" */
    public String dayWeek;

    /** class_no */
    public int classNo;

    /** beacons, ';' 구분 MAC 목록 */
    public String beaconAddresses;

    /** devices, ';' 구분 local name 목록 */
    public String beaconCodes;

    /** room_cd */
    public String roomCode;

    /**
     * Fields start at Java defaults, null strings and zero numbers, until the database helper sets
     * them.
     */
    public TimeTableLectureItem() {
    }
}
