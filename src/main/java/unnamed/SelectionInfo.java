/*
 * Base row type that carries only a public view type value.
 */
package unnamed;

/**
 * 클리커 강의 목록의 행 기본형.
 * viewType is the row's view type (0 = lecture row).
 */
public class SelectionInfo {

    /** view type, 0 = 강의 행 */
    public int viewType;

    public SelectionInfo() {
    }
}
