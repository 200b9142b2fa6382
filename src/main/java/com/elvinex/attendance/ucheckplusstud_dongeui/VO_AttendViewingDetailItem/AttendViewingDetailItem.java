/*
 * Base row type for the attendance detail list. Rows are told apart by viewType, which defaults to
 * 0.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingDetailItem;

/**
 * 출결 상세 목록의 행 기본형. viewType is the view type (0 = 출결 기록 행).
 */
public class AttendViewingDetailItem {

    /** view type */
    public int viewType;

    public AttendViewingDetailItem() {
    }
}
