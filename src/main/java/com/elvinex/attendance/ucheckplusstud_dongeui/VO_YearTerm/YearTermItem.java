/*
 * Holds one year and term option. toString returns only lectureYearNm, so widgets such as
 * ArrayAdapter, which show items through toString, display that label.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_YearTerm;

/**
 * 학년도/학기 전환 목록(selectYearTerm.do)의 한 항목.
 */
public class YearTermItem {

    /** 서버가 매긴 순번 (seq) */
    public int seq;

    /** 학년도, 예: 2024 (lecture_year) */
    public int lectureYear;

    /** 학기, 예: 1 (lecture_term) */
    public int lectureTerm;

    /** 목록에 보여줄 이름, 예: "2024학년도 1학기" (lecture_year_nm) */
    public String lectureYearNm;

    /** 현재 학기이면 "Y" (current_yn) */
    public String currentYn;

    public YearTermItem() {
    }

    @Override
    public String toString() {
        return lectureYearNm;
    }
}
