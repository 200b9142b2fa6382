/*
 * Base row type for the special lecture list; viewType starts at 0.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture;

/**
 * 특강 목록의 행 기본형. viewType is the view type (0 = 특강 행).
 */
public class SpecialLectureItem {

    /** view type */
    public int viewType;

    public SpecialLectureItem() {
    }
}
