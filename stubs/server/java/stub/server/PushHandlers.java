// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONObject;

import stub.server.StubServer.Request;

/** Push settings: viewUserPref.do and saveUserPref.do (ten push_*_yn values per student). */
class PushHandlers {

    private final StubServer server;

    PushHandlers(StubServer server) {
        this.server = server;
    }

    void register() {
        server.route("viewUserPref.do", this::viewUserPref);
        server.route("saveUserPref.do", this::saveUserPref);
    }

    private JSONObject viewUserPref(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        JSONObject value = new JSONObject();
        for (String key : Data.PUSH_KEYS) {
            value.put(key, student.pushPrefs.get(key));
        }
        return StubServer.ok(value);
    }

    /** Each push_*_yn sent is stored as "Y" ("y" too) or "N"; keys not sent keep their value. */
    private JSONObject saveUserPref(Request request) throws Exception {
        Data.Student student = server.requireStudent(request);
        for (String key : Data.PUSH_KEYS) {
            if (request.has(key)) {
                student.pushPrefs.put(key, "Y".equalsIgnoreCase(request.param(key)) ? "Y" : "N");
            }
        }
        return StubServer.ok("success.api.save");
    }
}
