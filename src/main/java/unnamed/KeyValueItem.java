/*
 * Adds viewType, key and value to IndexedItem as plain public fields, without parsing the time
 * text.
 */
package unnamed;

/**
 * 팝퀴즈 입력 목록 한 건: key = lecture_time "HH:mm:ss", value = lecture_memo.
 */
public class KeyValueItem extends IndexedItem {

    /** view type, 0 = 일반 행 */
    public int viewType;

    public String key;

    public String value;

    public KeyValueItem() {
    }
}
