package com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingDetailItem;

/**
 * 출결 기록 한 건.
 */
public class AttendLectureViewingDetailItem extends AttendViewingDetailItem {

    /** lecture_week */
    public int a;

    /** attend_type "1".."7" */
    public String b;

    /** class_no (숫자 문자열) */
    public String c;

    /** objection_status */
    public String d;

    /** attend_time yyyyMMddHHmmss */
    public String e;

    /** leave_time */
    public String f;

    public AttendLectureViewingDetailItem() {
    }
}
