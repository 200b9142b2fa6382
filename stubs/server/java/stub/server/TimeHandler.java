// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONObject;

import stub.server.StubServer.Request;

/** The time server: GET /api/date/get.do -> {"result":1,"value":"yyyyMMddHHmmss"} (the server's now). */
class TimeHandler {

    private final StubServer server;

    TimeHandler(StubServer server) {
        this.server = server;
    }

    void register() {
        server.routePath(StubServer.TIME_PATH, this::time);
    }

    private JSONObject time(Request request) throws Exception {
        return StubServer.ok(Crypto.STAMP.format(server.data().now()));
    }
}
