/*
 * Plain data holder for one clicker lecture, adding lecture fields to what SelectionInfo carries.
 * Its public fields are filled by the code that builds the list and read by adapters.
 */
package unnamed;

/**
 * 클리커(팝퀴즈) 강의 목록 한 건.
 * Built by LectureDbHelper.queryLectures from the stored day lectures.
 */
public class PopQuizLectureItem extends SelectionInfo {

    /** 강좌 번호, 반 */
    public int lectureNumber;
    public int classNumber;

    /** 과목명 (lectureName 과 unitName 은 같은 값) */
    public String lectureName;
    public String unitName;

    /** 시작 시간 "HH:mm" (lectureTime 과 startTime 은 같은 값) */
    public String lectureTime;
    public String startTime;
    public String endTime;

    /** 교수명, 강의실 */
    public String profName;
    public String location;

    /** 클리커 사용값 ("Y", 사용하지 않으면 "") */
    public String checkingStateValue;

    /** 클리커 상태 (ClickerListAdapter 가 1 로 설정) */
    public int checkingState;

    /** 전자출결 사용 여부 (electric_attend_yn), null 이 아님 */
    public String statusFlag;

    /**
     * Every field starts as null or 0 until the builder sets it.
     */
    public PopQuizLectureItem() {
    }
}
