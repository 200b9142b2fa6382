package unnamed;

/**
 * 시간표 강의 한 건 (getInfo.do weekdata 한 항목).
 * Built by LectureDbHelper.getLectures(db) with m = 1.
 */
public class TimeTableLectureItem extends TimeTableItem {

    /** lecture_no */
    public int a;

    /** lecture_type (4 = 특강) */
    public int b;

    /** curriculum_nm */
    public String c;

    /** teacher_nm */
    public String d;

    /** room_nm */
    public String e;

    /** start_time "HH:mm" */
    public String f;

    /** end_time "HH:mm" */
    public String g;

    /** day_week "1".."7" */
    public String h;

    /** class_no */
    public int i;

    /** beacons, ';' 구분 MAC 목록 */
    public String j;

    /** devices, ';' 구분 local name 목록 */
    public String k;

    /** room_cd */
    public String l;

    public TimeTableLectureItem() {
    }
}
