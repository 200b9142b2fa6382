/*
 * A timetable day row that holds the day value and its lectures in a list that starts empty, never
 * null.
 */
package unnamed;

import java.util.ArrayList;

/**
 * 시간표의 요일 행과 그 요일의 강의 목록.
 */
public class TimeTableDayItem extends TimeTableItem {

    /** 요일 "1".."7" (Calendar.DAY_OF_WEEK) */
    public String title;

    /** 이 요일의 강의 */
    public ArrayList<TimeTableLectureItem> children;

    public TimeTableDayItem() {
        children = new ArrayList<TimeTableLectureItem>();
    }
}
