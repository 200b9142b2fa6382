/*
 * Base timetable row whose level field also serves as the list's view type.
 */
package unnamed;

/**
 * 시간표 목록의 행 기본형.
 * level is the row level and view type: 0 = day row (TimeTableDayItem), 1 = lecture (TimeTableLectureItem).
 */
public class TimeTableItem {

    /** level / view type */
    public int level;

    public TimeTableItem() {
    }
}
