/*
 * Empty base type, so different row types can share one list.
 */
package unnamed;

/**
 * 출석체크 목록의 행 기본형.
 * AttendanceCheckFragment keeps these in one list; only AttendanceItem rows are lectures.
 */
public class SelectableItem {

    public SelectableItem() {
    }
}
