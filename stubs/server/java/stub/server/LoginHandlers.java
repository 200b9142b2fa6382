// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONObject;

import stub.server.StubServer.Request;

/** Login endpoints: getToken.do, refreshToken.do, phoneInit.do. */
class LoginHandlers {

    static final String LOGIN_FAILED = "학번 또는 비밀번호가 올바르지 않습니다.";
    static final String PHONE_INIT_DONE = "휴대폰 정보가 초기화되었습니다. 새 휴대폰에서 다시 등록해 주세요.";

    private final StubServer server;
    private final Data data;

    LoginHandlers(StubServer server) {
        this.server = server;
        this.data = server.data();
    }

    void register() {
        server.route("getToken.do", this::getToken);
        server.route("refreshToken.do", this::refreshToken);
        server.route("phoneInit.do", this::phoneInit);
    }

    /** id and pwd come encrypted; a good login gets a fresh token. A wrong one: result 0 + the encrypted message. */
    private JSONObject getToken(Request request) throws Exception {
        server.requireHmac(request);
        Data.Student student = checkLogin(request);
        if (student == null) {
            return StubServer.result(0, data.encrypt(LOGIN_FAILED));
        }
        JSONObject value = new JSONObject()
                .put("user_no", student.userNo)
                .put("user_nm", student.name)
                .put("token", data.issueToken(student.userNo))
                .put("role", student.role)
                .put("carrier_check", student.carrierCheck);
        return StubServer.ok(value);
    }

    /** Swaps a known token for a new one. */
    private JSONObject refreshToken(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        data.invalidateToken(request.param("token"));
        JSONObject value = new JSONObject()
                .put("token", data.issueToken(student.userNo))
                .put("role", student.role)
                .put("user_id", student.userId)
                .put("user_nm", student.name)
                .put("user_no", student.userNo)
                .put("carrier_check", student.carrierCheck);
        return StubServer.ok(value);
    }

    /** Phone change: a good login releases the old phone (its tokens stop working). */
    private JSONObject phoneInit(Request request) throws Exception {
        server.requireHmac(request);
        Data.Student student = checkLogin(request);
        if (student == null) {
            return StubServer.result(0, data.encrypt(LOGIN_FAILED));
        }
        data.invalidateTokens(student.userNo);
        return new JSONObject().put("result", 1).put("result_msg", PHONE_INIT_DONE);
    }

    /** The student whose login id and password the encrypted id/pwd carry; null when they don't match. */
    private Data.Student checkLogin(Request request) {
        String id = data.decrypt(request.param("id"));
        String pwd = data.decrypt(request.param("pwd"));
        if (id == null || pwd == null) {
            return null;
        }
        // getToken.do sends the trimmed text, phoneInit.do the text as typed.
        return data.login(id.trim(), pwd.trim());
    }
}
