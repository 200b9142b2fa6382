/*
 * Plain data holder for one global notice; every field is a public string with no validation, and
 * the start and end dates stay unparsed text.
 */
package unnamed;

/**
 * 전체 공지(global notice) 한 건. 날짜는 "yyyyMMddHHmmss" 형식의 문자열이다.
 */
public class ContentInfo {

    /** 공지 제목 (global_notify_title) */
    public String title;

    /** 공지 내용 (global_notify_contents) */
    public String contents;

    /** 공지 번호 (global_notify_no) */
    public String notifyNo;

    /** 노출 시작 일시 (global_notify_start_date) */
    public String startDate;

    /** 노출 종료 일시 (global_notify_end_date) */
    public String endDate;

    public ContentInfo() {
    }
}
