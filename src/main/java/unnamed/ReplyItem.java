/*
 * Plain data holder for one Q&A reply. Other code fills and reads its public fields directly; it
 * has no logic of its own.
 */
package unnamed;

/**
 * Q&A 댓글 한 건.
 */
public class ReplyItem {

    /** 게시글 번호 */
    public int bbsNo;

    /** 댓글 번호 */
    public int replyNo;

    /** 부모 댓글 번호, -1 = 최상위 */
    public int parentReplyNo;

    public String replyContents;

    /** 삭제 여부 Y/N */
    public String deleteYn;

    public String writeUserName;

    /** 작성일 yyyyMMddHHmmss */
    public String writeDate;

    /** 작성자 번호 (학번과 비교) */
    public String userNo;

    /** 댓글 깊이 */
    public int depth;

    public ReplyItem() {
    }
}
