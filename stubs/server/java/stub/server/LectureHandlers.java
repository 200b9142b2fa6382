// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer.ApiError;
import stub.server.StubServer.Request;

/** Lectures and attendance: getInfo.do, selectYearTerm.do, attendCheck.do. */
class LectureHandlers {

    private final StubServer server;
    private final Data data;

    LectureHandlers(StubServer server) {
        this.server = server;
        this.data = server.data();
    }

    void register() {
        server.route("getInfo.do", this::getInfo);
        server.routeWithResultMsgCd("selectYearTerm.do", this::selectYearTerm);
        server.route("attendCheck.do", this::attendCheck);
    }

    // ---- getInfo.do --------------------------------------------------------------------------------------

    private JSONObject getInfo(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        LocalDateTime now = data.now();
        LocalDate today = now.toLocalDate();

        Data.Term term = null;
        if (!request.param("lecture_year").isEmpty() && !request.param("lecture_term").isEmpty()) {
            term = data.term(request.intParam("lecture_year", 0), request.intParam("lecture_term", 0));
        }
        if (term == null) {
            term = data.currentTerm();
        }
        int week = term.weekOf(today);

        JSONArray weekData = new JSONArray();
        JSONArray dayData = new JSONArray();
        for (JSONObject lecture : weekLectures(student.userNo, term, week)) {
            weekData.put(lecture);
            if (lecture.getString("day_week").equals(String.valueOf(calendarDay(today.getDayOfWeek())))) {
                dayData.put(lecture);
            }
        }

        // Download when the app has nothing yet or its copy is not newer than the last change. A new week
        // and a new day count as changes too.
        LocalDateTime lastUpdate = parseStamp(request.param("last_update_date"));
        LocalDateTime weekChange = max(student.changedAt, today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay());
        LocalDateTime dayChange = max(student.changedAt, today.atStartOfDay());
        boolean weekDownload = lastUpdate == null || !lastUpdate.isAfter(weekChange);
        boolean dayDownload = lastUpdate == null || !lastUpdate.isAfter(dayChange);

        JSONArray beacons = new JSONArray();
        for (Data.CampusBeacon b : data.campusBeacons()) {
            beacons.put(new JSONObject().put("ap_type", b.apType).put("local_address", b.localAddress).put("mac_address", b.macAddress));
        }
        JSONObject version = new JSONObject()
                .put("key", data.recordKey)
                .put("essential", new JSONObject().put("version", data.essentialVersion))
                .put("latest", new JSONObject().put("version", data.latestVersion))
                .put("m_beacon", beacons);

        // Every notice goes out with its window; the app shows those whose window holds its clock.
        JSONArray notices = new JSONArray();
        for (Data.Notice n : data.notices()) {
            notices.put(new JSONObject()
                    .put("global_notify_no", n.no)
                    .put("global_notify_title", n.title)
                    .put("global_notify_contents", n.contents)
                    .put("global_notify_start_date", Crypto.STAMP.format(n.start))
                    .put("global_notify_end_date", Crypto.STAMP.format(n.end)));
        }

        JSONObject answer = new JSONObject()
                .put("result", 1)
                .put("version", version)
                .put("weekdownyn", new JSONArray().put(new JSONObject()
                        .put("cur_week", week).put("total_week", term.totalWeek).put("download", weekDownload ? 1 : 0)))
                .put("weekdata", weekData)
                .put("daydownyn", new JSONArray().put(new JSONObject()
                        .put("day_download_yn", dayDownload ? "Y" : "N").put("curr_time", Crypto.STAMP.format(now))))
                .put("extendsData", new JSONObject().put("global_notify_value", notices));
        // A day without lectures has no daydata at all.
        if (dayData.length() > 0) {
            answer.put("daydata", dayData);
        }
        return answer;
    }

    /** The student's lectures of the given week of a term (weekly meetings, plus special lectures dated in that week). */
    private List<JSONObject> weekLectures(String userNo, Data.Term term, int week) throws JSONException {
        List<Object[]> items = new ArrayList<>();
        for (Data.Lecture l : data.lecturesOf(userNo, term)) {
            if (l.isSpecial() && term.weekOf(l.date) != week) {
                continue;
            }
            for (Data.Meeting m : l.meetings) {
                items.add(new Object[]{l, m});
            }
        }
        items.sort((a, b) -> {
            Data.Meeting x = (Data.Meeting) a[1];
            Data.Meeting y = (Data.Meeting) b[1];
            int byDay = x.day.compareTo(y.day);
            return byDay != 0 ? byDay : x.start.compareTo(y.start);
        });
        List<JSONObject> list = new ArrayList<>();
        for (Object[] item : items) {
            list.add(lectureJson(userNo, (Data.Lecture) item[0], (Data.Meeting) item[1], week));
        }
        return list;
    }

    /** One lecture as getInfo.do lists it, with this week's attendance states of the student. */
    private JSONObject lectureJson(String userNo, Data.Lecture l, Data.Meeting m, int week) throws JSONException {
        Data.Room room = data.room(l.roomCd);
        return new JSONObject()
                .put("lecture_no", l.lectureNo)
                .put("class_no", m.classNo)
                .put("lecture_week", week)
                .put("day_week", String.valueOf(calendarDay(m.day)))
                .put("lecture_type", l.lectureType)
                .put("curriculum_nm", l.name)
                .put("teacher_nm", l.teacher)
                .put("room_cd", l.roomCd)
                .put("room_nm", room == null ? "" : room.name)
                .put("start_time", Data.HM.format(m.start))
                .put("end_time", Data.HM.format(m.end))
                .put("attend_status", state(userNo, l, m, week, 1))
                .put("attend_type", state(userNo, l, m, week, 2))
                .put("attend_auth_type", state(userNo, l, m, week, 3))
                .put("online_class_yn", l.onlineClassYn)
                .put("electric_attend_yn", l.electricAttendYn)
                .put("leave_attend_yn", l.leaveAttendYn)
                .put("clicker_yn", l.clickerYn)
                .put("ap_type", room == null ? "" : room.apType)
                .put("devices", room == null ? "" : String.join(";", room.devices))
                .put("beacons", room == null ? "" : String.join(";", room.beacons))
                .put("attend_before_min", String.valueOf(l.attendBeforeMin))
                .put("attend_after_min", String.valueOf(l.attendAfterMin))
                .put("leave_before_min", String.valueOf(l.leaveBeforeMin))
                .put("leave_after_min", String.valueOf(l.leaveAfterMin))
                .put("late_min", String.valueOf(l.lateMin));
    }

    private String state(String userNo, Data.Lecture l, Data.Meeting m, int week, int requestType) {
        Data.AttendRecord r = data.record(userNo, l.lectureNo, m.classNo, week, requestType);
        return r == null ? "" : String.valueOf(r.attendType);
    }

    // ---- selectYearTerm.do -------------------------------------------------------------------------------

    private JSONObject selectYearTerm(Request request) throws Exception {
        server.requireStudent(request);
        List<Data.Term> terms = new ArrayList<>(data.terms());
        terms.sort((a, b) -> b.seq - a.seq);
        JSONArray value = new JSONArray();
        for (Data.Term t : terms) {
            value.put(new JSONObject()
                    .put("seq", t.seq)
                    .put("lecture_year", t.year)
                    .put("lecture_term", t.term)
                    .put("lecture_year_nm", t.name)
                    .put("current_yn", t.current ? "Y" : "N"));
        }
        return StubServer.ok(value);
    }

    // ---- attendCheck.do ----------------------------------------------------------------------------------

    private JSONObject attendCheck(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        int lno = request.intParam("lno", -1);
        int cno = request.intParam("cno", -1);
        int requestType = request.intParam("attend_request_type", 1);

        // An offline resend carries the time of the attempt in err_date; it is checked at that time (which cannot
        // lie ahead of the server's clock).
        LocalDateTime at = parseStamp(request.param("err_date"));
        if (at == null) {
            at = data.now();
        } else if (at.isAfter(data.now().plusMinutes(5))) {
            throw new ApiError("error.api.attendance_not_time");
        }
        Data.Lecture lecture = data.lecture(lno);
        Data.Meeting meeting = data.meetingOn(student.userNo, lecture, cno, at.toLocalDate());
        if (meeting == null) {
            throw new ApiError("error.api.attend_info_is_null");
        }
        if ("Y".equalsIgnoreCase(lecture.onlineClassYn)) {
            throw new ApiError("error.api.online_class");
        }
        if (requestType == 3 && !"Y".equalsIgnoreCase(lecture.leaveAttendYn)) {
            throw new ApiError("error.api.attend_info_is_null");
        }

        LocalDateTime start = at.toLocalDate().atTime(meeting.start);
        LocalDateTime end = at.toLocalDate().atTime(meeting.end);
        LocalDateTime from;
        LocalDateTime to;
        if (requestType == 2) {
            from = start;
            to = end;
        } else if (requestType == 3) {
            from = end.minusMinutes(lecture.leaveBeforeMin);
            to = end.plusMinutes(lecture.leaveAfterMin);
        } else {
            from = start.minusMinutes(lecture.attendBeforeMin);
            to = start.plusMinutes(lecture.attendAfterMin);
        }
        if (at.isBefore(from) || at.isAfter(to)) {
            throw new ApiError("error.api.attendance_not_time");
        }

        int week = data.currentTerm().weekOf(at.toLocalDate());
        if (data.record(student.userNo, lno, cno, week, requestType) != null) {
            throw new ApiError("error.api.already_processed");
        }

        String authCode = request.param("auth_code");
        if (!authCode.isEmpty()) {
            if (!authCode.equals(lecture.authCode)) {
                throw new ApiError("error.api.invalid_auth_code");
            }
        } else if (!deviceMatches(request, lecture)) {
            throw new ApiError("error.api.invalid_device");
        }

        Data.AttendRecord record = new Data.AttendRecord();
        record.userNo = student.userNo;
        record.lectureNo = lno;
        record.classNo = cno;
        record.week = week;
        record.requestType = requestType;
        record.attendType = requestType == 1 && at.isAfter(start.plusMinutes(lecture.lateMin)) ? 2 : 1;
        record.attendTime = Crypto.STAMP.format(at);
        record.localName = request.param("local_name");
        record.macAddress = !request.param("bc_maddr40").isEmpty() ? request.param("bc_maddr40") : request.param("bc_maddr30");
        record.authCode = authCode;
        data.addRecord(record);

        JSONArray results = new JSONArray();
        for (Data.Meeting m : lecture.meetings) {
            Data.AttendRecord r = data.record(student.userNo, lno, m.classNo, week, requestType);
            if (r != null) {
                results.put(new JSONObject().put("class_no", m.classNo).put("attend_type", r.attendType));
            }
        }
        return new JSONObject()
                .put("result", 1)
                .put("value", "success.api.attend")
                .put("attend_type", record.attendType)
                .put("attend_time", record.attendTime)
                .put("attend_result_list", results);
    }

    /** The device is the room's: a beacon MAC or a device/tag name of the room. */
    private boolean deviceMatches(Request request, Data.Lecture lecture) {
        Data.Room room = data.room(lecture.roomCd);
        List<String> macs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (room != null) {
            macs.addAll(room.beacons);
            names.addAll(room.devices);
        }
        for (String key : new String[]{"bc_maddr40", "bc_maddr30"}) {
            String mac = request.param(key);
            if (!mac.isEmpty() && contains(macs, mac)) {
                return true;
            }
        }
        String localName = request.param("local_name");
        return !localName.isEmpty() && contains(names, localName);
    }

    private static boolean contains(List<String> list, String value) {
        for (String s : list) {
            if (s.trim().equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers -----------------------------------------------------------------------------------------

    /** Calendar.DAY_OF_WEEK of a day: Sunday 1 .. Saturday 7. */
    static int calendarDay(DayOfWeek day) {
        return day.getValue() % 7 + 1;
    }

    /** yyyyMMddHHmmss, or null when empty or unreadable. */
    static LocalDateTime parseStamp(String stamp) {
        if (stamp == null || stamp.trim().length() < 14) {
            return null;
        }
        try {
            return LocalDateTime.parse(stamp.trim().substring(0, 14), Crypto.STAMP);
        } catch (Exception e) {
            return null;
        }
    }

    private static LocalDateTime max(LocalDateTime a, LocalDateTime b) {
        return a == null || a.isBefore(b) ? b : a;
    }
}
