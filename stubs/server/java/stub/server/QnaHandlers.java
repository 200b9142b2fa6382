// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer.ApiError;
import stub.server.StubServer.Request;

/**
 * Q&A board: qnaList.do, qnaWrite.do, qnaContents.do, qnaWriteReply.do, qnaModifyReply.do, qnaRemoveReply.do.
 * The writer is the token's student; only one's own reply (user_no) may be changed or removed.
 */
class QnaHandlers {

    private final StubServer server;
    private final Data data;

    QnaHandlers(StubServer server) {
        this.server = server;
        this.data = server.data();
    }

    void register() {
        server.route("qnaList.do", this::list);
        server.route("qnaWrite.do", this::write);
        server.route("qnaContents.do", this::contents);
        server.route("qnaWriteReply.do", this::writeReply);
        server.route("qnaModifyReply.do", this::modifyReply);
        server.route("qnaRemoveReply.do", this::removeReply);
    }

    /** Articles of bbsType: notices first, then newest first; reply_cnt counts replies not deleted. */
    private JSONObject list(Request request) throws Exception {
        server.requireStudent(request);
        String type = bbsType(request);
        List<Data.Article> articles = new ArrayList<>();
        for (Data.Article a : data.articles()) {
            if (a.bbsType.equals(type)) {
                articles.add(a);
            }
        }
        articles.sort((a, b) -> {
            int byNotice = Boolean.compare("Y".equals(b.noticeYn), "Y".equals(a.noticeYn));
            return byNotice != 0 ? byNotice : b.writeDate.compareTo(a.writeDate);
        });
        JSONArray value = new JSONArray();
        for (Data.Article a : articles) {
            int replies = 0;
            for (Data.Reply r : a.replies) {
                if (!"Y".equals(r.deleteYn)) {
                    replies++;
                }
            }
            value.put(new JSONObject()
                    .put("bbs_no", a.bbsNo)
                    .put("bbs_title", a.title)
                    .put("write_user_nm", a.userName)
                    .put("write_date", Crypto.STAMP.format(a.writeDate))
                    .put("notice_yn", a.noticeYn)
                    .put("reply_cnt", replies));
        }
        return StubServer.ok(value);
    }

    /** A new article by the token's student; value = its bbs_no. */
    private JSONObject write(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        String title = request.param("bbsTitle");
        String contents = request.param("bbsContents");
        if (title.isEmpty() || contents.isEmpty()) {
            throw new ApiError("error.api.empty_contents");
        }
        Data.Article a = new Data.Article();
        a.bbsType = bbsType(request);
        a.title = title;
        a.contents = contents;
        a.userNo = student.userNo;
        a.userName = student.name;
        a.writeDate = data.now();
        data.addArticle(a);
        return StubServer.ok(a.bbsNo);
    }

    /** The article with all its replies (deleted ones too, marked delete_yn "Y"), oldest first. */
    private JSONObject contents(Request request) throws Exception {
        server.requireStudent(request);
        Data.Article a = article(request);
        List<Data.Reply> replies = new ArrayList<>(a.replies);
        replies.sort((x, y) -> x.writeDate.compareTo(y.writeDate));
        JSONArray replyData = new JSONArray();
        for (Data.Reply r : replies) {
            replyData.put(new JSONObject()
                    .put("reply_no", r.replyNo)
                    .put("parent_reply_no", r.parentReplyNo)
                    .put("reply_contents", r.contents)
                    .put("delete_yn", r.deleteYn)
                    .put("reply_write_user_nm", r.userName)
                    .put("reply_write_date", Crypto.STAMP.format(r.writeDate))
                    .put("user_no", r.userNo));
        }
        JSONObject value = new JSONObject()
                .put("bbs_no", a.bbsNo)
                .put("bbs_title", a.title)
                .put("write_user_nm", a.userName)
                .put("notice_yn", a.noticeYn)
                .put("bbs_contents", a.contents)
                .put("write_date", Crypto.STAMP.format(a.writeDate))
                .put("reply_data", replyData);
        return StubServer.ok(value);
    }

    /** A reply (parentReplyNo "" = top level, else a reply of the same article); value = its reply_no. */
    private JSONObject writeReply(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        Data.Article a = article(request);
        int parent = request.param("parentReplyNo").isEmpty() ? -1 : request.intParam("parentReplyNo", -2);
        if (parent != -1 && a.reply(parent) == null) {
            throw new ApiError("error.api.data_not_found");
        }
        String contents = request.param("replyContents");
        if (contents.isEmpty()) {
            throw new ApiError("error.api.empty_contents");
        }
        Data.Reply r = new Data.Reply();
        r.parentReplyNo = parent;
        r.contents = contents;
        r.userNo = student.userNo;
        r.userName = student.name;
        r.writeDate = data.now();
        data.addReply(a, r);
        return StubServer.ok(r.replyNo);
    }

    private JSONObject modifyReply(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        Data.Reply r = ownReply(student, article(request), request);
        String contents = request.param("replyContents");
        if (contents.isEmpty()) {
            throw new ApiError("error.api.empty_contents");
        }
        r.contents = contents;
        return StubServer.ok(r.replyNo);
    }

    /** Marks the reply deleted (delete_yn "Y"); it stays so its thread stays intact. */
    private JSONObject removeReply(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        Data.Reply r = ownReply(student, article(request), request);
        r.deleteYn = "Y";
        return StubServer.ok(r.replyNo);
    }

    private Data.Reply ownReply(Data.Student student, Data.Article a, Request request) {
        Data.Reply r = a.reply(request.intParam("replyNo", -1));
        if (r == null || "Y".equals(r.deleteYn)) {
            throw new ApiError("error.api.data_not_found");
        }
        if (!student.userNo.equals(r.userNo)) {
            throw new ApiError("error.api.not_own_reply");
        }
        return r;
    }

    private Data.Article article(Request request) {
        Data.Article a = data.article(request.intParam("bbsNo", -1));
        if (a == null || !a.bbsType.equals(bbsType(request))) {
            throw new ApiError("error.api.data_not_found");
        }
        return a;
    }

    private static String bbsType(Request request) {
        return request.param("bbsType").isEmpty() ? "qna" : request.param("bbsType");
    }
}
