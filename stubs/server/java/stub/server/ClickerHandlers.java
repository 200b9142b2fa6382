// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.StubServer.ApiError;
import stub.server.StubServer.Request;

/** Clicker (pop quiz): popquizList.do and popquizSave.do. */
class ClickerHandlers {

    private final StubServer server;
    private final Data data;

    ClickerHandlers(StubServer server) {
        this.server = server;
        this.data = server.data();
    }

    void register() {
        server.route("popquizList.do", this::popquizList);
        server.route("popquizSave.do", this::popquizSave);
    }

    /** The student's answers for lno + cno, sorted by lecture_time. Result 2 when none. */
    private JSONObject popquizList(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        Data.Lecture lecture = ownLecture(student, request);
        JSONArray value = new JSONArray();
        for (Data.QuizAnswer a : data.quizAnswers(student.userNo, lecture.lectureNo, request.intParam("cno", -1))) {
            value.put(new JSONObject()
                    .put("lecture_time", a.lectureTime)
                    .put("lecture_memo", a.memo));
        }
        if (value.length() == 0) {
            return StubServer.result(2, "");
        }
        return StubServer.ok(value);
    }

    /** Stores the memo with the current time. */
    private JSONObject popquizSave(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        Data.Lecture lecture = ownLecture(student, request);
        String memo = request.param("memo");
        if (memo.isEmpty()) {
            throw new ApiError("error.api.empty_memo");
        }
        Data.QuizAnswer a = new Data.QuizAnswer();
        a.userNo = student.userNo;
        a.lectureNo = lecture.lectureNo;
        a.classNo = request.intParam("cno", -1);
        a.lectureTime = Data.HMS.format(data.now());
        a.memo = memo;
        data.addQuizAnswer(a);
        return StubServer.ok("success.api.save");
    }

    /** Lecture lno with class cno, taken by the student (else error.api.not_found_lecture). */
    private Data.Lecture ownLecture(Data.Student student, Request request) {
        Data.Lecture lecture = data.lecture(request.intParam("lno", -1));
        if (lecture == null || !lecture.students.contains(student.userNo) || lecture.meeting(request.intParam("cno", -1)) == null) {
            throw new ApiError("error.api.not_found_lecture");
        }
        return lecture;
    }
}
