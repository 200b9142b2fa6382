/*
 * Empty base type so list rows such as KeyValueItem share one element type.
 */
package unnamed;

/**
 * 팝퀴즈 입력 목록의 행 기본형.
 */
public class IndexedItem {

    public IndexedItem() {
    }
}
