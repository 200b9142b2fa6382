// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stub.server.StubServer.Request;

/** Viewing: attendList.do (a lecture's attendance history) and lectureReplace.do (special lectures). */
class ViewingHandlers {

    private final StubServer server;
    private final Data data;

    ViewingHandlers(StubServer server) {
        this.server = server;
        this.data = server.data();
    }

    void register() {
        server.route("attendList.do", this::attendList);
        server.route("lectureReplace.do", this::lectureReplace);
    }

    /**
     * The student's records of lecture lno, one row per week and class: attend_type from the check-in (request
     * type 1, else the first record of that class), leave_time from the leave check (type 3). Result 2 when none.
     */
    private JSONObject attendList(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        int lno = request.intParam("lno", -1);
        Map<String, Data.AttendRecord[]> rows = new TreeMap<>();   // "week/class" -> [main record, leave record]
        for (Data.AttendRecord r : data.records(student.userNo, lno)) {
            String key = String.format("%04d/%04d", r.week, r.classNo);
            Data.AttendRecord[] row = rows.computeIfAbsent(key, k -> new Data.AttendRecord[2]);
            if (r.requestType == 3) {
                row[1] = r;
            } else if (row[0] == null || r.requestType == 1) {
                row[0] = r;
            }
        }
        JSONArray value = new JSONArray();
        for (Data.AttendRecord[] row : rows.values()) {
            Data.AttendRecord main = row[0] != null ? row[0] : row[1];
            value.put(new JSONObject()
                    .put("lecture_week", main.week)
                    .put("class_no", String.valueOf(main.classNo))
                    .put("attend_type", String.valueOf(main.attendType))
                    .put("attend_time", main.attendTime)
                    .put("leave_time", row[1] == null ? "" : row[1].attendTime));
        }
        if (value.length() == 0) {
            return StubServer.result(2, "");
        }
        return StubServer.ok(value);
    }

    /** The student's special lectures (all dates). Result 2 when none. */
    private JSONObject lectureReplace(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        List<Data.Lecture> specials = new ArrayList<>();
        for (Data.Lecture l : data.lectures()) {
            if (l.isSpecial() && l.students.contains(student.userNo)) {
                specials.add(l);
            }
        }
        specials.sort((a, b) -> a.date.compareTo(b.date));
        JSONArray value = new JSONArray();
        for (Data.Lecture l : specials) {
            Data.Meeting m = l.meetings.get(0);
            Data.Room room = data.room(l.roomCd);
            value.put(new JSONObject()
                    .put("lecture_no", l.lectureNo)
                    .put("curriculum_nm", l.name)
                    .put("teacher_nm", l.teacher)
                    .put("room_nm", room == null ? "" : room.name)
                    .put("start_time", Data.HM.format(m.start))
                    .put("end_time", Data.HM.format(m.end))
                    .put("lecture_date", Data.DATE.format(l.date))
                    .put("s_lecture_type", l.sLectureType));
        }
        if (value.length() == 0) {
            return StubServer.result(2, "");
        }
        return StubServer.ok(value);
    }
}
