/*
 * A base class with only the default constructor; all data lives in subclasses.
 */
package unnamed;

/**
 * 목록 항목의 공통 기반 타입. 아무 값도 갖지 않으며, 항목 변경 알림
 * (BaseFragmentActivity.Callback.onItemChanged)에서 항목을 넘겨주는 타입으로 쓰인다.
 */
public class BaseItem {

    public BaseItem() {
    }
}
