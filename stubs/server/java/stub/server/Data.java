// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's in-memory state, loaded from seed.json. Handlers and tests share it; every public method is
 * synchronized on this object (the server handles each request while holding the same lock).
 * Dates in the seed are relative to the day of loading, so "today" always has lectures and current notices.
 */
public class Data {

    public static final String[] PUSH_KEYS = {"push_attend_yn", "push_middle_yn", "push_leave_yn", "push_auth_yn",
            "push_notify_yn", "push_supplement_yn", "push_objection_yn", "push_change_plan_yn", "push_caution_yn", "push_etc_yn"};

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    // ---- model -------------------------------------------------------------------------------------------

    public static class University {
        public String code, name, englishName, url = "", fingerprintYn, mobileOpenYn, contacts, homeUrl, authcodeYn, kakaoUrl, kakaoYn;
    }

    public static class Student {
        public String userNo, userId, password, name, role, carrierCheck;
        public final Map<String, String> pushPrefs = new LinkedHashMap<>();
        /** Last change of this student's lecture or attendance data (drives weekdownyn/daydownyn). */
        public LocalDateTime changedAt;
    }

    public static class CampusBeacon {
        public String apType, localAddress, macAddress;
    }

    public static class Room {
        public String code, name, apType;
        public final List<String> beacons = new ArrayList<>();
        public final List<String> devices = new ArrayList<>();
    }

    public static class Term {
        public int seq, year, term, totalWeek;
        public String name;
        public LocalDate start;      // a Monday
        public boolean current;

        /** Week number (1-based) of a date in this term, clamped to 1..totalWeek. */
        public int weekOf(LocalDate date) {
            long days = ChronoUnit.DAYS.between(start, date);
            int week = (int) Math.floorDiv(days, 7) + 1;
            return Math.max(1, Math.min(totalWeek, week));
        }

        public LocalDate dateOf(int week, DayOfWeek day) {
            return start.plusWeeks(week - 1).plusDays(day.getValue() - 1);
        }
    }

    public static class Meeting {
        public int classNo;
        public DayOfWeek day;
        public LocalTime start, end;

        public Meeting(int classNo, DayOfWeek day, LocalTime start, LocalTime end) {
            this.classNo = classNo;
            this.day = day;
            this.start = start;
            this.end = end;
        }
    }

    /** A weekly lecture (date == null) or a special lecture held once on {@code date} (lecture_type 4). */
    public static class Lecture {
        public int lectureNo;
        public int lectureType = 1;
        public String name, teacher, roomCd;
        public String onlineClassYn = "N", electricAttendYn = "Y", leaveAttendYn = "N", clickerYn = "N";
        public String authCode = "";
        public int attendBeforeMin = 10, attendAfterMin = 15, leaveBeforeMin = 10, leaveAfterMin = 10, lateMin = 10;
        public int year, term;
        public LocalDate date;           // special lectures only
        public String sLectureType = ""; // special lectures only: "1" open, "2" limited
        public final List<String> students = new ArrayList<>();
        public final List<Meeting> meetings = new ArrayList<>();

        public Meeting meeting(int classNo) {
            for (Meeting m : meetings) {
                if (m.classNo == classNo) {
                    return m;
                }
            }
            return null;
        }

        public boolean isSpecial() {
            return date != null;
        }
    }

    public static class AttendRecord {
        public String userNo;
        public int lectureNo, classNo, week;
        public int requestType = 1;      // 1 attend, 2 half (middle), 3 leave
        public int attendType;           // 1 attend, 2 late, 3 early leave, 4 absent, 5 rest, 6 half, 7 cannot attend
        public String attendTime = "";   // yyyyMMddHHmmss
        public String localName = "", macAddress = "", authCode = "";
    }

    public static class QuizAnswer {
        public String userNo;
        public int lectureNo, classNo;
        public String lectureTime;       // HH:mm:ss
        public String memo;
    }

    public static class Reply {
        public int replyNo, parentReplyNo = -1;
        public String contents, deleteYn = "N", userNo, userName;
        public LocalDateTime writeDate;
    }

    public static class Article {
        public int bbsNo;
        public String bbsType = "qna", title, contents, noticeYn = "N", userNo, userName;
        public LocalDateTime writeDate;
        public final List<Reply> replies = new ArrayList<>();

        public Reply reply(int replyNo) {
            for (Reply r : replies) {
                if (r.replyNo == replyNo) {
                    return r;
                }
            }
            return null;
        }
    }

    public static class Notice {
        public int no;
        public String title, contents;
        public LocalDateTime start, end;
    }

    // ---- state -------------------------------------------------------------------------------------------

    public String recordKey, essentialVersion, latestVersion;
    final Crypto crypto;
    private static final long HMAC_MAX_SKEW_SECONDS = 300;

    final List<University> universities = new ArrayList<>();
    final List<Student> students = new ArrayList<>();
    final List<CampusBeacon> campusBeacons = new ArrayList<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final List<Term> terms = new ArrayList<>();
    final List<Lecture> lectures = new ArrayList<>();
    final List<AttendRecord> records = new ArrayList<>();
    final List<QuizAnswer> quizAnswers = new ArrayList<>();
    final List<Article> articles = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();   // token -> user_no
    private int nextBbsNo = 1, nextReplyNo = 1, nextLectureNo = 1;

    // ---- loading -----------------------------------------------------------------------------------------

    public static Data load(Path seed) throws IOException {
        String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
        try {
            return new Data(new JSONObject(text));
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed " + seed + ": " + e.getMessage(), e);
        }
    }

    Data(JSONObject seed) {
        JSONObject app = seed.optJSONObject("app");
        recordKey = app.optString("record_key");
        essentialVersion = app.optString("essential_version", "1");
        latestVersion = app.optString("latest_version", "1");
        crypto = new Crypto(app.optString("key_source"), app.optString("iv"));

        LocalDateTime loadedAt = now();
        LocalDate today = loadedAt.toLocalDate();

        for (JSONObject o : objects(seed, "universities")) {
            University u = new University();
            u.code = o.optString("univ_cd");
            u.name = o.optString("univ_nm");
            u.englishName = o.optString("univ_enm");
            u.fingerprintYn = o.optString("fingerprint_yn", "N");
            u.mobileOpenYn = o.optString("mobile_open_yn", "Y");
            u.contacts = o.optString("univ_contacts");
            u.homeUrl = o.optString("home_url");
            u.authcodeYn = o.optString("authcode_yn", "N");
            u.kakaoUrl = o.optString("kakao_url");
            u.kakaoYn = o.optString("kakao_yn", "N");
            universities.add(u);
        }
        for (JSONObject o : objects(seed, "terms")) {
            Term t = new Term();
            t.seq = o.optInt("seq");
            t.year = o.optInt("lecture_year");
            t.term = o.optInt("lecture_term");
            t.name = o.optString("lecture_year_nm");
            t.totalWeek = o.optInt("total_week", 16);
            t.current = o.optBoolean("current");
            LocalDate thisMonday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            t.start = o.has("start_weeks_ago") ? thisMonday.minusWeeks(o.optInt("start_weeks_ago"))
                    : LocalDate.parse(o.optString("start_date"), DATE).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            terms.add(t);
        }
        for (JSONObject o : objects(seed, "students")) {
            Student s = new Student();
            s.userNo = o.optString("user_no");
            s.userId = o.optString("user_id");
            s.password = o.optString("password");
            s.name = o.optString("user_nm");
            s.role = o.optString("role", "S");
            s.carrierCheck = o.optString("carrier_check", "N");
            JSONObject push = o.optJSONObject("push");
            for (String key : PUSH_KEYS) {
                s.pushPrefs.put(key, push == null ? "N" : push.optString(key, "N"));
            }
            s.changedAt = loadedAt;
            students.add(s);
        }
        for (JSONObject o : objects(seed, "m_beacon")) {
            CampusBeacon b = new CampusBeacon();
            b.apType = o.optString("ap_type");
            b.localAddress = o.optString("local_address");
            b.macAddress = o.optString("mac_address");
            campusBeacons.add(b);
        }
        for (JSONObject o : objects(seed, "rooms")) {
            Room r = new Room();
            r.code = o.optString("room_cd");
            r.name = o.optString("room_nm");
            r.apType = o.optString("ap_type");
            r.beacons.addAll(strings(o.optJSONArray("beacons")));
            r.devices.addAll(strings(o.optJSONArray("devices")));
            rooms.put(r.code, r);
        }
        for (JSONObject o : objects(seed, "lectures")) {
            Lecture l = lectureFrom(o);
            l.year = o.optInt("lecture_year");
            l.term = o.optInt("lecture_term");
            for (JSONObject m : objects(o, "meetings")) {
                l.meetings.add(new Meeting(m.optInt("class_no"), DayOfWeek.valueOf(parseDay(m.optString("day"))),
                        LocalTime.parse(m.optString("start"), HM), LocalTime.parse(m.optString("end"), HM)));
            }
            lectures.add(l);
        }
        Term current = currentTerm();
        for (JSONObject o : objects(seed, "special_lectures")) {
            Lecture l = lectureFrom(o);
            l.lectureType = 4;
            l.sLectureType = o.optString("s_lecture_type", "1");
            l.date = today.plusDays(Integer.parseInt(o.optString("date", "0").trim()));
            l.year = current.year;
            l.term = current.term;
            l.meetings.add(new Meeting(o.optInt("class_no", 1), l.date.getDayOfWeek(),
                    LocalTime.parse(o.optString("start"), HM), LocalTime.parse(o.optString("end"), HM)));
            lectures.add(l);
        }
        for (Lecture l : lectures) {
            nextLectureNo = Math.max(nextLectureNo, l.lectureNo + 1);
        }
        for (JSONObject o : objects(seed, "records")) {
            AttendRecord r = new AttendRecord();
            r.userNo = o.optString("user_no");
            r.lectureNo = o.optInt("lecture_no");
            r.classNo = o.optInt("class_no");
            r.requestType = o.optInt("attend_request_type", 1);
            r.attendType = o.optInt("attend_type");
            Lecture l = lecture(r.lectureNo);
            Meeting m = l == null ? null : l.meeting(r.classNo);
            if (m == null) {
                continue;
            }
            Term t = termOf(l);
            LocalDate date = l.isSpecial() ? l.date : t.dateOf(o.optInt("lecture_week"), m.day);
            r.week = t.weekOf(date);
            r.attendTime = Crypto.STAMP.format(date.atTime(seedTime(m, r)));
            records.add(r);
        }
        for (JSONObject o : objects(seed, "popquiz")) {
            QuizAnswer a = new QuizAnswer();
            a.userNo = o.optString("user_no");
            a.lectureNo = o.optInt("lecture_no");
            a.classNo = o.optInt("class_no");
            a.lectureTime = o.optString("lecture_time");
            a.memo = o.optString("lecture_memo");
            quizAnswers.add(a);
        }
        for (JSONObject o : objects(seed, "notices")) {
            Notice n = new Notice();
            n.no = o.optInt("global_notify_no");
            n.title = o.optString("global_notify_title");
            n.contents = o.optString("global_notify_contents");
            n.start = relative(today, o.optString("start_at"));
            n.end = relative(today, o.optString("end_at"));
            notices.add(n);
        }
        for (JSONObject o : objects(seed, "qna")) {
            Article a = new Article();
            a.bbsNo = o.optInt("bbs_no");
            a.bbsType = o.optString("bbs_type", "qna");
            a.noticeYn = o.optString("notice_yn", "N");
            a.title = o.optString("bbs_title");
            a.contents = o.optString("bbs_contents");
            a.userNo = o.optString("user_no");
            a.userName = o.optString("write_user_nm");
            a.writeDate = relative(today, o.optString("write_at"));
            for (JSONObject ro : objects(o, "replies")) {
                Reply r = new Reply();
                r.replyNo = ro.optInt("reply_no");
                r.parentReplyNo = ro.optInt("parent_reply_no", -1);
                r.userNo = ro.optString("user_no");
                r.userName = ro.optString("reply_write_user_nm");
                r.contents = ro.optString("reply_contents");
                r.deleteYn = ro.optString("delete_yn", "N");
                r.writeDate = relative(today, ro.optString("reply_write_at"));
                a.replies.add(r);
                nextReplyNo = Math.max(nextReplyNo, r.replyNo + 1);
            }
            articles.add(a);
            nextBbsNo = Math.max(nextBbsNo, a.bbsNo + 1);
        }
    }

    private Lecture lectureFrom(JSONObject o) {
        Lecture l = new Lecture();
        l.lectureNo = o.optInt("lecture_no");
        l.lectureType = o.optInt("lecture_type", 1);
        l.name = o.optString("curriculum_nm");
        l.teacher = o.optString("teacher_nm");
        l.roomCd = o.optString("room_cd");
        l.onlineClassYn = o.optString("online_class_yn", "N");
        l.electricAttendYn = o.optString("electric_attend_yn", "Y");
        l.leaveAttendYn = o.optString("leave_attend_yn", "N");
        l.clickerYn = o.optString("clicker_yn", "N");
        l.authCode = o.optString("auth_code");
        l.attendBeforeMin = o.optInt("attend_before_min", 10);
        l.attendAfterMin = o.optInt("attend_after_min", 15);
        l.leaveBeforeMin = o.optInt("leave_before_min", 10);
        l.leaveAfterMin = o.optInt("leave_after_min", 10);
        l.lateMin = o.optInt("late_min", 10);
        l.students.addAll(strings(o.optJSONArray("students")));
        return l;
    }

    /** A believable check-in time for a seeded record of the given type. */
    private static LocalTime seedTime(Meeting m, AttendRecord r) {
        if (r.requestType == 3) {
            return m.end.plusMinutes(3);
        }
        switch (r.attendType) {
            case 1: return m.start.minusMinutes(4).withSecond(12);
            case 2: return m.start.plusMinutes(13).withSecond(41);
            case 3: return m.start.minusMinutes(2).withSecond(5);
            case 6: return m.start.minusMinutes(1).withSecond(30);
            default: return m.start;
        }
    }

    private static String parseDay(String day) {
        switch (day.trim().toUpperCase()) {
            case "MON": return "MONDAY";
            case "TUE": return "TUESDAY";
            case "WED": return "WEDNESDAY";
            case "THU": return "THURSDAY";
            case "FRI": return "FRIDAY";
            case "SAT": return "SATURDAY";
            case "SUN": return "SUNDAY";
            default: return day.trim().toUpperCase();
        }
    }

    /** "-3 14:20:00" = three days before {@code today} at 14:20:00. */
    private static LocalDateTime relative(LocalDate today, String spec) {
        String[] parts = spec.trim().split("\\s+");
        return today.plusDays(Integer.parseInt(parts[0])).atTime(LocalTime.parse(parts[1], HMS));
    }

    private static List<JSONObject> objects(JSONObject parent, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = parent.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    // ---- time and crypto ---------------------------------------------------------------------------------

    /** The server's "now" (whole seconds). */
    public synchronized LocalDateTime now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    public synchronized LocalDate today() {
        return now().toLocalDate();
    }

    synchronized boolean checkHmac(String hmac) {
        return crypto.checkHmac(hmac, LocalDateTime.now(), HMAC_MAX_SKEW_SECONDS);
    }

    /** The app's login encryption of a text (upper-case hex). */
    public String encrypt(String plain) {
        return crypto.encrypt(plain);
    }

    /** Reverse of {@link #encrypt}; null when it does not decrypt. */
    public String decrypt(String hex) {
        return crypto.decrypt(hex);
    }

    // ---- students and tokens -----------------------------------------------------------------------------

    public synchronized List<Student> students() {
        return Collections.unmodifiableList(new ArrayList<>(students));
    }

    public synchronized Student student(String userNo) {
        for (Student s : students) {
            if (s.userNo.equals(userNo)) {
                return s;
            }
        }
        return null;
    }

    /** The student with this login id and password, or null. */
    public synchronized Student login(String userId, String password) {
        for (Student s : students) {
            if (s.userId.equals(userId) && s.password.equals(password)) {
                return s;
            }
        }
        return null;
    }

    /** Issues a new token for the student (as getToken.do does). */
    public synchronized String issueToken(String userNo) {
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        tokens.put(token, userNo);
        return token;
    }

    /** The student a token belongs to, or null when the server does not know the token. */
    public synchronized Student studentForToken(String token) {
        String userNo = token == null ? null : tokens.get(token);
        return userNo == null ? null : student(userNo);
    }

    public synchronized void invalidateToken(String token) {
        tokens.remove(token);
    }

    /** Forgets every token of the student. */
    public synchronized void invalidateTokens(String userNo) {
        tokens.values().removeIf(userNo::equals);
    }

    /** Marks the student's week and day data changed now, so the next getInfo.do asks the app to download. */
    public synchronized void markChanged(String userNo) {
        Student s = student(userNo);
        if (s != null) {
            s.changedAt = now();
        }
    }

    public synchronized Map<String, String> pushPrefs(String userNo) {
        Student s = student(userNo);
        return s == null ? null : s.pushPrefs;
    }

    // ---- university, terms, rooms ------------------------------------------------------------------------

    public synchronized List<University> universities() {
        return Collections.unmodifiableList(new ArrayList<>(universities));
    }

    public synchronized List<CampusBeacon> campusBeacons() {
        return Collections.unmodifiableList(new ArrayList<>(campusBeacons));
    }

    public synchronized List<Term> terms() {
        return Collections.unmodifiableList(new ArrayList<>(terms));
    }

    public synchronized Term currentTerm() {
        for (Term t : terms) {
            if (t.current) {
                return t;
            }
        }
        return terms.get(terms.size() - 1);
    }

    public synchronized Term term(int year, int term) {
        for (Term t : terms) {
            if (t.year == year && t.term == term) {
                return t;
            }
        }
        return null;
    }

    synchronized Term termOf(Lecture l) {
        Term t = term(l.year, l.term);
        return t != null ? t : currentTerm();
    }

    /** This week's number in the current term. */
    public synchronized int currentWeek() {
        return currentTerm().weekOf(today());
    }

    public synchronized Room room(String code) {
        return rooms.get(code);
    }

    // ---- lectures ----------------------------------------------------------------------------------------

    public synchronized List<Lecture> lectures() {
        return Collections.unmodifiableList(new ArrayList<>(lectures));
    }

    public synchronized Lecture lecture(int lectureNo) {
        for (Lecture l : lectures) {
            if (l.lectureNo == lectureNo) {
                return l;
            }
        }
        return null;
    }

    /** The student's lectures of a term (weekly and special). */
    public synchronized List<Lecture> lecturesOf(String userNo, Term term) {
        List<Lecture> list = new ArrayList<>();
        for (Lecture l : lectures) {
            if (l.students.contains(userNo) && l.year == term.year && l.term == term.term) {
                list.add(l);
            }
        }
        return list;
    }

    /** Adds a lecture (its students' data counts as changed). A lecture_no of 0 gets the next free number. */
    public synchronized Lecture addLecture(Lecture l) {
        if (l.lectureNo == 0) {
            l.lectureNo = nextLectureNo;
        }
        nextLectureNo = Math.max(nextLectureNo, l.lectureNo + 1);
        if (l.year == 0) {
            l.year = currentTerm().year;
            l.term = currentTerm().term;
        }
        lectures.add(l);
        for (String userNo : l.students) {
            markChanged(userNo);
        }
        return l;
    }

    /**
     * Adds a weekly lecture of the current term for the student that meets today from now (to the minute)
     * for 75 minutes (to 23:59 at the latest) in the given room, class_no 1, auth code "1234", clicker on, leave check on.
     */
    public synchronized Lecture addLectureStartingNow(String userNo, String roomCd) {
        LocalDateTime now = now();
        Lecture l = new Lecture();
        l.name = "테스트 강의";
        l.teacher = "홍길동";
        l.roomCd = roomCd;
        l.clickerYn = "Y";
        l.leaveAttendYn = "Y";
        l.authCode = "1234";
        l.students.add(userNo);
        LocalTime start = now.toLocalTime().truncatedTo(ChronoUnit.MINUTES);
        LocalTime end = start.plusMinutes(75).isAfter(start) ? start.plusMinutes(75) : LocalTime.of(23, 59);
        l.meetings.add(new Meeting(1, now.getDayOfWeek(), start, end));
        return addLecture(l);
    }

    /**
     * The student's lecture and class meeting held on the given date (a weekly lecture of the current term on
     * that weekday, or a special lecture of that date); null when there is none.
     */
    synchronized Meeting meetingOn(String userNo, Lecture l, int classNo, LocalDate date) {
        if (l == null || !l.students.contains(userNo)) {
            return null;
        }
        Meeting m = l.meeting(classNo);
        if (m == null) {
            return null;
        }
        if (l.isSpecial()) {
            return l.date.equals(date) ? m : null;
        }
        Term t = currentTerm();
        boolean inTerm = l.year == t.year && l.term == t.term;
        return inTerm && m.day == date.getDayOfWeek() ? m : null;
    }

    // ---- attendance --------------------------------------------------------------------------------------

    public synchronized List<AttendRecord> records(String userNo, int lectureNo) {
        List<AttendRecord> list = new ArrayList<>();
        for (AttendRecord r : records) {
            if (r.userNo.equals(userNo) && r.lectureNo == lectureNo) {
                list.add(r);
            }
        }
        return list;
    }

    public synchronized AttendRecord record(String userNo, int lectureNo, int classNo, int week, int requestType) {
        for (AttendRecord r : records) {
            if (r.userNo.equals(userNo) && r.lectureNo == lectureNo && r.classNo == classNo
                    && r.week == week && r.requestType == requestType) {
                return r;
            }
        }
        return null;
    }

    /** Stores a record and marks the student's data changed. */
    public synchronized AttendRecord addRecord(AttendRecord r) {
        records.add(r);
        markChanged(r.userNo);
        return r;
    }

    // ---- pop quiz, Q&A, notices --------------------------------------------------------------------------

    /** The student's pop quiz answers for a lecture and class, sorted by lecture_time. */
    public synchronized List<QuizAnswer> quizAnswers(String userNo, int lectureNo, int classNo) {
        List<QuizAnswer> list = new ArrayList<>();
        for (QuizAnswer a : quizAnswers) {
            if (a.userNo.equals(userNo) && a.lectureNo == lectureNo && a.classNo == classNo) {
                list.add(a);
            }
        }
        list.sort((x, y) -> x.lectureTime.compareTo(y.lectureTime));
        return list;
    }

    synchronized QuizAnswer addQuizAnswer(QuizAnswer a) {
        quizAnswers.add(a);
        return a;
    }

    public synchronized List<Article> articles() {
        return Collections.unmodifiableList(new ArrayList<>(articles));
    }

    public synchronized Article article(int bbsNo) {
        for (Article a : articles) {
            if (a.bbsNo == bbsNo) {
                return a;
            }
        }
        return null;
    }

    synchronized Article addArticle(Article a) {
        a.bbsNo = nextBbsNo++;
        articles.add(a);
        return a;
    }

    synchronized Reply addReply(Article a, Reply r) {
        r.replyNo = nextReplyNo++;
        a.replies.add(r);
        return r;
    }

    public synchronized List<Notice> notices() {
        return Collections.unmodifiableList(new ArrayList<>(notices));
    }

    /** Notices whose date window contains now. */
    public synchronized List<Notice> currentNotices() {
        LocalDateTime now = now();
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices) {
            if (!now.isBefore(n.start) && !now.isAfter(n.end)) {
                list.add(n);
            }
        }
        return list;
    }
}
