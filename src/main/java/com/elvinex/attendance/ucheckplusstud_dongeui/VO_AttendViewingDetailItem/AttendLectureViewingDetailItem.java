/*
 * Holds one attendance record row. It is a subclass of AttendViewingDetailItem, and its
 * constructor leaves the inherited viewType at 0.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingDetailItem;

/**
 * 출결 기록 한 건.
 */
public class AttendLectureViewingDetailItem extends AttendViewingDetailItem {

    /** lecture_week */
    public int lectureWeek;

    /** attend_type "1".."7" */
    public String attendState;

    /** class_no (숫자 문자열) */
    public String classNo;

    /** objection_status */
    public String objectionStatus;

    /** attend_time yyyyMMddHHmmss */
    public String dateTime;

    /** leave_time */
    public String leaveTime;

    public AttendLectureViewingDetailItem() {
    }
}
